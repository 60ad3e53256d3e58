/*
 * Robolectric tests for the home screen and its synchronization with the test server held in
 * servidor. They cover the navigation header, the last-punch panel, the running clock and the
 * buttons enabled from pedestrian data. Pending punches are inserted through ApontamentoDAO. A
 * sync is then started from the menu, automatically when Home opens, through MyReceiver, or by
 * calling Sincroniza directly. Because that work runs off the main thread, most checks first use
 * espera to poll for a toast or flag, then compare the server's punch maps (via doServidor) with
 * the local rows (via pegaDadosDB).
 */
package br.com.cyrivel.ipontomobile.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import br.com.cyrivel.ipontomobile.AppTeste;
import br.com.cyrivel.ipontomobile.MyReceiver;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.syncronize.Sincroniza;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTeste {

    private HomeActivity abreHome() {
        // Each call builds a new Home instance, so anything one instance expects from an earlier
        // one must come from storage.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static String texto(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Looks up a view inside header 0 of the NavigationView. The generic return type saves a cast
     * at each call, so a wrong type fails only where the result is used.
     */
    private static <T extends android.view.View> T cabecalho(HomeActivity home, int id) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    private static void sincronizaPeloMenu(HomeActivity home) {
        // Syncing from the menu asks for confirmation first. The helper clicks the item and then
        // presses the positive button of the newest dialog, which assumes the click opened exactly
        // that dialog.
        shadowOf(home).clickMenuItem(R.id.menu_main_sincronizar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Builds a local punch that has not been sent: status code '0', origin 'P' and offline. It is
     * dated today in the default locale, so it falls inside the wide date range read back later.
     */
    private Apontamento pendente(String id, String codPedestre) {
        Apontamento apontamento = new Apontamento();
        apontamento.setIdApontamento(id);
        apontamento.setCodPedestre(codPedestre);
        apontamento.setDataPonto(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        apontamento.setHoraPonto("07:58");
        apontamento.setUtc("GMT-03:00");
        apontamento.setCoordenadas("-23.5505,-46.6333");
        apontamento.setStatusCode("0");
        apontamento.setOrigem("P");
        apontamento.setOnline(false);
        return apontamento;
    }

    /**
     * Linear search over the server's punch maps by ID_APONTAMENTO. It returns null when there is
     * no match, which the tests use to prove a punch never reached the server. It calls equals on
     * the map value, so a map without that key throws NullPointerException.
     */
    private Map<String, String> doServidor(String id) {
        for (Map<String, String> apontamento : servidor.apontamentos) {
            if (apontamento.get("ID_APONTAMENTO").equals(id)) return apontamento;
        }
        return null;
    }

    @Test
    public void homeMostraOPedestreAUltimaMarcacaoEASincronizacao() throws Exception {
        entraComo("a1b2c3", "106");
        ActivityController<HomeActivity> controle = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controle.get();

        // The header shows the name and the access key in upper case, although the key was passed
        // as 'a1b2c3'. The email keeps its case.
        assertEquals("FÁBIO ROCHA", ((TextView) cabecalho(home, R.id.header_ttv_nomePedestre)).getText().toString());
        assertEquals("A1B2C3", ((TextView) cabecalho(home, R.id.header_ttv_chaveAcesso)).getText().toString());
        assertEquals("fabio@horizonte.com.br", ((TextView) cabecalho(home, R.id.header_ttv_emailPedestre)).getText().toString());
        assertEquals(home.getString(R.string.ativo), ((TextView) cabecalho(home, R.id.header_ttv_status)).getText().toString());

        assertEquals("06/05/2024 08:01", texto(home, R.id.home_ttv_dataHora));
        assertEquals("GMT-03:00", texto(home, R.id.home_ttv_utc));
        // The origin code is shown after a 'via ' prefix.
        assertEquals("via W", texto(home, R.id.home_ttv_origem));
        assertEquals("Praça da Sé, São Paulo - SP", texto(home, R.id.home_ttv_localizacao));

        // The clock text changes while the test runs, so only its HH:mm:ss shape is checked.
        assertTrue(texto(home, R.id.home_ttv_horas).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The month name comes from the default locale's DateFormatSymbols. Joda's month of year
        // starts at 1, so one is subtracted to index the array. For example, May is 5, which reads
        // index 4.
        String mes = new java.text.DateFormatSymbols(Locale.getDefault()).getMonths()[new org.joda.time.LocalDate().getMonthOfYear() - 1];
        assertTrue(texto(home, R.id.home_ttv_dataExt).contains(mes));
        // data_hora holds a date and a time separated by one space, so split gives the date at
        // index 0 and the time at index 1, and the label is rebuilt from them.
        String[] sincronizacao = sp.getString("data_hora", "").split(" ");
        assertEquals("Última sincronização dia " + sincronizacao[0] + " às " + sincronizacao[1], texto(home, R.id.home_ttv_sincronizacao));
        // The sync state is shown by the label's background colour, read as a ColorDrawable and
        // compared with the success colour.
        assertEquals(home.getColor(R.color.sincronizao_sucesso), ((ColorDrawable) home.findViewById(R.id.home_ttv_sincronizacao).getBackground()).getColor());

        // CONTROLE_OCORRENCIA e PERMITE_OCORRENCIA "S": ponto e ocorrência liberados.
        assertTrue(home.findViewById(R.id.home_btn_ponto).isEnabled());
        assertTrue(home.findViewById(R.id.home_btn_ocorrencia).isEnabled());
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ocorrencia).isEnabled());

        // Destruída a tela, o relógio para.
        controle.pause().stop().destroy();
        // Idling 200 ms lets any pending tick run. The text is then cleared and another 200 ms
        // pass, so an empty text at the end proves that no tick rewrote it after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView horas = home.findViewById(R.id.home_ttv_horas);
        horas.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("", horas.getText().toString());
    }

    /**
     * Native graphics mode lets the downloaded photo really decode, so the header image can be a
     * BitmapDrawable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void botoesEStatusSeguemOsDadosDoPedestre() throws Exception {
        entraComo("a1b2c3", "105");
        HomeActivity home = abreHome();
        assertTrue(home.findViewById(R.id.home_btn_ponto).isEnabled());
        // Pedestrian 105 may punch but not record occurrences, unlike 106 in the previous test.
        assertFalse(home.findViewById(R.id.home_btn_ocorrencia).isEnabled());
        // A foto baixada do pedestre é decodificada, e o cabeçalho segue com o nome.
        assertTrue(((ImageView) cabecalho(home, R.id.header_img_fotoPedestre)).getDrawable() instanceof BitmapDrawable);
        assertEquals("ELISA PRADO", ((TextView) cabecalho(home, R.id.header_ttv_nomePedestre)).getText().toString());

        entraComo("a1b2c3", "103");
        home = abreHome();
        // For 103 both the punch button and its drawer item are disabled.
        assertFalse(home.findViewById(R.id.home_btn_ponto).isEnabled());
        assertFalse(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ponto).isEnabled());

        entraComo("ff01", "201");
        home = abreHome();
        assertEquals(home.getString(R.string.afastado), ((TextView) cabecalho(home, R.id.header_ttv_status)).getText().toString());
    }

    @Test
    public void sincronizarPeloMenuEnviaAsPendentesETrazAsNovas() throws Exception {
        entraComo("a1b2c3", "105");
        new ApontamentoDAO(app).insere(pendente("pendente-1", "105"));
        // The copy keeps every field of a punch already on the server. Only the id and the owner
        // change, so the sync must download a punch it has never stored locally.
        Map<String, String> nova = new HashMap<>(doServidor("5f0c9a3e-0000-4000-8000-000000000001"));
        nova.put("ID_APONTAMENTO", "do-servidor-1");
        nova.put("COD_PEDESTRE", "105");
        servidor.apontamentos.add(nova);

        HomeActivity home = abreHome();
        sincronizaPeloMenu(home);
        // espera polls until the final toast appears. Asserting earlier would race with the
        // background sync.
        espera(() -> "A sincronização terminou!".equals(ultimoToast()));

        assertEquals("P", doServidor("pendente-1").get("ORIGEM"));
        // The date range is wide enough to take in every stored punch.
        List<Apontamento> locais = new ApontamentoDAO(app).pegaDadosDB("01/01/2000", "31/12/2099", 0);
        Apontamento enviado = null;
        boolean trouxe = false;
        for (Apontamento apontamento : locais) {
            if (apontamento.getIdApontamento().equals("pendente-1")) enviado = apontamento;
            trouxe |= apontamento.getIdApontamento().equals("do-servidor-1");
        }
        // The sent punch is updated locally with status 200, with the server's NSR for that id,
        // and with a sync date.
        assertEquals("200", enviado.getStatusCode());
        assertEquals(doServidor("pendente-1").get("NSR"), enviado.getNsr());
        assertNotNull(enviado.getDataSinc());
        assertTrue(trouxe);
    }

    @Test
    public void sincronizacaoAutomaticaDepoisDeQuatroHorasEPeloReceiver() throws Exception {
        entraComo("a1b2c3", "105");
        // Setting the last sync to five hours ago (5 * 3600 * 1000 ms) makes it older than four
        // hours, so opening Home is expected to start a sync with no user action. The L suffix
        // makes the product a long, matching currentTimeMillis.
        String antiga = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 5 * 3600 * 1000L));
        sp.edit().putString("data_hora", antiga).commit();
        new ApontamentoDAO(app).insere(pendente("pendente-2", "105"));

        abreHome();
        espera(() -> "A sincronização automática terminou!".equals(ultimoToast()));
        assertNotNull(doServidor("pendente-2"));

        new ApontamentoDAO(app).insere(pendente("pendente-3", "105"));
        // The receiver is called directly with ACTION_SYNC. The wait also needs app.sincronizando
        // to be false, so the test ends only after that sync is over.
        new MyReceiver().onReceive(app, new Intent(MyReceiver.ACTION_SYNC));
        espera(() -> doServidor("pendente-3") != null && !app.sincronizando);
    }

    @Test
    public void pedestreDesautorizadoOuNaoEncontradoSaiParaOLogin() throws Exception {
        entraComo("a1b2c3", "105");
        // With AUTORIZADO set to 'N' on the server, the next sync is expected to show a toast,
        // send the user to Login, set primeiroAcesso and finish Home.
        servidor.pedestre("a1b2c3", "105").put("AUTORIZADO", "N");
        HomeActivity home = abreHome();
        sincronizaPeloMenu(home);
        espera(home::isFinishing);
        assertTrue(ultimoToast().contains("Você não está mais autorizado"));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sp.getBoolean("primeiroAcesso", false));

        entraComo("a1b2c3", "106");
        // Removing the pedestrian from the server covers the not-found path. It ends the same way,
        // with a different message.
        servidor.pedestres.remove(servidor.pedestre("a1b2c3", "106"));
        HomeActivity outra = abreHome();
        sincronizaPeloMenu(outra);
        espera(outra::isFinishing);
        assertTrue(ultimoToast().contains("Seus dados não foram mais encontrados"));
        assertTrue(sp.getBoolean("primeiroAcesso", false));
    }

    @Test
    public void falhasDaSincronizacao() throws Exception {
        entraComo("a1b2c3", "105");
        HomeActivity home = abreHome();

        ConnectivityManager conexao = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ativa = conexao.getActiveNetworkInfo();
        // With no active network, the sync stops before any request, so the toast is checked
        // without waiting. The saved NetworkInfo is put back so the next case has a connection.
        shadowOf(conexao).setActiveNetworkInfo(null);
        sincronizaPeloMenu(home);
        assertTrue(ultimoToast().contains(home.getString(R.string.error_conexao_internet)));
        shadowOf(conexao).setActiveNetworkInfo(ativa);

        // With the server stopped, the request fails. The sync still reports that it ended, but it
        // stores sync as false, paints the label in the failure colour and clears
        // app.sincronizando.
        servidor.para();
        sincronizaPeloMenu(home);
        espera(() -> "A sincronização terminou!".equals(ultimoToast()));
        assertFalse(sp.getBoolean("sync", true));
        assertEquals(home.getColor(R.color.sincronizao_falha), ((ColorDrawable) home.findViewById(R.id.home_ttv_sincronizacao).getBackground()).getColor());
        assertFalse(app.sincronizando);
    }

    @Test
    public void envioDasPendentesConformeARespostaDoServidor() throws Exception {
        entraComo("a1b2c3", "105");
        ApontamentoDAO dao = new ApontamentoDAO(app);
        // Three cases: a new id, an id the server already has, and a punch owned by another
        // pedestrian code.
        dao.insere(pendente("novo", "105"));
        dao.insere(pendente("5f0c9a3e-0000-4000-8000-000000000001", "105"));
        dao.insere(pendente("de-ninguem", "999"));

        // Sincroniza is called with no activity and with a plain Object, so completion is seen
        // only through app.sincronizando.
        new Sincroniza(app, null, "a1b2c3", "105", false).sincronizaGeral(new Object());
        espera(() -> !app.sincronizando);

        Map<String, String> status = new HashMap<>();
        for (Apontamento apontamento : dao.pegaDadosDB("01/01/2000", "31/12/2099", 0)) {
            // Status code and sync date are joined as 'code/date', so each case is checked in one
            // string. A date starting with 2 shows that one was written, and 'null' shows that
            // none was.
            status.put(apontamento.getIdApontamento(), apontamento.getStatusCode() + "/" + apontamento.getDataSinc());
        }
        assertTrue(status.get("novo").startsWith("200/2"));
        // An id the server already holds gets 422, but it is still stamped with a sync date.
        assertTrue(status.get("5f0c9a3e-0000-4000-8000-000000000001").startsWith("422/2"));
        // The other pedestrian's punch keeps status '0' and no date, and it never reaches the
        // server.
        assertEquals("0/null", status.get("de-ninguem"));
        assertNull(doServidor("de-ninguem"));
        esperaThreadsDoOkHttpLivres();
    }

    @Test
    public void sairPeloMenuLateralVoltaAoLogin() throws Exception {
        entraComo("a1b2c3", "105");
        HomeActivity home = abreHome();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sair, 0);

        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sp.getBoolean("primeiroAcesso", false));
        assertFalse(sp.contains("CodPedestre"));
        // Logging out removes CodPedestre but keeps ChaveAcesso, so the access key is still there
        // at the next login.
        assertEquals("a1b2c3", sp.getString("ChaveAcesso", ""));
    }
}
