/*
 * Shows the About screen: after toolbar setup, instanciaComponentes applies the shared
 * colocaAnimacao effect to the two link images and writes a version label. Both steps run only
 * when an action bar exists.
 */
package br.com.cyrivel.ipontomobile.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.cyrivel.ipontomobile.R;

public class SobreActivity extends BaseActivity {

    private void instanciaComponentes() {
        //Aplica animação customizada nas imagens dos links
        try {
            // Both animations share one try, so a failure on the first image also skips the
            // second.
            colocaAnimacao(findViewById(R.id.sobre_img_site));
            colocaAnimacao(findViewById(R.id.sobre_img_facebook));
        } catch (Exception ignored){}

        try {
            TextView ttv = findViewById(R.id.sobre_ttv_versao);
            // The version text is fixed in code; the format yields "v2.2.00 52".
            ttv.setText(String.format("v%s %s", "2.2.00", 52));
        } catch (Exception ignored){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() == null)
            return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        instanciaComponentes();
    }
}
