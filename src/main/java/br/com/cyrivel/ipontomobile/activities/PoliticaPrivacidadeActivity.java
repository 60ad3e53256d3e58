/*
 * Shows the privacy policy screen. Three consent switches are bound through
 * gerenciaSwitchConsentimento to the GEO, FOTO and FACE consent types for the stored person code.
 * The policy text comes from a string resource rendered as HTML, and the acceptance time is read
 * from SegurancaDAO and reformatted for display. The revoke button calls the shared
 * chamaAcaoRevogarAceite action. onCreate must assign sp before instanciaComponentes, which reads
 * it throughout.
 */
package br.com.cyrivel.ipontomobile.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;

import java.util.Objects;

public class PoliticaPrivacidadeActivity extends BaseActivity {

    private static final MyApplication app = MyApplication.getInstance();
    private SharedPreferences sp;

    private void instanciaComponentes() {
        //Componentes da Switch
        gerenciaSwitchConsentimento(findViewById(R.id.politica_swt_geo), CONSENTIMENTO.GEO, sp.getString("CodPedestre", ""));
        gerenciaSwitchConsentimento(findViewById(R.id.politica_swt_foto), CONSENTIMENTO.FOTO, sp.getString("CodPedestre", ""));
        gerenciaSwitchConsentimento(findViewById(R.id.politica_swt_face), CONSENTIMENTO.FACE, sp.getString("CodPedestre", ""));

        //Apresenta o texto da política alocado no .xml
        try {
            ((TextView) findViewById(R.id.politica_ttv_texto_principal)).setText(Html.fromHtml(getResources().getString(R.string.texto_login_politica_privacidade)));
        } catch (Exception ignored){}

        //Apresenta a data e hora do aceite salvas no banco local
        try(SegurancaDAO segurancaDAO = new SegurancaDAO(this)) {
            // SegurancaDAO is opened in try-with-resources, so it is closed after the read even
            // when formatting fails.
            TextView politica_ttv_aceiteEm = findViewById(R.id.politica_ttv_aceiteEm);
            // Uses the stored person code only when the key exists and is non-empty; otherwise it
            // queries with "0".
            String response = segurancaDAO.pegaHoraAceite(
                    sp.contains("CodPedestre") && !Objects.requireNonNull(sp.getString("CodPedestre", "")).isEmpty() ?
                            sp.getString("CodPedestre", "0") : "0" );
            // A null result leaves the acceptance text as the layout defines it.
            if ( response != null ) {
                try {
                    // Expects date and time separated by a space. "Y-M-D h:m:s" becomes "D/M/Y às
                    // h:m", with seconds dropped. A value missing any part throws an index error
                    // and the catch shows the placeholder instead.
                    String[] dataHoraAceite = response.split(" ");

                    //Trata Data
                    String[] partesData = dataHoraAceite[0].split("-"); //[Y, M, D]
                    String data = partesData[2] + "/" + partesData[1] + "/" + partesData[0];

                    //Trata Hora
                    String[] partesHora = dataHoraAceite[1].split(":");
                    String hora = partesHora[0] + ":" + partesHora[1];

                    politica_ttv_aceiteEm.setText(getResources().getString(R.string.politica_aceite_em) + " " + data + " às " + hora);
                }catch (Exception ignored) {
                    politica_ttv_aceiteEm.setText(getResources().getString(R.string.politica_aceite_em) + " xx/xx/xxxx às 00:00");
                }
            }
        } catch (Exception ignored) {}

        //Ação de revogar definida em BaseActivity
        try { findViewById(R.id.politica_bt_revogarAceite).setOnClickListener( eaButtonRevoga() );
        } catch (Exception ignored){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_politica_privacidade);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Unlike the other screens, setup continues here even when there is no action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sp = getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
        instanciaComponentes();
    }

    private View.OnClickListener eaButtonRevoga() {
        return view -> chamaAcaoRevogarAceite(PoliticaPrivacidadeActivity.this); //OnClickListener Global Base para chamar esta ação.
    }
}
