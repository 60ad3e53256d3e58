/*
 * Robolectric tests for the login flow and the screens it leads to, all against the test server
 * held in servidor: the first-run presentation, the server-address dialog, field validation, terms
 * acceptance, the weak-password change and password recovery. Login runs in the background through
 * mAuthTask. Each test starts it with the Entrar button or logar(null), then uses espera to poll
 * for a started activity, a dialog or a toast. Child screens such as TrocaSenhaActivity are built
 * from the intent Login started, and their result codes are handed back by hand with receiveResult
 * to let the login go on. Session data is checked in sp and in the local DAOs.
 */
package br.com.cyrivel.ipontomobile.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import br.com.cyrivel.ipontomobile.AppTeste;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.ApresentacaoActivity;
import br.com.cyrivel.ipontomobile.activities.TrocaSenhaActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.dao.ClassificacaoDAO;
import br.com.cyrivel.ipontomobile.dao.OcorrenciaDAO;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.helper.SenhaHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTeste {

    private LoginActivity abreLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills the three login fields. The caller then clicks Entrar or calls logar, which reads
     * them.
     */
    private static void preenche(LoginActivity login, String chave, String email, String senha) {
        ((EditText) login.findViewById(R.id.login_edt_chaveAcesso)).setText(chave);
        ((EditText) login.findViewById(R.id.login_act_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_tie_senha)).setText(senha);
    }

    /**
     * Polls until the next started activity is the given screen. peek leaves the intent in the
     * queue, so later assertions can still read it.
     */
    private static void esperaAbrir(LoginActivity login, Class<?> tela) {
        espera(() -> {
            Intent intent = shadowOf(login).peekNextStartedActivity();
            return intent != null && intent.getComponent().getClassName().equals(tela.getName());
        });
    }

    @Test
    public void loginSalvaASessaoSincronizaEAbreAHome() {
        // The terms for 105 are marked accepted first, so this login is expected to go straight to
        // Home without the acceptance dialog.
        aceitouOsTermos("105");
        LoginActivity login = abreLogin();
        // The key is typed in upper case but is expected to be stored in lower case.
        preenche(login, "A1B2C3", "elisa@horizonte.com.br", "Elisa.2024");
        login.findViewById(R.id.login_btn_entrar).performClick();

        esperaAbrir(login, HomeActivity.class);
        assertEquals("a1b2c3", sp.getString("ChaveAcesso", ""));
        assertEquals("105", sp.getString("CodPedestre", ""));
        assertEquals("Elisa Prado", sp.getString("NomePedestre", ""));
        assertEquals("elisa@horizonte.com.br", sp.getString("EmailPedestre", ""));
        assertFalse(sp.getBoolean("primeiroAcesso", true));
        assertTrue(login.isFinishing());
        // A sincronização do login preencheu as tabelas e baixou a foto.
        assertEquals("S", new PedestreDAO(app).pegaDadosDB("teste").getRes_geografica());
        assertEquals(105, new PedestreDAO(app).pegaDadosDB("teste").getCodigo());
        assertEquals(2, new OcorrenciaDAO(app).pegaDadosDB().size());
        assertEquals(2, new ClassificacaoDAO(app).pegaDadosDB().size());
        // FotoPedestre holds the path of the downloaded photo, and that file must exist.
        assertTrue(new File(sp.getString("FotoPedestre", "")).exists());
        assertTrue(sp.getBoolean("sync", false));
    }

    @Test
    public void apresentacaoApareceUmaVezENavegaPelosBotoes() {
        // With exibe_apresentacao removed, the presentation opens. A second Login built right
        // after starts nothing, so it is shown only once.
        sp.edit().remove("exibe_apresentacao").commit();
        LoginActivity login = abreLogin();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ApresentacaoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(null, shadowOf(abreLogin()).getNextStartedActivity());

        ApresentacaoActivity apresentacao = Robolectric.buildActivity(ApresentacaoActivity.class, intent).setup().get();
        // mViewPager is read straight from the activity. Each button moves the pager one page, and
        // espera waits for the page change in case it does not happen at once.
        ViewPager pager = apresentacao.mViewPager;
        apresentacao.findViewById(R.id.apre1_bt_avancar).performClick();
        espera(() -> pager.getCurrentItem() == 1);
        apresentacao.findViewById(R.id.apre2_bt_voltar).performClick();
        espera(() -> pager.getCurrentItem() == 0);
        apresentacao.findViewById(R.id.apre1_bt_avancar).performClick();
        espera(() -> pager.getCurrentItem() == 1);
        apresentacao.findViewById(R.id.apre2_bt_avancar).performClick();
        espera(() -> pager.getCurrentItem() == 2);
        apresentacao.findViewById(R.id.apre3_bt_avancar).performClick();
        espera(() -> pager.getCurrentItem() == 3);
        apresentacao.findViewById(R.id.apre4_bt_voltar).performClick();
        espera(() -> pager.getCurrentItem() == 2);
        apresentacao.findViewById(R.id.apre3_bt_avancar).performClick();
        espera(() -> pager.getCurrentItem() == 3);
        // Concluir on the last page closes the presentation.
        apresentacao.findViewById(R.id.apre4_bt_concluir).performClick();
        assertTrue(apresentacao.isFinishing());
    }

    @Test
    public void enderecoDoServidorPeloLogoValeParaAProximaRequisicao() {
        aceitouOsTermos("105");
        // The test server's address is saved and then removed, so login can only reach the server
        // with the address typed into the dialog.
        String endereco = sp.getString("ip_address", "");
        sp.edit().remove("ip_address").commit();
        LoginActivity login = abreLogin();

        // A long press on the logo opens the server-address dialog.
        login.findViewById(R.id.login_img_logo).performLongClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.dlgIP_edt_ip)).setText(endereco);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(endereco, sp.getString("ip_address", ""));

        preenche(login, "a1b2c3", "elisa@horizonte.com.br", "Elisa.2024");
        login.findViewById(R.id.login_btn_entrar).performClick();
        esperaAbrir(login, HomeActivity.class);

        login.findViewById(R.id.login_img_logo).performLongClick();
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // When reopened, the dialog is filled with the saved address. Saving it empty removes the
        // key instead of storing an empty string.
        assertEquals(endereco, ((EditText) dialogo.findViewById(R.id.dlgIP_edt_ip)).getText().toString());
        ((EditText) dialogo.findViewById(R.id.dlgIP_edt_ip)).setText("");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(sp.contains("ip_address"));
    }

    @Test
    public void camposDoLoginSaoValidadosAntesDoEnvio() {
        LoginActivity login = abreLogin();
        EditText chave = login.findViewById(R.id.login_edt_chaveAcesso);
        EditText email = login.findViewById(R.id.login_act_email);
        EditText senha = login.findViewById(R.id.login_tie_senha);

        // Each case leaves exactly one field wrong, and logar sets an error on that field. A short
        // password such as 'Eli' is reported as invalid, and an empty one as required.
        preenche(login, "", "elisa@horizonte.com.br", "Elisa.2024");
        login.logar(null);
        assertEquals(login.getString(R.string.error_field_required), chave.getError().toString());

        preenche(login, "a1b2c3", "elisa.horizonte.com.br", "Elisa.2024");
        login.logar(null);
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());

        preenche(login, "a1b2c3", "elisa@horizonte.com.br", "Eli");
        login.logar(null);
        assertEquals(login.getString(R.string.error_invalid_password), senha.getError().toString());

        preenche(login, "a1b2c3", "elisa@horizonte.com.br", "");
        login.logar(null);
        assertEquals(login.getString(R.string.error_field_required), senha.getError().toString());
        // None of the invalid cases starts the background login, so mAuthTask stays null.
        assertEquals(null, login.mAuthTask);
    }

    @Test
    public void senhaErradaEPedestreSemPermissaoRecebemAsMensagensDoServidor() {
        LoginActivity login = abreLogin();
        preenche(login, "a1b2c3", "elisa@horizonte.com.br", "Errada.2024");
        login.logar(null);
        // The wait needs mAuthTask to be null, meaning the task has ended, and a toast, because
        // the server's message arrives only after the request.
        espera(() -> login.mAuthTask == null && ultimoToast() != null);
        assertTrue(ultimoToast().startsWith("Dados incorretos"));

        preenche(login, "a1b2c3", "carla@horizonte.com.br", "Carla#2024");
        login.logar(null);
        espera(() -> login.mAuthTask == null && ultimoToast().startsWith("Você não tem permissão"));
        // No screen is opened for the pedestrian who was refused.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void termosAceitosSaoGravadosNoServidorENoBancoEOLoginSegue() {
        LoginActivity login = abreLogin();
        preenche(login, "a1b2c3", "ana@horizonte.com.br", "Ana@2024");
        login.logar(null);
        // Pedestrian 101 has not accepted the terms, so the login stops at alertDialogLogin.
        espera(() -> login.alertDialogLogin != null && login.alertDialogLogin.isShowing());

        Dialog dialogo = login.alertDialogLogin;
        View aceitar = dialogo.findViewById(R.id.login_bt_aceite);
        // The accept button stays INVISIBLE until the checkbox is ticked.
        assertEquals(View.INVISIBLE, aceitar.getVisibility());
        ((CheckBox) dialogo.findViewById(R.id.login_ck_aceite)).setChecked(true);
        assertEquals(View.VISIBLE, aceitar.getVisibility());
        aceitar.performClick();

        esperaAbrir(login, HomeActivity.class);
        // Acceptance is recorded on the server as ACEITE and also locally, with its time.
        assertNotNull(servidor.pedestre("a1b2c3", "101").get("ACEITE"));
        assertFalse(new SegurancaDAO(app).precisaAceitarPolitica("101"));
        assertNotNull(new SegurancaDAO(app).pegaHoraAceite("101"));
    }

    /**
     * Shared start for the password-change tests. 102's terms are accepted, and with password
     * '1234' the login starts TrocaSenhaActivity for a result instead of Home.
     */
    private ShadowActivity.IntentForResult esperaTrocaDeSenha(LoginActivity login) {
        aceitouOsTermos("102");
        preenche(login, "a1b2c3", "bruno@horizonte.com.br", "1234");
        login.logar(null);
        // Waits with peek, then removes the entry with get, so the queue is empty for later
        // checks.
        espera(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult troca = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(TrocaSenhaActivity.class.getName(), troca.intent.getComponent().getClassName());
        return troca;
    }

    @Test
    public void senhaFracaTrocadaNoServidorEOLoginSegueComANova() {
        LoginActivity login = abreLogin();
        ShadowActivity.IntentForResult pedido = esperaTrocaDeSenha(login);

        // The password screen is built from Login's own intent, so it gets the same extras.
        TrocaSenhaActivity troca = Robolectric.buildActivity(TrocaSenhaActivity.class, pedido.intent).setup().get();
        ((EditText) troca.findViewById(R.id.actTrocaSenha_tie_senhaNova)).setText("Bruno@2025");
        ((EditText) troca.findViewById(R.id.actTrocaSenha_tie_confSenhaNova)).setText("Bruno@2025");
        troca.findViewById(R.id.actTrocaSenha_bt_confirmar).performClick();
        espera(troca::isFinishing);
        // Result code 61 comes with the new password already saved on the server.
        assertEquals(61, shadowOf(troca).getResultCode());
        assertEquals("Bruno@2025", servidor.pedestre("a1b2c3", "102").get("SENHA"));
        // A nova senha volta no resultado da tela, sem ficar gravada nas preferências.
        assertFalse(sp.contains("nova_senha"));

        // Delivering 61 together with the password screen's result intent lets Login finish the
        // login, here as pedestrian 102.
        shadowOf(login).receiveResult(pedido.intent, 61, shadowOf(troca).getResultIntent());
        esperaAbrir(login, HomeActivity.class);
        assertEquals("102", sp.getString("CodPedestre", ""));
    }

    @Test
    public void botoesDeIgnorarATrocaDeSenha() {
        LoginActivity login = abreLogin();
        ShadowActivity.IntentForResult pedido = esperaTrocaDeSenha(login);

        TrocaSenhaActivity troca = Robolectric.buildActivity(TrocaSenhaActivity.class, pedido.intent).setup().get();
        troca.findViewById(R.id.actTrocaSenha_bt_ignorar_nao_lembrar).performClick();
        // The don't-remind button ends with 62 and stores true in the preferences under the
        // pedestrian code '102' as the key.
        assertEquals(62, shadowOf(troca).getResultCode());
        assertTrue(sp.getBoolean("102", false));

        troca = Robolectric.buildActivity(TrocaSenhaActivity.class, pedido.intent).setup().get();
        troca.findViewById(R.id.actTrocaSenha_bt_ignorar).performClick();
        // The plain ignore button ends with 63 and sets ignorou_agora.
        assertEquals(63, shadowOf(troca).getResultCode());
        assertTrue(sp.getBoolean("ignorou_agora", false));

        // Ignorada, a senha fraca segue no login.
        login.mAuthTask = null;
        shadowOf(login).receiveResult(pedido.intent, 63, null);
        esperaAbrir(login, HomeActivity.class);
        // The server still holds '1234', so no password change was sent.
        assertEquals("1234", servidor.pedestre("a1b2c3", "102").get("SENHA"));
    }

    /**
     * Recovery uses only the key and the email. After the confirmation dialog, the progress bar
     * going GONE marks the end of the request.
     */
    private void recupera(LoginActivity login, String email) {
        preenche(login, "a1b2c3", email, "");
        login.findViewById(R.id.login_btn_recSenha).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera(() -> login.findViewById(R.id.login_pgb_recSenha).getVisibility() == View.GONE);
    }

    @Test
    public void recuperacaoDeSenhaPeloServidor() {
        LoginActivity login = abreLogin();
        recupera(login, "ana@horizonte.com.br");
        assertTrue(ultimoToast().startsWith("Senha recuperada com sucesso!"));
        // The test server records each recovery email. An unknown email is expected to add none.
        assertEquals("ana@horizonte.com.br", servidor.recuperacoes.get(0));

        recupera(login, "ninguem@horizonte.com.br");
        espera(() -> ultimoToast().startsWith("Não foi possível enviar o e-mail!"));
        assertEquals(1, servidor.recuperacoes.size());
        esperaThreadsDoOkHttpLivres();

        // Um endereço de servidor mal digitado falha sem deixar a recuperação presa.
        sp.edit().putString("ip_address", "servidor da empresa").commit();
        login = abreLogin();
        recupera(login, "ana@horizonte.com.br");
        assertEquals(1, servidor.recuperacoes.size());
    }

    @Test
    public void qrCodeLidoPreencheAChaveDeAcesso() {
        LoginActivity login = abreLogin();
        login.findViewById(R.id.login_btn_qrCode).performClick();
        Intent leitura = shadowOf(login).getNextStartedActivityForResult().intent;

        // The scanner result is faked as RESULT_OK with a SCAN_RESULT extra, and its value is
        // expected to fill the access-key field.
        shadowOf(login).receiveResult(leitura, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ff01"));
        assertEquals("ff01", ((TextView) login.findViewById(R.id.login_edt_chaveAcesso)).getText().toString());
    }

    @Test
    public void regraDaSenhaForte() {
        SenhaHelper helper = new SenhaHelper(abreLogin());
        // The cases trace the strong-password rule. Upper case, lower case, a digit and a symbol
        // are all needed. 'Ab1!' has all four and still fails at 4 characters, while 'Abc12!'
        // passes at 6. The 21-character repeat fails as too long, and null returns false instead
        // of throwing.
        assertTrue(helper.validaSenha("Abc12!"));
        assertFalse(helper.validaSenha("abc12!"));
        assertFalse(helper.validaSenha("ABC12!"));
        assertFalse(helper.validaSenha("Abcde!"));
        assertFalse(helper.validaSenha("Abc123"));
        assertFalse(helper.validaSenha("Ab1!"));
        assertFalse(helper.validaSenha("Abc12!Abc12!Abc12!Abc"));
        assertFalse(helper.validaSenha(null));
        // validaTrocaDaSenha returns 0 when both entries match and are strong, 102 for a matching
        // weak pair, and 103 for strong entries that differ.
        assertEquals(0, helper.validaTrocaDaSenha("Abc12!", "Abc12!"));
        assertEquals(102, helper.validaTrocaDaSenha("abc", "abc"));
        assertEquals(103, helper.validaTrocaDaSenha("Abc12!", "Abc12?"));
    }
}
