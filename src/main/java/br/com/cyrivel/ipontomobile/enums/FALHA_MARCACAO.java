/*
 * Declares three plain constants, RESTRICAO_GEOGRAFICA, DATA_AUTOMATICA and HORARIO_INCONSISTENTE,
 * with no fields or methods.
 */
package br.com.cyrivel.ipontomobile.enums;

public enum FALHA_MARCACAO {
    RESTRICAO_GEOGRAFICA,
    DATA_AUTOMATICA,
    HORARIO_INCONSISTENTE
}
