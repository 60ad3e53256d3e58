package br.com.cyrivel.ipontomobile.enums;

/**
 * Topicos que o usuario pode consentir na Politica de Privacidade.
 * Importante que aqui tenha o nome exato das colunas do banco de dados de Seguranca para poder ser
 * realizada as queries.
 */
public enum CONSENTIMENTO {
    /**
     * SegurancaDAO uses name() as a column name, so renaming a constant breaks queries.
     */
    FACE,
    FOTO,
    GEO
}
