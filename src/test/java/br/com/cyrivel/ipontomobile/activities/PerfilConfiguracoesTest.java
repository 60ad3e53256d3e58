/*
 * Robolectric tests for the profile, settings, about and privacy-policy screens. Each screen is
 * built through its full lifecycle with setup() and then checked through its views and the shared
 * preferences held in sp. Most tests first call entraComo with an access key and a pedestrian
 * code, and the values each screen is expected to show depend on that code. aceitouOsTermos runs
 * before the policy screen is opened. Results of screens started for a result are fed back by hand
 * with receiveResult, and stored consent is read back through SegurancaDAO, so the tests check
 * more than the switch states.
 */
package br.com.cyrivel.ipontomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import br.com.cyrivel.ipontomobile.AppTeste;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PerfilConfiguracoesTest extends AppTeste {

    /**
     * Reads the visible text of a view by id. The cast assumes the id names a TextView, so any
     * other view type throws ClassCastException and fails the test.
     */
    private static String texto(android.app.Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void perfilMostraOsDadosSincronizadosETrocaASenha() {
        entraComo("a1b2c3", "101");
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();

        // For pedestrian 101 the test expects both the end-date label and its value, while the
        // face section below stays GONE.
        assertEquals("Ana Souza", texto(perfil, R.id.prf_ttv_inputNome));
        assertEquals("12345678901", texto(perfil, R.id.prf_ttv_inputPIS));
        assertEquals("01/03/2019", texto(perfil, R.id.prf_ttv_inputDesde));
        assertEquals("Analista", texto(perfil, R.id.prf_ttv_inputCargo));
        // For this active pedestrian the reason field is expected to hold the '---' placeholder,
        // while the afastado case in the next test shows a real reason.
        assertEquals("---", texto(perfil, R.id.prf_ttv_inputMotivo));
        assertEquals("Não", texto(perfil, R.id.prf_ttv_inputResGeografica));
        assertEquals(perfil.getString(R.string.ativo), texto(perfil, R.id.prf_ttv_status));
        assertEquals(perfil.getString(R.string.sim), texto(perfil, R.id.prf_ttv_inputExperiencia));
        assertEquals("31/12/2030", texto(perfil, R.id.prf_ttv_inputTermino));
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.prf_ttv_labelTermino).getVisibility());
        assertEquals(View.GONE, perfil.findViewById(R.id.constraintLayout_face).getVisibility());
        assertNotNull(((ImageView) perfil.findViewById(R.id.prf_img_foto)).getDrawable());

        perfil.findViewById(R.id.prf_btn_trocaSenha).performClick();
        // getNextStartedActivityForResult removes the intent from Robolectric's queue. The same
        // intent is reused below both to build the password screen and to deliver its result to
        // the profile.
        Intent troca = shadowOf(perfil).getNextStartedActivityForResult().intent;
        assertEquals(TrocaSenhaActivity.class.getName(), troca.getComponent().getClassName());
        // The password screen opened with the vemDoPerfil extra is expected to hide its ignore
        // button, which is checked two lines below.
        assertTrue(troca.getBooleanExtra("vemDoPerfil", false));
        TrocaSenhaActivity telaTroca = Robolectric.buildActivity(TrocaSenhaActivity.class, troca).setup().get();
        assertEquals(View.GONE, telaTroca.findViewById(R.id.actTrocaSenha_bt_ignorar).getVisibility());

        // Result code 61 with no data is delivered straight to the profile, as if the password
        // screen had finished. The profile is then expected to show the success toast, set
        // primeiroAcesso and finish.
        shadowOf(perfil).receiveResult(troca, 61, null);
        assertTrue(ultimoToast().startsWith("Senha alterada com sucesso!"));
        assertTrue(sp.getBoolean("primeiroAcesso", false));
        assertTrue(perfil.isFinishing());
    }

    @Test
    public void perfilAfastadoEComFaces() {
        // Key ff01 with code 201 is expected to give an afastado pedestrian whose leave reason and
        // start date fill the leave fields.
        entraComo("ff01", "201");
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        assertEquals(perfil.getString(R.string.afastado), texto(perfil, R.id.prf_ttv_status));
        assertEquals("Férias", texto(perfil, R.id.prf_ttv_inputMotivo));
        assertEquals("01/01/2024", texto(perfil, R.id.prf_ttv_inputDe));
        assertEquals("Não", texto(perfil, R.id.prf_ttv_inputExperiencia));

        // Com um pedestre já gravado, a sincronização baixa as faces do que tem REC_FACIAL "S".
        entraComo("a1b2c3", "104");
        // A new profile instance is built after the second entraComo, so nothing carries over from
        // the first one.
        perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.constraintLayout_face).getVisibility());
        assertNotNull(((ImageView) perfil.findViewById(R.id.prf_img_face1)).getDrawable());
        // Only the first face slot is expected to get an image. The second stays without a
        // drawable instead of getting a placeholder.
        assertNull(((ImageView) perfil.findViewById(R.id.prf_img_face2)).getDrawable());
    }

    @Test
    public void configuracoesLigamOLembreteECompartilhamOLog() {
        entraComo("a1b2c3", "106");
        ConfiguracoesActivity configuracoes = Robolectric.buildActivity(ConfiguracoesActivity.class).setup().get();
        SwitchCompat lembrete = configuracoes.findViewById(R.id.config_swt_prxMarcComplementar);
        // The reminder switch starts on for pedestrian 106. Toggling it writes
        // config_swt_prxMarcComplementar to the preferences at once, with no save step.
        assertTrue(lembrete.isChecked());
        lembrete.setChecked(false);
        assertFalse(sp.getBoolean("config_swt_prxMarcComplementar", true));

        // Desligado, a Home não abre o diálogo da próxima marcação.
        sp.edit().putBoolean("veio_da_notificacao", true).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        lembrete.setChecked(true);
        assertTrue(sp.getBoolean("config_swt_prxMarcComplementar", false));

        // The log path is built with the app's own naming method and its app-specific Documents
        // directory, so the test follows whatever file name the app uses. The first share is
        // checked against a file that exists and is not empty.
        File log = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), app.pegaNomeArquivoLog(sp, app));
        assertTrue(log.length() > 0);
        configuracoes.findViewById(R.id.config_btn_cmpLog).performClick();
        Intent escolha = shadowOf(configuracoes).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        // Sharing goes through a chooser that wraps the real send intent, so the stream URI must
        // be taken from EXTRA_INTENT before it can be checked.
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri arquivo = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must come from the app's FileProvider authority, and its path must end with the
        // log file's name.
        assertEquals("br.com.cyrivel.ipontomobile.fileprovider", arquivo.getAuthority());
        assertTrue(arquivo.getPath().endsWith(log.getName()));

        // Once the file is deleted, the same button starts nothing and only shows the toast saying
        // that no log was found.
        assertTrue(log.delete());
        configuracoes.findViewById(R.id.config_btn_cmpLog).performClick();
        assertEquals("Não foi encontrado um arquivo de log para ser compartilhado!", ultimoToast());
    }

    @Test
    public void sobreMostraAVersaoEOsLinks() {
        SobreActivity sobre = Robolectric.buildActivity(SobreActivity.class).setup().get();
        assertEquals("v2.2.00 52", texto(sobre, R.id.sobre_ttv_versao));
        // A non-null animation on the site and social icons shows that the screen started an
        // animation on them during setup.
        assertNotNull(sobre.findViewById(R.id.sobre_img_site).getAnimation());
        assertNotNull(sobre.findViewById(R.id.sobre_img_facebook).getAnimation());
    }

    @Test
    public void politicaMostraOAceiteEGereOsConsentimentos() {
        entraComo("a1b2c3", "105");
        aceitouOsTermos("105");
        PoliticaPrivacidadeActivity politica = Robolectric.buildActivity(PoliticaPrivacidadeActivity.class).setup().get();
        // The acceptance line is the politica_aceite_em string followed by the date and the time,
        // separated by ' às '.
        assertEquals(politica.getString(R.string.politica_aceite_em) + " 10/01/2024 às 08:00", texto(politica, R.id.politica_ttv_aceiteEm));

        SegurancaDAO seguranca = new SegurancaDAO(app);
        // The switch ids and the consent values are parallel arrays. Index i pairs each switch
        // with the CONSENTIMENTO it must store, so both arrays must stay in the same order.
        int[] switches = {R.id.politica_swt_geo, R.id.politica_swt_foto, R.id.politica_swt_face};
        CONSENTIMENTO[] consentimentos = {CONSENTIMENTO.GEO, CONSENTIMENTO.FOTO, CONSENTIMENTO.FACE};
        for (int i = 0; i < 3; i++) {
            SwitchCompat chave = politica.findViewById(switches[i]);
            // Each switch starts off. Once checked, it writes its consent at once, as concordou
            // reads back on the next line.
            assertFalse(chave.isChecked());
            chave.setChecked(true);
            assertTrue(seguranca.concordou("105", consentimentos[i]));
        }
        ((SwitchCompat) politica.findViewById(R.id.politica_swt_foto)).setChecked(false);
        // Turning FOTO off revokes only that consent. GEO stays granted, which shows that each
        // consent is stored separately.
        assertFalse(seguranca.concordou("105", CONSENTIMENTO.FOTO));
        assertTrue(seguranca.concordou("105", CONSENTIMENTO.GEO));

        // Reaberta, a tela mostra o que ficou gravado.
        politica = Robolectric.buildActivity(PoliticaPrivacidadeActivity.class).setup().get();
        // A fresh activity instance has none of the first one's view state, so these switch states
        // can only come from the stored consents.
        assertTrue(((SwitchCompat) politica.findViewById(R.id.politica_swt_geo)).isChecked());
        assertFalse(((SwitchCompat) politica.findViewById(R.id.politica_swt_foto)).isChecked());
    }

    @Test
    public void revogarOAceitePedeONovoAceiteEFazOLogoff() {
        entraComo("a1b2c3", "105");
        aceitouOsTermos("105");
        PoliticaPrivacidadeActivity politica = Robolectric.buildActivity(PoliticaPrivacidadeActivity.class).setup().get();
        politica.findViewById(R.id.politica_bt_revogarAceite).performClick();
        // Tapping revoke opens a confirmation dialog, and tocaNoDialogo presses its positive
        // button.
        tocaNoDialogo(DialogInterface.BUTTON_POSITIVE);

        // After confirming, the policy must be accepted again and no acceptance time is left.
        // primeiroAcesso is set and the screen leaves for Login.
        assertTrue(new SegurancaDAO(app).precisaAceitarPolitica("105"));
        assertNull(new SegurancaDAO(app).pegaHoraAceite("105"));
        assertTrue(sp.getBoolean("primeiroAcesso", false));
        assertEquals(LoginActivity.class.getName(), shadowOf(politica).getNextStartedActivity().getComponent().getClassName());
        assertTrue(politica.isFinishing());
    }
}
