/*
 * Holds one record as a mutable bean whose String fields start null and whose online flag starts
 * false, under Java's implicit no-argument constructor. Each getter returns exactly what its
 * setter last stored. No method validates, converts or links fields, so the formats of dates,
 * times, coordinates and status are whatever the caller writes, and readers must parse them back
 * the same way. Equality is Java's default identity, since neither equals nor hashCode is
 * overridden.
 */
package br.com.cyrivel.ipontomobile.models;

public class Apontamento {
    // Váriaveis de Classe
    private String idApontamento;
    /**
     * nsr and nsr_p are independent fields, and setting one never changes the other, so code that
     * needs both must set each explicitly.
     */
    private String nsr;
    private String codPedestre;
    private String pis;
    /**
     * dataPonto and horaPonto are two separate strings with no combined accessor, so a caller that
     * needs a single instant must join and parse them itself.
     */
    private String dataPonto;
    private String horaPonto;
    private String dataSinc;
    private String utc;
    /**
     * coordenadas, endereco and precisao are plain text, and nothing here checks that they agree
     * with one another or follow a number format.
     */
    private String coordenadas;
    private String endereco;
    private String precisao;
    private String codHash;
    private String imei;
    private String classificacao;
    private String codOcorrencia;
    private String obsOcorrencia;
    private String dscOcorrencia;
    /**
     * statusCode is a String, so any numeric comparison needs the caller to parse it first and to
     * handle null when it was never set.
     */
    private String statusCode;
    private String origem;
    private String nsr_p;
    /**
     * Primitive boolean, so an object that never had setOnline called reports false from isOnline
     * rather than an unknown state.
     */
    private boolean online;

    //Getters e Setters

    public String getNsr() {
        return nsr;
    }

    public void setNsr(String nsr) {
        this.nsr = nsr;
    }

    public String getCodPedestre() {
        return codPedestre;
    }

    public void setCodPedestre(String codPedestre) {
        this.codPedestre = codPedestre;
    }

    public String getPis() {
        return pis;
    }

    public void setPis(String pis) {
        this.pis = pis;
    }

    public String getDataPonto() {
        return dataPonto;
    }

    public void setDataPonto(String dataPonto) {
        this.dataPonto = dataPonto;
    }

    public String getHoraPonto() {
        return horaPonto;
    }

    public void setHoraPonto(String horaPonto) {
        this.horaPonto = horaPonto;
    }

    public String getDataSinc() {
        return dataSinc;
    }

    public void setDataSinc(String dataSinc) {
        this.dataSinc = dataSinc;
    }

    public String getUtc() {
        return utc;
    }

    public void setUtc(String utc) {
        this.utc = utc;
    }

    public String getCoordenadas() {
        return coordenadas;
    }

    public void setCoordenadas(String coordenadas) {
        this.coordenadas = coordenadas;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }


    public String getPrecisao() {
        return precisao;
    }

    public void setPrecisao(String precisao) {
        this.precisao = precisao;
    }

    public void setIdApontamento(String idApontamento) {
        this.idApontamento = idApontamento;
    }

    public String getIdApontamento() {

        return idApontamento;
    }

    public String getCodHash() {
        return codHash;
    }

    public void setCodHash(String codHash) {
        this.codHash = codHash;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }


    public String getClassificacao() {
        return classificacao;
    }

    public void setClassificacao(String classificacao) {
        this.classificacao = classificacao;
    }

    public String getCodOcorrencia() {
        return codOcorrencia;
    }

    public void setCodOcorrencia(String codOcorrencia) {
        this.codOcorrencia = codOcorrencia;
    }

    public String getObsOcorrencia() {
        return obsOcorrencia;
    }

    public void setObsOcorrencia(String obsOcorrencia) {
        this.obsOcorrencia = obsOcorrencia;
    }

    public String getDscOcorrencia() {
        return dscOcorrencia;
    }

    public void setDscOcorrencia(String dscOcorrencia) {
        this.dscOcorrencia = dscOcorrencia;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public String getNsr_p() {
        return nsr_p;
    }

    public void setNsr_p(String nsr_p) {
        this.nsr_p = nsr_p;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
