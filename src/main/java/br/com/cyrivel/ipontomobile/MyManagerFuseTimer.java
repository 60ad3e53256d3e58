package br.com.cyrivel.ipontomobile;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converte o estado devolvido pelo Geocoder (adminArea) na sigla usada pelo servidor para achar o fuso.
 */
public class MyManagerFuseTimer {

    private final Map<String, String> siglas = new HashMap<>();

    public MyManagerFuseTimer() {
        String[] estados = {"acre:AC", "alagoas:AL", "amapa:AP", "amazonas:AM", "bahia:BA", "ceara:CE", "distrito federal:DF",
                "espirito santo:ES", "goias:GO", "maranhao:MA", "mato grosso:MT", "mato grosso do sul:MS", "minas gerais:MG",
                "para:PA", "paraiba:PB", "parana:PR", "pernambuco:PE", "piaui:PI", "rio de janeiro:RJ", "rio grande do norte:RN",
                "rio grande do sul:RS", "rondonia:RO", "roraima:RR", "santa catarina:SC", "sao paulo:SP", "sergipe:SE", "tocantins:TO"};
        for (String estado : estados) {
            String[] par = estado.split(":");
            siglas.put(par[0], par[1]);
        }
    }

    /**
     * Sigla de duas letras do estado brasileiro (com ou sem acentos, com "State of" à frente em inglês); "" quando desconhecido.
     */
    public String pegaSiglaEstado(String adminArea) {
        if (adminArea == null) {
            return "";
        }
        String nome = Normalizer.normalize(adminArea, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceFirst("^state of ", "").trim();
        String sigla = siglas.get(nome);
        return sigla != null ? sigla : "";
    }
}
