/*
 * Shows the signed-in person's profile. onCreate sets up the toolbar, opens the preferences and
 * calls instanciaComponentes. That method colours the header by away status and fills the fields
 * from the record PedestreDAO returns. The "CodPedestre" preference names the face image files
 * shown in the two face views, and "NomePedestre" titles the header. The password button opens
 * TrocaSenhaActivity through a launcher; when it returns result code 61, this screen shows a
 * notice, sets "primeiroAcesso" to true and closes itself.
 */
package br.com.cyrivel.ipontomobile.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;

public class PerfilActivity extends BaseActivity {
    MyApplication app = MyApplication.getInstance();
    /**
     * Assigned in onCreate and read by the launcher callback, carregaFace and
     * instanciaComponentes, so none of them may run before onCreate has set it.
     */
    private SharedPreferences sp;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires; the button listener launches through it.
     */
    public ActivityResultLauncher<Intent> trocaSenhaResultLaucher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
        // Only code 61, which TrocaSenhaActivity sets after the server accepts the new password,
        // triggers the logoff path; 62, 63 or a plain back press leave the profile open with
        // nothing changed.
        if (result.getResultCode() == 61) {
            //Mostra mensagem ao usuário
            exibeToast("Senha alterada com sucesso!\n\nFoi realizado um logoff para que você possa usar a sua nova senha.", this);

            //Marca o próximo acesso como primeiro acesso
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("primeiroAcesso", true);
            // commit writes synchronously, so the first-access flag is on disk before finish
            // closes the screen.
            editor.commit();

            //Finaliza a atividade
            finish();
        }
    });

    /**
     * Picks the face image file from the view's tag and the stored person code and shows it only
     * if that file exists in the app's external pictures folder; otherwise the view keeps the
     * image from the layout.
     */
    private void carregaFace(ImageView imgView) {
        try {
            String myFolder = String.valueOf(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            String fName;

            // A tag of 1 selects the "f1" file and any other number "f2"; a missing or non-numeric
            // tag throws NumberFormatException, which the catch below logs.
            if ( Integer.parseInt( String.valueOf(imgView.getTag()) ) == 1 )
                fName = "f1";
            else
                fName = "f2";

            // With code "123" and tag 1 this gives "f1_123.jpg"; with no stored code the default
            // "" gives "f1_.jpg".
            fName += "_" + sp.getString("CodPedestre", "") + ".jpg";

            File nomeImgFace = new File(myFolder, fName);
            if (nomeImgFace.exists())
                imgView.setImageURI(Uri.parse(nomeImgFace.getAbsolutePath()) );
        } catch (Exception e) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "carregaFace", null, true, this, false);
        }
    }

    /**
     * Copies the record into the screen's text views; a null record returns at once and leaves
     * every field as the layout set it.
     */
    private void preencheDados(Pedestre p) {
        if (p == null)
            return;

        try {
            // The photo load sits in its own try so a failure there does not stop the text fields
            // from filling.
            carregaFoto(findViewById(R.id.prf_img_foto), sp, null, null, null);
        } catch (Exception ignored){}

        // The face block is only made visible for the value "S"; each face load has its own try so
        // one missing or broken image does not block the other.
        if ( p.getRecFacial() != null && p.getRecFacial().equals("S") ) {
            findViewById(R.id.constraintLayout_face).setVisibility(View.VISIBLE);

            try {
                carregaFace(findViewById(R.id.prf_img_face1));
            } catch (Exception ignored){}

            try {
                carregaFace(findViewById(R.id.prf_img_face2));
            } catch (Exception ignored){}
        }

        ((TextView) findViewById(R.id.prf_ttv_inputNome)).setText(p.getNome());
        ((TextView) findViewById(R.id.prf_ttv_inputCracha)).setText(p.getCracha());
        ((TextView) findViewById(R.id.prf_ttv_inputPIS)).setText(
                (p.getPis() != null && !p.getPis().isEmpty()) ? p.getPis() : "---");
        ((TextView) findViewById(R.id.prf_ttv_inputDesde)).setText(ajustaData(p.getDesde(), true));
        ((TextView) findViewById(R.id.prf_ttv_inputCargo)).setText(
                (p.getCargo() != null && !p.getCargo().isEmpty()) ? p.getCargo() : "---");
        ((TextView) findViewById(R.id.prf_ttv_inputDepartamento)).setText(
                (p.getDepartamento() != null && !p.getDepartamento().isEmpty()) ? p.getDepartamento() : "---");
        ((TextView) findViewById(R.id.prf_ttv_inputSetor)).setText(
                (p.getSetor() != null && !p.getSetor().isEmpty()) ? p.getSetor() : "---");
        ((TextView) findViewById(R.id.prf_ttv_inputCentroCusto)).setText(
                (p.getCentroCusto() != null && !p.getCentroCusto().isEmpty()) ? p.getCentroCusto() : "---");

        ((TextView) findViewById(R.id.prf_ttv_inputMotivo)).setText(
                (p.getMotivo() != null && !p.getMotivo().isEmpty()) ? p.getMotivo() : "---");
        ((TextView) findViewById(R.id.prf_ttv_inputDe)).setText(ajustaData(p.getAfastamentoDe(), true));
        ((TextView) findViewById(R.id.prf_ttv_inputAte)).setText(ajustaData(p.getAfastamentoAte(), true));

        ((TextView) findViewById(R.id.prf_ttv_inputResGeografica)).setText( (p.getRes_geografica() != null && p.getRes_geografica().equals("S") ) &&
                (p.getCercaEletronica() != null && !p.getCercaEletronica().isEmpty()) ? "Sim" : "Não");

        ((TextView) findViewById(R.id.prf_ttv_inputExmMedico)).setText(ajustaData(p.getExameMedico(), true));

        // Experience shows "Sim" only while today is on or before the end date. If the end date is
        // tomorrow, it shows "Sim" with the label and the date. If it is today, the label text
        // switches to R.string.termina. If it was yesterday, it shows "Não".
        TextView prf_ttv_inputExperiencia = findViewById(R.id.prf_ttv_inputExperiencia);
        // The literal text "null" is treated the same as a missing or empty value.
        if ( p.getTerminoExp() == null || p.getTerminoExp().equals("") || p.getTerminoExp().equals("null") )
            prf_ttv_inputExperiencia.setText("Não");
        else {
            try {
                // Joda's string constructor parses the stored value; text it cannot parse throws
                // and lands in the catch, which shows "Não".
                org.joda.time.LocalDate terminoExp = new org.joda.time.LocalDate( p.getTerminoExp() );

                //Se a data de hoje for anterior à data do término de experiência, ou forem a mesma
                if( new org.joda.time.LocalDate().isBefore(terminoExp) || new org.joda.time.LocalDate().isEqual(terminoExp) ) {
                    prf_ttv_inputExperiencia.setText(R.string.sim);
                    TextView textView = findViewById(R.id.prf_ttv_labelTermino);
                    if ( new org.joda.time.LocalDate().isEqual(terminoExp) )
                        textView.setText(R.string.termina);
                    textView.setVisibility(View.VISIBLE);

                    TextView prf_ttv_inputTermino = findViewById(R.id.prf_ttv_inputTermino);
                    prf_ttv_inputTermino.setVisibility(View.VISIBLE);
                    prf_ttv_inputTermino.setText(ajustaData(p.getTerminoExp(), true));
                } else prf_ttv_inputExperiencia.setText("Não");
            }catch (Exception e) { prf_ttv_inputExperiencia.setText("Não"); }
        }
    }

    /**
     * Wires the password button, sets the header's status text, background and title, then fills
     * the fields from the local database; any exception stops the remaining steps and is logged.
     */
    private void instanciaComponentes() {
        try {
            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);

            findViewById(R.id.prf_btn_trocaSenha).setOnClickListener( eaButtonTrocarSenha() );

            PedestreDAO pDAO = new PedestreDAO(this);
            TextView ttvStatusPrf = collapsingToolbarLayout.findViewById(R.id.prf_ttv_status);
            // The away branch also changes the collapsed scrim colour; the active branch leaves
            // the scrim as the layout defines it.
            if ( pDAO.estaAfastado("PerfilActivity > instanciaComponentes") ) {
                ttvStatusPrf.setText(R.string.afastado);
                collapsingToolbarLayout.setBackgroundResource(R.drawable.perfil_afastado);
                collapsingToolbarLayout.setContentScrimColor(Color.parseColor("#BA4444"));
            } else {
                ttvStatusPrf.setText(R.string.ativo);
                collapsingToolbarLayout.setBackgroundResource(R.drawable.perfil_ativo);
            }
            // Falls back to "Dados Pessoais" when no name is stored.
            collapsingToolbarLayout.setTitle( sp.getString("NomePedestre", "Dados Pessoais") );

            // pegaDadosDB may return null, which preencheDados handles by returning without
            // filling anything.
            preencheDados( pDAO.pegaDadosDB("PerfilActivity > instanciaComponentes") );

        } catch (Exception e) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "instanciaComponentes", e.getMessage(), true, this, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without an action bar, onCreate returns here, before sp is set and before any data is
        // loaded.
        if (getSupportActionBar() == null)
            return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sp = getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
        instanciaComponentes();
    }

    /**
     * Passes vemDoPerfil=true so TrocaSenhaActivity hides both skip buttons, leaving the user only
     * confirm or back.
     */
    private View.OnClickListener eaButtonTrocarSenha() {
        return view -> {
            Intent intent = new Intent(PerfilActivity.this, TrocaSenhaActivity.class);
            intent.putExtra("vemDoPerfil", true);
            trocaSenhaResultLaucher.launch(intent);
        };
    }
}
