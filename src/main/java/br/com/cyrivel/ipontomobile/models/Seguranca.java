/*
 * Groups seven String fields that are set and read through plain accessors, and an object from the
 * implicit no-argument constructor has all of them null until set. Every value, including
 * data_hora_aceite, is text, so no date, number or binary format is enforced here and callers must
 * parse consistently.
 */
package br.com.cyrivel.ipontomobile.models;

public class Seguranca {
    // Váriaveis de Classe
    private String codigo_pedestre;
    /**
     * chave_acesso is returned exactly as setChave_acesso stored it, with no checks.
     */
    private String chave_acesso;
    private String data_hora_aceite;
    private String build_versao;
    /**
     * face and foto are independent fields, and setting one leaves the other unchanged.
     */
    private String face;
    private String foto;
    private String geo;


    //Getters e Setters

    public String getCodigo_pedestre() {
        return codigo_pedestre;
    }

    public void setCodigo_pedestre(String codigo_pedestre) {
        this.codigo_pedestre = codigo_pedestre;
    }

    public String getChave_acesso() {
        return chave_acesso;
    }

    public void setChave_acesso(String chave_acesso) {
        this.chave_acesso = chave_acesso;
    }

    public String getData_hora_aceite() {
        return data_hora_aceite;
    }

    public void setData_hora_aceite(String data_hora_aceite) {
        this.data_hora_aceite = data_hora_aceite;
    }

    public String getBuild_versao() {
        return build_versao;
    }

    public void setBuild_versao(String build_versao) {
        this.build_versao = build_versao;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getGeo() {
        return geo;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }
}
