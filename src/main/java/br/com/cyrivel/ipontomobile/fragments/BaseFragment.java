/*
 * Holds formatting helpers that fragments inherit. They turn database date-time strings in the
 * form "yyyy-MM-dd HH:mm:ss" into display text, using "Hoje" for the current date, split "lat,lng"
 * text into two lines, zero-pad numbers and map day numbers to short weekday names. ehHoje backs
 * both date helpers and throws on malformed dates. ajustaData catches that error, while
 * ajustaData2 lets it propagate.
 */
package br.com.cyrivel.ipontomobile.fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BaseFragment extends Fragment {

    static String TAG = "minha";

    /* Converte o formato da data do banco pra dia/mes/ano */
    public String ajustaData(String pData) {
        // Used for null input and for any parse failure caught below, such as input with no space
        // before the time or a date that ehHoje cannot parse.
        String data = "--/--/---- 00:00";
        if (pData != null) {
            try {
                String[] stringDataHora = pData.split(" ");
                String[] stringData = stringDataHora[0].split("-");

                if (ehHoje(stringDataHora[0])) {
                    data = "Hoje " + ajustaHora(stringDataHora[1]);
                } else {
                    data = stringData[2] + "/" + stringData[1] + "/" + stringData[0] + " " + ajustaHora(stringDataHora[1]);
                }

            } catch (Exception e) {
                data = "--/--/---- 00:00";
            }
        }
        return data;
    }

    /* Converte o formato da data do banco pra dia/mes/ano */
    protected String ajustaData2(String pData) {
        String data;
        // Requires non-null input. The text "null" and the empty string both give "--/--/----". A
        // date other than today is shown as dd/MM/yy, using characters 2-3 of the year.
        if (pData.equals("null") || pData.isEmpty()) {
            data = "--/--/----";

        } else {
            if (ehHoje(pData)) {
                data = "Hoje";
            } else {
                String[] stringData = pData.split("-");
                data = stringData[2] + "/" + stringData[1] + "/" + stringData[0].substring(2, 4);
            }
        }
        return data;
    }

    /**
     * Keeps the first two colon-separated parts, so "14:30:00" becomes "14:30". Input without a
     * colon fails at stringHora[1], and that error is caught, logged and answered with "00:00".
     */
    protected String ajustaHora(String pHora) {
        String resp = "00:00";

        try {
            if (!pHora.equals("null") && !pHora.isEmpty()) {
                String[] stringHora = pHora.split(":");
                resp = stringHora[0] + ":" + stringHora[1];
            }
        } catch (Exception e) {
            Log.d("minha", "Erro no ajustaHora no BaseFragment.");
        }

        return resp;
    }

    private boolean ehHoje(String pData) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
        LocalDate dataTeste = dtf.parseLocalDate(pData);
        // new LocalDate().toString() yields ISO yyyy-MM-dd, so it parses with the same pattern and
        // both sides compare as plain dates.
        LocalDate hoje = dtf.parseLocalDate(new LocalDate().toString());

        return dataTeste.isEqual(hoje);
    }

    /* Converte o formato da localização pra: Lat.: <lat> / Lng.: <lng> em duas linhas */
    public String arrumaCoordenadas(String pCoordenadas) {
        String resp;
        if (pCoordenadas == null || pCoordenadas.isEmpty()) {
            resp = "---";
        } else {
            String[] coordenadas = pCoordenadas.split(",");
            // Input without a comma fails at coordenadas[1]. "1.5,2.5" becomes "Lat.: 1.5" and
            // "Lng.: 2.5" on two lines.
            resp = String.format("Lat.: %s\nLng.: %s", coordenadas[0], coordenadas[1]);
        }
        return resp;
    }

    /**
     * Right-aligns pTexto in a field of width pDVezesString and turns every space into '0', so
     * ("7", "3") becomes "  7" and then "007". Spaces inside pTexto are replaced too.
     */
    public String completaComZeros(String pTexto, String pDVezesString) {
        return String.format("%" + pDVezesString + "s", pTexto).replace(' ', '0');
    }

    /**
     * Maps 1 to SEG through 7 to DOM; any other number returns an empty string.
     */
    public String pegaDescDia(int pNumDia) {
        String dia = "";
        switch (pNumDia) {
            case 1:
                dia = "SEG";
                break;
            case 2:
                dia = "TER";
                break;
            case 3:
                dia = "QUA";
                break;
            case 4:
                dia = "QUI";
                break;
            case 5:
                dia = "SEX";
                break;
            case 6:
                dia = "SÁB";
                break;
            case 7:
                dia = "DOM";
                break;
        }
        return dia;
    }

}
