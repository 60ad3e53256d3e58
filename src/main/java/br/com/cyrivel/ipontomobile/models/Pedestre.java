/*
 * Carries one person's profile and settings as a mutable bean filled through setters, with only
 * Java's implicit no-argument constructor. String fields start null and the three int fields
 * (codigo, qtdOffline, fuso_horario) start at 0, so a 0 cannot be told apart from a value never
 * set. Most switches, such as exigeSenha, recFacial or cercaEletronica, are typed as String, so
 * this class fixes no set of allowed values, and whatever writes them and whatever reads them must
 * agree on the encoding. Accessors only store and return, with no cross-field checks.
 */
package br.com.cyrivel.ipontomobile.models;

public class Pedestre {

    //Váriaveis de Pedestre
    private int codigo;
    private String nome;
    /**
     * senha is stored and returned exactly as given, and this class applies no transformation of
     * its own.
     */
    private String senha;
    private String pis;
    private String caminhoFoto;
    private String razao;
    private String endereco;
    private String cnpj;
    /**
     * qtdOffline is an int while qtd_online below is a String, so comparing the two counts needs
     * the caller to parse qtd_online first. A non-numeric value there would make Integer.parseInt
     * throw NumberFormatException.
     */
    private int qtdOffline;
    /**
     * exigeSenha and exigeFoto are String flags, not booleans, so a check must compare against
     * whatever value the writer used. A null from an unset field must be handled before calling
     * equals on it.
     */
    private String exigeSenha;
    private String exigeFoto;
    private String cracha;
    private String desde;
    private String cargo;
    private String departamento;
    private String setor;
    private String centroCusto;
    private String motivo;
    /**
     * afastamentoDe and afastamentoAte are free text, and no method here parses them or checks
     * their order.
     */
    private String afastamentoDe;
    private String afastamentoAte;
    private String exameMedico;
    private String terminoExp;
    private String diaAberturaPonto;
    private String exigeClassificacao ;
    private String controleOcorrencia ;
    private String permiteApp   ;
    /**
     * recFacial and modoFacial are independent strings, and setting one neither sets nor clears
     * the other.
     */
    private String recFacial        ;
    private String modoFacial ;
    private String permiteOcorrencia;
    private String cercaEletronica ;
    /**
     * res_geografica and cercaEletronica are separate settings, with no link between them enforced
     * here.
     */
    private String res_geografica;
    private String qtd_online ;
    private String permite_ponto_sem_face; //se permite marcar ponto sem reconhecer a face
    /**
     * controla_qtd_online and qtd_online are stored apart, and neither setter touches the other.
     */
    private String controla_qtd_online;
    private String nome_banco; // nome do banco de dados
    private String codigo_empresa;
    /**
     * repp and repp_datahora are set independently, so a caller that updates repp must also set
     * repp_datahora if the pair has to stay consistent.
     */
    private String repp;
    private String repp_datahora;
    /**
     * face1 and face2 are held as Strings, so any binary or encoded content must be converted to
     * and from text by the caller. The class neither checks their length nor compares them.
     */
    private String face1;
    private String face2;
    private String cpf;
    /**
     * Stored as an int with default 0, and nothing here limits its range, so negative values are
     * accepted as given.
     */
    private int fuso_horario;


    public int getCodigo () {
        return codigo;
    }

    public void setCodigo (int codigo) {
        this.codigo = codigo;
    }

    public String getNome () {
        return nome;
    }

    public void setNome (String nome) {
        this.nome = nome;
    }

    public String getSenha () {
        return senha;
    }

    public void setSenha (String senha) {
        this.senha = senha;
    }

    public String getPis () {
        return pis;
    }

    public void setPis (String pis) {
        this.pis = pis;
    }

    public String getCaminhoFoto () {
        return caminhoFoto;
    }

    public void setCaminhoFoto (String caminhoFoto) {
        this.caminhoFoto = caminhoFoto;
    }

    public String getRazao () {
        return razao;
    }

    public void setRazao (String razao) {
        this.razao = razao;
    }

    public String getEndereco () {
        return endereco;
    }

    public void setEndereco (String endereco) {
        this.endereco = endereco;
    }

    public String getCnpj () {
        return cnpj;
    }

    public void setCnpj (String cnpj) {
        this.cnpj = cnpj;
    }

    public int getQtdOffline () {
        return qtdOffline;
    }

    public void setQtdOffline (int qtdOffline) {
        this.qtdOffline = qtdOffline;
    }

    public String getExigeSenha () {
        return exigeSenha;
    }

    public void setExigeSenha (String exigeSenha) {
        this.exigeSenha = exigeSenha;
    }

    public String getExigeFoto () {
        return exigeFoto;
    }

    public void setExigeFoto (String exigeFoto) {
        this.exigeFoto = exigeFoto;
    }

    public String getCracha () {
        return cracha;
    }

    public void setCracha (String cracha) {
        this.cracha = cracha;
    }

    public String getDesde () {
        return desde;
    }

    public void setDesde (String desde) {
        this.desde = desde;
    }

    public String getCargo () {
        return cargo;
    }

    public void setCargo (String cargo) {
        this.cargo = cargo;
    }

    public String getDepartamento () {
        return departamento;
    }

    public void setDepartamento (String departamento) {
        this.departamento = departamento;
    }

    public String getSetor () {
        return setor;
    }

    public void setSetor (String setor) {
        this.setor = setor;
    }

    public String getCentroCusto () {
        return centroCusto;
    }

    public void setCentroCusto (String centroCusto) {
        this.centroCusto = centroCusto;
    }

    public String getMotivo () {
        return motivo;
    }

    public void setMotivo (String motivo) {
        this.motivo = motivo;
    }

    public String getAfastamentoDe () {
        return afastamentoDe;
    }

    public void setAfastamentoDe (String afastamentoDe) {
        this.afastamentoDe = afastamentoDe;
    }

    public String getAfastamentoAte () {
        return afastamentoAte;
    }

    public void setAfastamentoAte (String afastamentoAte) {
        this.afastamentoAte = afastamentoAte;
    }

    public String getExameMedico () {
        return exameMedico;
    }

    public void setExameMedico (String exameMedico) {
        this.exameMedico = exameMedico;
    }

    public String getTerminoExp () {
        return terminoExp;
    }

    public void setTerminoExp (String terminoExp) {
        this.terminoExp = terminoExp;
    }

    public String getDiaAberturaPonto () {
        return diaAberturaPonto;
    }

    public void setDiaAberturaPonto (String diaAberturaPonto) {
        this.diaAberturaPonto = diaAberturaPonto;
    }

    public String getExigeClassificacao () {
        return exigeClassificacao;
    }

    public void setExigeClassificacao (String exigeClassificacao) {
        this.exigeClassificacao = exigeClassificacao;
    }

    public String getControleOcorrencia () {
        return controleOcorrencia;
    }

    public void setControleOcorrencia (String controleOcorrencia) {
        this.controleOcorrencia = controleOcorrencia;
    }

    public String getPermiteApp () {
        return permiteApp;
    }

    public void setPermiteApp (String permiteApp) {
        this.permiteApp = permiteApp;
    }

    public String getRecFacial () {
        return recFacial;
    }

    public void setRecFacial (String recFacial) {
        this.recFacial = recFacial;
    }

    public String getModoFacial () {return modoFacial;}

    public void setModoFacial(String modoFacial) {this.modoFacial = modoFacial;}

    public String getPermiteOcorrencia () {
        return permiteOcorrencia;
    }

    public void setPermiteOcorrencia (String permiteOcorrencia) {
        this.permiteOcorrencia = permiteOcorrencia;
    }

    public String getCercaEletronica () {
        return cercaEletronica;
    }

    public void setCercaEletronica (String cercaEletronica) {
        this.cercaEletronica = cercaEletronica;
    }

    public String getRes_geografica () {
        return res_geografica;
    }

    public void setRes_geografica (String res_geografica) {
        this.res_geografica = res_geografica;
    }

    public String getQtd_online () {
        return qtd_online;
    }

    /**
     * Takes a String, unlike setQtdOffline, so numeric input must be turned into text, for example
     * with String.valueOf, before it is stored.
     */
    public void setQtd_online(String qtd_online) {
        this.qtd_online = qtd_online;
    }

    public String getPermite_ponto_sem_face () {
        return permite_ponto_sem_face;
    }

    public void setPermite_ponto_sem_face(String permite_ponto_sem_face) {
        this.permite_ponto_sem_face = permite_ponto_sem_face;
    }

    public String getControla_qtd_online () {
        return controla_qtd_online;
    }

    public void setControla_qtd_online(String controla_qtd_online) {
        this.controla_qtd_online = controla_qtd_online;
    }

    public String getNome_banco() {return nome_banco;}

    public void setNome_banco (String nome_banco) {this.nome_banco = nome_banco;}

    public String getCodigo_empresa () {return codigo_empresa;}

    public void setCodigo_empresa (String codigo_empresa) {this.codigo_empresa = codigo_empresa;}

    public String getRepp() {
        return repp;
    }

    public void setRepp(String repp) {
        this.repp = repp;
    }

    public String getRepp_datahora() {
        return repp_datahora;
    }

    public void setRepp_datahora(String repp_datahora) {
        this.repp_datahora = repp_datahora;
    }

    public String getFace1() {
        return face1;
    }

    public void setFace1(String face1) {
        this.face1 = face1;
    }

    public String getFace2() {
        return face2;
    }

    public void setFace2(String face2) {
        this.face2 = face2;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public int getFuso_horario() {
        return fuso_horario;
    }

    /**
     * Stores the int as given, so a caller reading the offset from a String source must parse it
     * before calling.
     */
    public void setFuso_horario(int fuso_horario) {
        this.fuso_horario = fuso_horario;
    }
}
