/*
 * Robolectric tests of the marking screen opened from Home. Each test logs an account in against
 * the local server, prepares the device with permissions, the fixed geocoder address and stored
 * consent, taps a Home button, builds the MrcComplementarActivity that Home asked for, injects a
 * GPS fix and confirms. Results are checked in three places: the activity's result code, the
 * record the server received (found by the screen's uniqueID) and the row in ApontamentoDAO.
 * Helpers must run in order: log in, prepare the device, then build Home.
 */
package br.com.cyrivel.ipontomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.cyrivel.ipontomobile.AppTeste;
import br.com.cyrivel.ipontomobile.GeocoderDoAparelho;
import br.com.cyrivel.ipontomobile.MyManagerFuseTimer;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.models.Seguranca;
import br.com.cyrivel.ipontomobile.syncronize.Sincroniza;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every Geocoder the app creates in these tests answers from GeocoderDoAparelho's static list.
 */
@Config(shadows = GeocoderDoAparelho.class)
public class MarcacaoTest extends AppTeste {

    /**
     * The latitude and longitude used as an accepted position; the first test expects them on the
     * server as the string "-23.5505,-46.6333".
     */
    private static final double[] SE = {-23.5505, -46.6333};

    /** O aparelho: o usuário concede as permissões e o Geocoder conhece o endereço. */
    private void aparelho() {
        // The permissions are granted up front, yet the first-use path still asserts that Home
        // issues the location request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // Resets the static list to the single São Paulo address; because the list is static, this
        // also discards whatever an earlier test left in it.
        GeocoderDoAparelho.emSaoPaulo();
    }

    /** O pedestre já consentiu o uso da localização. */
    private void consentiuLocalizacao(String codigo) {
        // A row with only the account code and a geo time counts as given consent, so a Home tap
        // goes straight to the marking screen without the consent dialog.
        Seguranca seguranca = new Seguranca();
        seguranca.setCodigo_pedestre(codigo);
        seguranca.setGeo("2024-01-10 08:00");
        new SegurancaDAO(app).insere(seguranca, null);
    }

    private void semInternet() {
        ConnectivityManager conexao = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the device appears offline; the caller keeps the real
        // NetworkInfo so it can restore it later.
        shadowOf(conexao).setActiveNetworkInfo(null);
    }

    /** Toca no botão da Home e abre a tela de marcação que ela pediu. */
    private static MrcComplementarActivity abreMarcacao(HomeActivity home, int botao) {
        home.findViewById(botao).performClick();
        // Fails when Home started nothing for result, because .intent on null throws, and also
        // when Home started some other screen.
        Intent pedido = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MrcComplementarActivity.class.getName(), pedido.getComponent().getClassName());
        return Robolectric.buildActivity(MrcComplementarActivity.class, pedido).setup().get();
    }

    /** Primeiro uso: o toque pede o consentimento da localização e a permissão; devolve o pedido da tela de marcação. */
    private static Intent consenteEPermite(HomeActivity home, int botao) {
        home.findViewById(botao).performClick();
        // The positive button accepts location consent. The permission answer is then delivered by
        // hand with request code 30, and only after that does Home start the marking screen.
        tocaNoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        home.onRequestPermissionsResult(30, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    /**
     * Shortcut for tests that skip first use: log in, prepare the device, store consent and open
     * the plain punch screen.
     */
    private MrcComplementarActivity abrePonto(String chave, String codigo) {
        entraComo(chave, codigo);
        aparelho();
        consentiuLocalizacao(codigo);
        return abreMarcacao(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.home_btn_ponto);
    }

    /** O GPS do aparelho dá uma posição com 8 m de precisão. */
    private static void posicao(MrcComplementarActivity tela, double lat, double lng) {
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(lat);
        local.setLongitude(lng);
        // The fix reports 8 m of accuracy and the current time.
        local.setAccuracy(8);
        local.setTime(System.currentTimeMillis());
        // The fix is injected only once the screen has its location manager; a fix simulated
        // earlier would reach no listener.
        espera(() -> tela.locationManager != null);
        shadowOf((LocationManager) tela.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(local);
    }

    private static void confirma(MrcComplementarActivity tela) {
        // Confirm stays hidden until every required card is satisfied (see the password test). The
        // second wait lasts until the screen finishes, after which its result code can be read.
        espera(() -> tela.mBtnConfirmar.getVisibility() == View.VISIBLE);
        tela.mBtnConfirmar.performClick();
        espera(tela::isFinishing);
    }

    private Map<String, String> doServidor(String id) {
        // Linear search over the records the server kept. It returns null when no record carries
        // this id, and a get on that result then throws NullPointerException.
        for (Map<String, String> apontamento : servidor.apontamentos) {
            if (apontamento.get("ID_APONTAMENTO").equals(id)) return apontamento;
        }
        return null;
    }

    @Test
    public void pontoPelaHomeRegistraNoServidorEAgendaAProxima() {
        entraComo("a1b2c3", "106");
        aparelho();
        ActivityController<HomeActivity> controle = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controle.get();

        // Covers first use end to end: the consent dialog, the permission grant and the stored GEO
        // consent.
        Intent pedido = consenteEPermite(home, R.id.home_btn_ponto);
        assertTrue(new SegurancaDAO(app).concordou("106", br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO.GEO));
        MrcComplementarActivity tela = Robolectric.buildActivity(MrcComplementarActivity.class, pedido).setup().get();
        assertEquals("Registrar ponto", ((androidx.appcompat.widget.Toolbar) tela.findViewById(R.id.toolbar)).getTitle().toString());
        posicao(tela, SE[0], SE[1]);
        espera(() -> tela.mCkbLocalizacao.isChecked());
        // The address line comes from the geocoder shadow, which shows that the fix went through
        // reverse geocoding.
        assertEquals("Praça da Sé, São Paulo - SP", ((TextView) tela.findViewById(R.id.aptComp_ttv_localizacao)).getText().toString());
        assertEquals("GMT-03:00", ((TextView) tela.findViewById(R.id.aptComp_ttv_utc)).getText().toString());
        confirma(tela);
        // 101 is the result code asserted for a plain punch; occurrences return 102 (see below).
        assertEquals(101, shadowOf(tela).getResultCode());

        // The same uniqueID ties together the screen, the server record and the local row.
        Map<String, String> gravado = doServidor(tela.uniqueID);
        assertEquals("-23.5505,-46.6333", gravado.get("COORDENADAS"));
        assertEquals("S", gravado.get("ONLINE"));
        // The third argument selects the kind of mark: 0 here for a punch, 1 in the occurrence
        // test. get(0) assumes this punch is the only row stored.
        Apontamento local = new ApontamentoDAO(app).pegaDadosDB("01/01/2000", "31/12/2099", 0).get(0);
        assertEquals(tela.uniqueID, local.getIdApontamento());
        assertEquals(gravado.get("NSR"), local.getNsr());
        // The local row keeps the NSR the server assigned and the HTTP status of the upload.
        assertEquals("200", local.getStatusCode());

        // Pausing before the result and resuming after mirrors the real lifecycle; the Home labels
        // checked next reflect the returned mark.
        controle.pause();
        shadowOf(home).receiveResult(pedido, 101, null);
        controle.resume();
        assertEquals("Praça da Sé, São Paulo - SP", ((TextView) home.findViewById(R.id.home_ttv_localizacao)).getText().toString());
        assertEquals("via aplicativo", ((TextView) home.findViewById(R.id.home_ttv_origem)).getText().toString());

        // After the result Home offers the next-mark dialog. Three hours schedules an alarm whose
        // exact trigger time is also stored as horario_ult_marcacao, the value the boot receiver
        // reads back.
        AlertDialog proxima = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) proxima.findViewById(R.id.custom_edt_horas)).setText("3");
        proxima.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarme);
        assertEquals(alarme.triggerAtTime, sp.getLong("horario_ult_marcacao", 0));
    }

    @Test
    public void semInternetGuardaAteOLimiteEASincronizacaoEnvia() {
        // Set before login and before any screen opens, so every offline mark below is made with
        // automatic time on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        entraComo("a1b2c3", "106");
        aparelho();
        consentiuLocalizacao("106");
        // The real network is saved before it is cleared, so the sync at the end can run online.
        NetworkInfo rede = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        semInternet();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        String id = null;
        // Three screens are opened from the same Home, one after another, each confirmed before
        // the next.
        for (int i = 0; i < 3; i++) {
            MrcComplementarActivity tela = abreMarcacao(home, R.id.home_btn_ponto);
            posicao(tela, SE[0], SE[1]);
            espera(() -> tela.mCkbLocalizacao.isChecked());
            // Offline the address card shows the not-found text even though the geocoder shadow
            // has an address.
            assertEquals(tela.getString(R.string.endereco_nao_encontrado1), ((TextView) tela.findViewById(R.id.aptComp_ttv_localizacao)).getText().toString());
            confirma(tela);
            assertEquals(101, shadowOf(tela).getResultCode());
            id = tela.uniqueID;
        }
        // All three marks stay pending locally, because none could be sent.
        assertEquals(3, new ApontamentoDAO(app).pegaApontamentosNaoSicronizados(app, false, true).size());

        // QTD_OFFLINE é 3: a quarta marcação sem internet é recusada.
        home.findViewById(R.id.home_btn_ponto).performClick();
        // The fourth tap must start no screen at all.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertTrue(ultimoToast().contains("limite de 3 marcações sem internet"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(rede);
        // The sync runs on the app's own Sincroniza, and espera pumps the looper until the app's
        // sincronizando flag drops.
        new Sincroniza(app, null, "a1b2c3", "106", false).sincronizaGeral(new Object());
        espera(() -> !app.sincronizando);
        // Only the last id is checked on the server, where ONLINE is "N" for a mark sent later;
        // the pending count of 0 covers the other two.
        assertEquals("N", doServidor(id).get("ONLINE"));
        assertEquals(0, new ApontamentoDAO(app).pegaApontamentosNaoSicronizados(app, false, true).size());
    }

    @Test
    public void ocorrenciaNoPrimeiroUsoComObservacaoVolta102() {
        entraComo("a1b2c3", "106");
        aparelho();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // O tipo do botão tocado segue até a tela depois do consentimento e da permissão.
        Intent pedido = consenteEPermite(home, R.id.home_btn_ocorrencia);
        // Tipo 1 travels in the intent that Home builds after consent and permission.
        assertEquals(1, pedido.getIntExtra("tipo", -1));
        MrcComplementarActivity tela = Robolectric.buildActivity(MrcComplementarActivity.class, pedido).setup().get();

        assertEquals("Registrar Ocorrência", ((androidx.appcompat.widget.Toolbar) tela.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.aptComp_csl_ocorrencia).getVisibility());
        // An occurrence shows the occurrence card and hides the classification one.
        assertEquals(View.GONE, tela.findViewById(R.id.aptComp_csl_classificacao).getVisibility());
        // Position 1 maps to occurrence code "1", whose description the local row shows as
        // "Consulta médica".
        tela.mSpinnerOcorrencia.setSelection(1);
        espera(() -> tela.mCkbOcorrencia.isChecked());
        tela.mEdtObsOcorrencia.setText("Retorno às 10h");
        posicao(tela, SE[0], SE[1]);
        confirma(tela);
        // 102 is the result code asserted for an occurrence, against 101 for a punch.
        assertEquals(102, shadowOf(tela).getResultCode());

        Map<String, String> gravado = doServidor(tela.uniqueID);
        assertEquals("1", gravado.get("COD_OCORRENCIA"));
        assertEquals("Retorno às 10h", gravado.get("OBS_OCORRENCIA"));
        // Type 1 reads the occurrence rows, as the tipo extra did.
        Apontamento local = new ApontamentoDAO(app).pegaDadosDB("01/01/2000", "31/12/2099", 1).get(0);
        assertEquals("Consulta médica", local.getDscOcorrencia());
    }

    @Test
    public void cercaEletronicaRecusaForaDosCirculosEAceitaDentro() {
        // Account 105 has fences; this fix lies outside all of them.
        MrcComplementarActivity fora = abrePonto("a1b2c3", "105");
        posicao(fora, -22.9068, -43.1729);
        espera(() -> ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog aviso = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) aviso.findViewById(android.R.id.message)).getText().toString().startsWith("Fora do raio de ação permitido."));
        // The location card shows the refusal text as well as the dialog.
        assertEquals(fora.getString(R.string.marcacao_nao_permitida), ((TextView) fora.findViewById(R.id.aptComp_ttv_localizacao)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler finish the screen before the assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(fora.isFinishing());

        // Dentro do segundo círculo (150 m em torno de -23.5614,-46.6559).
        MrcComplementarActivity dentro = abreMarcacao(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.home_btn_ponto);
        // Worked distance from the centre: 0.0006° of latitude is about 67 m and 0.0009° of
        // longitude at this latitude is about 92 m, giving roughly 114 m, which is inside 150 m.
        posicao(dentro, -23.5620, -46.6550);
        espera(() -> dentro.mCkbLocalizacao.isChecked());
        assertEquals(View.VISIBLE, dentro.mBtnConfirmar.getVisibility());
    }

    @Test
    public void senhaErradaNoCartaoDeixaOConfirmarEscondido() {
        // Account 201 requires a password, so the password card is visible.
        MrcComplementarActivity tela = abrePonto("ff01", "201");
        assertEquals(View.VISIBLE, tela.findViewById(R.id.aptComp_csl_senha).getVisibility());
        tela.mEdtSenha.setText("Hugo+2023");
        posicao(tela, SE[0], SE[1]);
        espera(() -> tela.mCkbLocalizacao.isChecked());
        // A wrong password leaves its card unchecked, and confirm stays hidden even though the
        // location card is checked.
        assertFalse(tela.mCkbSenha.isChecked());
        assertEquals(View.GONE, tela.mBtnConfirmar.getVisibility());

        tela.mEdtSenha.setText("Hugo+2024");
        // Checked immediately after setText with no wait, so the password is validated as the text
        // changes.
        assertTrue(tela.mCkbSenha.isChecked());
        assertEquals(View.VISIBLE, tela.mBtnConfirmar.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fotoPelaCameraSobeComAMarcacao() throws Exception {
        MrcComplementarActivity tela = abrePonto("a1b2c3", "107");
        // A fake camera activity is registered so that an ACTION_IMAGE_CAPTURE intent resolves;
        // without it the app would find no camera to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // Classification position 1 is later sent to the server as CLASSIFICACAO "1".
        tela.mSpinnerClassificacao.setSelection(1);
        espera(() -> tela.mCkbClassificacao.isChecked());
        tela.findViewById(R.id.aptComp_fab).performClick();
        tocaNoDialogo(DialogInterface.BUTTON_POSITIVE);
        // After the dialog, the camera grant is delivered by hand with request code 20.
        tela.onRequestPermissionsResult(20, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent foto = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
        Uri destino = foto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is a content URI from the app's FileProvider and not a raw file path.
        assertEquals("br.com.cyrivel.ipontomobile.fileprovider", destino.getAuthority());
        File arquivo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), tela.uniqueID + ".jpg");
        // The camera result carries no data, so the test writes the stub JPEG itself to the
        // uniqueID.jpg path before reporting RESULT_OK.
        Files.copy(Paths.get("stubs/server/foto.jpg"), arquivo.toPath());
        shadowOf(tela).receiveResult(foto, Activity.RESULT_OK, null);
        assertTrue(tela.mCkbFoto.isChecked());

        posicao(tela, SE[0], SE[1]);
        confirma(tela);
        assertEquals("1", doServidor(tela.uniqueID).get("CLASSIFICACAO"));
        // The server must hold the same number of bytes that were written, under the name
        // uniqueID.jpg.
        assertEquals(arquivo.length(), servidor.fotos.get(tela.uniqueID + ".jpg").length);
    }

    @Test
    public void ajudaDoMenuAbreOTextoDeAjuda() {
        MrcComplementarActivity tela = abrePonto("a1b2c3", "106");
        // The help menu item opens a dialog whose text explains the cards.
        shadowOf(tela).clickMenuItem(R.id.menu_mrcCom_ajuda);
        TextView ajuda = ShadowDialog.getLatestDialog().findViewById(R.id.AptComp_ttv_ajuda);
        assertTrue(ajuda.getText().toString().startsWith("Cada cartão mostra um requisito da marcação"));
    }

    @Test
    public void limiteDiarioControladoRecusaNaHome() {
        // The server enables the daily limit at one mark; entraComo inside abrePonto syncs these
        // values to the device.
        servidor.pedestre("a1b2c3", "106").put("CONTROLA_QTD_ONLINE", "S");
        servidor.pedestre("a1b2c3", "106").put("QTD_ONLINE", "1");
        MrcComplementarActivity primeira = abrePonto("a1b2c3", "106");
        posicao(primeira, SE[0], SE[1]);
        confirma(primeira);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With one mark already made, a second tap starts nothing and shows the limit toast.
        home.findViewById(R.id.home_btn_ponto).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertTrue(ultimoToast().contains("limite de 1 marcações diárias"));
        // Também quando o toque passa antes pelo consentimento e pela permissão da localização.
        Seguranca semConsentimento = new Seguranca();
        semConsentimento.setCodigo_pedestre("106");
        new SegurancaDAO(app).insere(semConsentimento, br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO.GEO);
        ShadowToast.reset();
        home.findViewById(R.id.home_btn_ponto).performClick();
        tocaNoDialogo(DialogInterface.BUTTON_POSITIVE);
        home.onRequestPermissionsResult(30, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Robolectric records a permission request as a started activity; that request must be the
        // only one, with no marking screen after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertTrue(ultimoToast().contains("limite de 1 marcações diárias"));
        // O limite diário vale com ou sem internet; o das pendentes sem internet é QTD_OFFLINE.
        assertEquals(1, home.pegaQtdPermitida(app, true, true));
        assertEquals(1, home.pegaQtdPermitida(app, false, true));
        assertEquals(3, home.pegaQtdPermitida(app, false, false));
        servidor.pedestre("a1b2c3", "106").put("CONTROLA_QTD_ONLINE", "N");
        // Re-syncing pulls the turned-off flag, and the daily limit becomes Integer.MAX_VALUE.
        entraComo("a1b2c3", "106");
        assertEquals(Integer.MAX_VALUE, home.pegaQtdPermitida(app, true, true));
        // The check is strict: 2 pending under a limit of 3 passes, while 3 does not.
        assertTrue(home.quantidadeDeMarcacoesOfflineEstaOK(2, app, 3));
        assertFalse(home.quantidadeDeMarcacoesOfflineEstaOK(3, app, 3));
    }

    @Test
    public void siglaDoEstadoParaAHoraDoServidor() {
        MyManagerFuseTimer fuso = new MyManagerFuseTimer();
        // Accepts the plain state name or its English "State of" form. Pará and Paraná map to
        // different codes, and unknown or null names give "".
        assertEquals("SP", fuso.pegaSiglaEstado("São Paulo"));
        assertEquals("SP", fuso.pegaSiglaEstado("State of São Paulo"));
        assertEquals("AM", fuso.pegaSiglaEstado("Amazonas"));
        assertEquals("DF", fuso.pegaSiglaEstado("Distrito Federal"));
        assertEquals("PA", fuso.pegaSiglaEstado("Pará"));
        assertEquals("PR", fuso.pegaSiglaEstado("Paraná"));
        assertEquals("", fuso.pegaSiglaEstado("California"));
        assertEquals("", fuso.pegaSiglaEstado(null));
    }
}
