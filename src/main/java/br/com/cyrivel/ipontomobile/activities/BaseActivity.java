/*
 * Shared helpers for the screens. They convert dates between the server form "yyyy-MM-dd" and the
 * display form "dd/MM/yyyy", show toasts and the keyboard, end the session, upload photos over
 * OkHttp, check marking limits read from the stored pedestrian, record privacy consents through
 * SegurancaDAO along with the matching runtime permission requests, and control the face tracker.
 * State lives outside the object: SharedPreferences "sharedPreferences_ipontomobile", the local
 * DAOs (each opened and closed within one call) and the MyApplication singleton held in app. The
 * limit checks run in order: pegaQtdPermitida supplies the limit, then the daily check runs, and
 * only when offline the unsent-marking check follows, as validaQtdMarcacoes does.
 */
package br.com.cyrivel.ipontomobile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import br.com.cyrivel.ipontomobile.DownloadImagens;
import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;
import br.com.cyrivel.ipontomobile.helper.Facial.ProcessImageAndDrawResults;
import br.com.cyrivel.ipontomobile.models.Pedestre;
import br.com.cyrivel.ipontomobile.models.Seguranca;

import com.luxand.FSDK;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import livroandroid.lib.utils.AndroidUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Base das telas e dos helpers. Os helpers a criam com "new", sem anexá-la, por isso tudo o que eles
 * chamam usa o Context ou a Activity recebidos.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Log tag passed to myPrintLog below; it is public and not final, so changing it anywhere
     * affects every caller.
     */
    public static String TAG = "minha";

    /**
     * Read when the object is built; Application.onCreate runs before any activity exists, so the
     * instance is already set for screens and for helpers built with new.
     */
    public MyApplication app = MyApplication.getInstance();

    //region Datas e textos

    /**
     * "dd/MM/yyyy HH:mm" da última sincronização: true quando ausente, inválida ou de mais de um dia atrás.
     */
    public boolean maisDeUmDia(String dataHora) {
        try {
            // Null, empty or badly formed text throws here and falls to the catch, which counts it
            // as more than a day.
            LocalDateTime ultima = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm").parseLocalDateTime(dataHora);
            // Stale only a full 24 hours after the last sync: a sync at 10:00 turns stale after
            // 10:00 the next day, not at midnight.
            return new LocalDateTime().isAfter(ultima.plusDays(1));
        } catch (Exception e) {
            return true;
        }
    }

    public void atualizaHora(TextView textView) {
        // Uses the device's default locale and time zone through formataData.
        textView.setText(formataData(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * "yyyy-MM-dd HH:mm[:ss]" para "dd/MM/yyyy HH:mm".
     */
    public String ajustaData3(String dataHora) {
        try {
            // The date part goes to ajustaData with semValor false and the time part to
            // ajustaHora; text without a space, or a time without a colon, throws here and the
            // input comes back unchanged.
            String[] partes = dataHora.split(" ");
            return ajustaData(partes[0], false) + " " + ajustaHora(partes[1]);
        } catch (Exception e) {
            return dataHora;
        }
    }

    /**
     * "yyyy-MM-dd" para "dd/MM/yyyy". Com semValor, uma data ausente ou inválida vira "---".
     */
    public String ajustaData(String data, boolean semValor) {
        try {
            // Only the first three pieces are read; fewer pieces, or null, reach the catch.
            String[] partes = data.split("-");
            return partes[2] + "/" + partes[1] + "/" + partes[0];
        } catch (Exception e) {
            return semValor ? "---" : "";
        }
    }

    /**
     * "HH:mm:ss" para "HH:mm".
     */
    public String ajustaHora(String hora) {
        // No catch here: a value without a colon throws to the caller. Seconds are optional, since
        // only two pieces are read.
        String[] partes = hora.split(":");
        return partes[0] + ":" + partes[1];
    }

    /**
     * "dd/MM/yyyy" para "yyyy-MM-dd".
     */
    public String ajustaDataToMysql(String data) {
        // Inverse of ajustaData; fewer than two slashes throws to the caller.
        String[] partes = data.split("/");
        return partes[2] + "-" + partes[1] + "-" + partes[0];
    }

    public String formataData(long milissegundos, String padrao) {
        // A new SimpleDateFormat on each call keeps callers from sharing one, which matters
        // because that class is not thread-safe.
        return new SimpleDateFormat(padrao, Locale.getDefault()).format(new Date(milissegundos));
    }

    /**
     * "lat,lng" em duas linhas: Lat.: <lat> / Lng.: <lng>.
     */
    public String arrumaCoordenadas(String coordenadas) {
        if (coordenadas == null || coordenadas.isEmpty()) {
            return "---";
        }
        // The text must hold a comma, otherwise partes[1] throws; spaces around the values are
        // kept.
        String[] partes = coordenadas.split(",");
        return String.format("Lat.: %s\nLng.: %s", partes[0], partes[1]);
    }

    /**
     * Nome do mês (1 a 12) no idioma do aparelho.
     */
    public String retornaMesExtenso(int mes) {
        // mes counts from 1: 1 gives index 0, the first month; 0 throws, and 13 gives the empty
        // thirteenth entry that DateFormatSymbols returns.
        return new DateFormatSymbols(Locale.getDefault()).getMonths()[mes - 1];
    }

    /**
     * A data coletada para o apontamento ("yyyy-MM-dd") é válida?
     */
    public boolean validaDados(String dataPonto) {
        try {
            // Joda rejects impossible days, so the 30th of February returns false, as do null and
            // other patterns.
            DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(dataPonto);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isEmailValid(String email) {
        // Only the format is checked; null throws.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    //endregion

    //region Mensagens, teclado e imagens

    public void exibeToast(String msg, Context context) {
        // A null context falls back to this object, which only shows a toast when it is a running
        // activity, so helpers built with new must pass one.
        Toast.makeText(context != null ? context : this, msg, Toast.LENGTH_LONG).show();
    }

    public void showHideKeyboard(Activity activity, View view, boolean exibir) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service or a view, it returns silently.
        if (imm == null || view == null) return;
        if (exibir) {
            // Focus comes first because the soft keyboard is shown for the focused view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sem localFoto, a foto do pedestre (pref "FotoPedestre"); senão, o arquivo localFoto/nomeFoto.
     */
    public void carregaFoto(ImageView imageView, SharedPreferences sp, String uniqueID, String localFoto, String nomeFoto) {
        String caminho = localFoto == null ? sp.getString("FotoPedestre", null) : localFoto + "/" + nomeFoto;
        // A missing path or file leaves the current image as it is instead of clearing it.
        if (caminho != null && new File(caminho).exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(caminho));
        }
    }

    public void colocaAnimacao(ImageView imageView) {
        imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade_in));
    }
    //endregion

    //region Sessão

    public void chamaActivityLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Encerra a sessão: limpa as preferências e as fotos baixadas. Com abrirLogin, leva ao login e fecha a tela.
     */
    public void executaProcessoDeLogoff(Context context, Activity activity, SharedPreferences sp, boolean abrirLogin) {
        // Logged before limpaEditor removes CodPedestre, so the message still carries the code.
        app.myPrintLog(TAG, "BaseActivity", "executaProcessoDeLogoff", sp.getString("CodPedestre", ""), true, context, true);
        limpaEditor(sp);
        DownloadImagens.apagaFotos(context, String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
        // Without an activity the session is still cleared; only the navigation is skipped.
        if (abrirLogin && activity != null) {
            chamaActivityLogin(activity);
            activity.finish();
        }
    }

    /**
     * Remove os dados da sessão e marca o próximo acesso como primeiro; chave e e-mail ficam para o login.
     */
    public void limpaEditor(SharedPreferences sp) {
        // commit writes synchronously, so the keys are gone before the login screen opens;
        // ip_address is not removed, so getIP keeps the typed server.
        sp.edit()
                .remove("CodPedestre")
                .remove("NomePedestre")
                .remove("FotoPedestre")
                .remove("nova_senha")
                .remove("sync")
                .remove("data_hora")
                .putBoolean("primeiroAcesso", true)
                .commit();
    }
    //endregion

    //region Servidor

    public OkHttpClient createMyClient(int connectTimeout, int readTimeout) throws Exception {
        // Both timeouts are in milliseconds, the unit getTimeout returns.
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Envia a foto do apontamento (dir/fileName) para url; devolve o código HTTP e lança a falha.
     */
    public String sobeFotoApontamento(SharedPreferences sp, String dir, String fileName, String url) throws Exception {
        // Multipart form holding the access key from preferences and the file, sent as image/jpeg
        // in the field foto under the given file name.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("CHAVE_ACESSO", sp.getString("ChaveAcesso", ""))
                .addFormDataPart("foto", fileName, RequestBody.create(MediaType.parse("image/jpeg"), new File(dir, fileName)))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // try-with-resources closes the response whether the call returns or throws.
        try (Response response = createMyClient(app.getTimeout(), app.getTimeout()).newCall(request).execute()) {
            // Any status outside 2xx becomes an IOException with the code, so only success codes
            // are ever returned.
            if (!response.isSuccessful()) {
                throw new IOException("Falha ao enviar a foto [" + response.code() + "]");
            }
            return String.valueOf(response.code());
        }
    }
    //endregion

    //region Quantidade de marcações

    /**
     * Limite diário: QTD_ONLINE quando CONTROLA_QTD_ONLINE é "S" (sem limite se não), com ou sem internet.
     * Limite das marcações sem internet ainda não enviadas: QTD_OFFLINE.
     */
    public int pegaQtdPermitida(Context context, boolean online, boolean diario) {
        try (PedestreDAO pedestreDAO = new PedestreDAO(context)) {
            Pedestre pedestre = pedestreDAO.pegaDadosDB("BaseActivity > pegaQtdPermitida");
            // No pedestrian, or any exception below such as a non-numeric QTD_ONLINE, gives 0;
            // since no count is below 0, the checks then refuse the marking.
            if (pedestre == null) return 0;
            if (!diario) return pedestre.getQtdOffline();
            // Without daily control the limit is Integer.MAX_VALUE, so the daily check always
            // passes.
            if (!"S".equals(pedestre.getControla_qtd_online())) return Integer.MAX_VALUE;
            return Integer.parseInt(pedestre.getQtd_online());
        } catch (Exception e) {
            app.myPrintLog(TAG, "BaseActivity", "pegaQtdPermitida", e.getMessage(), true, context, false);
            return 0;
        }
    }

    public boolean quantidadeMarcacoesDiariasEstaOk(Context context, int permitido) {
        try (ApontamentoDAO apontamentoDAO = new ApontamentoDAO(context)) {
            // Strictly below: with permitido 4 and 3 markings today the next one is allowed, but
            // at 4 the toast is shown and false returned.
            if (apontamentoDAO.qtdAptosHoje() < permitido) return true;
        }
        exibeToast("Você atingiu o limite de " + permitido + " marcações diárias!", context);
        return false;
    }

    public boolean quantidadeDeMarcacoesOfflineEstaOK(int qtd, Context context, int permitido) {
        // Same rule: a count equal to the limit already blocks.
        if (qtd < permitido) return true;
        exibeToast("Você atingiu o limite de " + permitido + " marcações sem internet!\n\nConecte-se para sincronizar as marcações pendentes.", context);
        return false;
    }

    /**
     * As mesmas verificações da Home, para a marcação aberta pela notificação.
     */
    public boolean validaQtdMarcacoes(Context context) {
        // Connectivity is read once, so both checks see the same state.
        boolean online = AndroidUtils.isNetworkAvailable(context);
        if (!quantidadeMarcacoesDiariasEstaOk(context, pegaQtdPermitida(context, online, true))) return false;
        // When online, the offline limit is skipped.
        if (online) return true;
        try (ApontamentoDAO apontamentoDAO = new ApontamentoDAO(context)) {
            int qtd = apontamentoDAO.pegaApontamentosNaoSicronizados(context, false, true).size();
            // The unsent count is compared with QTD_OFFLINE, from pegaQtdPermitida with diario
            // false.
            return quantidadeDeMarcacoesOfflineEstaOK(qtd, context, pegaQtdPermitida(context, false, false));
        }
    }
    //endregion

    //region Consentimentos

    /**
     * Pede o consentimento; ao aceitar, registra e pede a permissão correspondente (GEO: 30; FACE e FOTO: 20).
     */
    public void exibeDialogParaConsentir(View view, CONSENTIMENTO consentimento, Context context, Activity activity) {
        // Any value other than GEO or FACE gets the photo text; FACE and FOTO share the camera
        // request code 20.
        int texto = consentimento == CONSENTIMENTO.GEO ? R.string.consentir_geo : consentimento == CONSENTIMENTO.FACE ? R.string.consentir_face : R.string.consentir_foto;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consentimento_titulo)
                .setMessage(texto)
                .setNegativeButton("NÃO CONCORDO", null)
                .setPositiveButton("CONCORDO", (dialog, which) -> {
                    // The consent is stored before the permission is asked, so it stays recorded
                    // even if the permission is then denied.
                    consentiuComOsTermos(context, consentimento);
                    if (consentimento == CONSENTIMENTO.GEO) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 30);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 20);
                    }
                })
                .show();
    }

    public void consentiuComOsTermos(Context context, CONSENTIMENTO consentimento) {
        SharedPreferences sp = context.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
        Seguranca seguranca = new Seguranca();
        seguranca.setCodigo_pedestre(sp.getString("CodPedestre", ""));
        String agora = formataData(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
        // Only the field for this consent gets the current time; the other fields stay unset in
        // the record given to insere.
        if (consentimento == CONSENTIMENTO.GEO) seguranca.setGeo(agora);
        else if (consentimento == CONSENTIMENTO.FACE) seguranca.setFace(agora);
        else seguranca.setFoto(agora);
        try (SegurancaDAO segurancaDAO = new SegurancaDAO(context)) {
            segurancaDAO.insere(seguranca, null);
        }
    }

    /**
     * O switch mostra o consentimento gravado; ligá-lo registra e desligá-lo retira o consentimento.
     */
    public void gerenciaSwitchConsentimento(SwitchCompat switchCompat, CONSENTIMENTO consentimento, String codPedestre) {
        try (SegurancaDAO segurancaDAO = new SegurancaDAO(this)) {
            // The stored state is set before the listener is attached, so loading it records
            // nothing.
            switchCompat.setChecked(segurancaDAO.concordou(codPedestre, consentimento));
        }
        switchCompat.setOnCheckedChangeListener((botao, marcado) -> {
            if (marcado) {
                // Here this is the Context, so the switch needs a live activity, not a helper.
                consentiuComOsTermos(this, consentimento);
            } else {
                Seguranca seguranca = new Seguranca();
                seguranca.setCodigo_pedestre(codPedestre);
                try (SegurancaDAO segurancaDAO = new SegurancaDAO(this)) {
                    segurancaDAO.insere(seguranca, consentimento);
                }
            }
        });
    }

    /**
     * Revoga o aceite da política: apaga a data e a versão aceitas e faz o logoff, pedindo o aceite no próximo login.
     */
    public void chamaAcaoRevogarAceite(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Revogar aceite")
                .setMessage("Ao revogar o aceite da política de privacidade, você será desconectado e precisará aceitá-la de novo no próximo login.\n\nDeseja continuar?")
                .setNegativeButton("NÃO", null)
                .setPositiveButton("SIM", (dialog, which) -> {
                    SharedPreferences sp = activity.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
                    Seguranca seguranca = new Seguranca();
                    seguranca.setCodigo_pedestre(sp.getString("CodPedestre", ""));
                    try (SegurancaDAO segurancaDAO = new SegurancaDAO(activity)) {
                        // Runs before the logoff, while CodPedestre is still in preferences.
                        segurancaDAO.insere(seguranca, null);
                    }
                    executaProcessoDeLogoff(activity, activity, sp, true);
                })
                .show();
    }

    /**
     * A permissão foi negada de vez: leva o usuário às configurações do app.
     */
    public void chamaAcaoRequestNegado(Activity activity) {
        // The package Uri opens the settings screen on this app's own details page.
        new AlertDialog.Builder(activity)
                .setTitle("Permissão negada")
                .setMessage("Sem a permissão não é possível continuar.\n\nLibere-a nas configurações do aplicativo.")
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("CONFIGURAÇÕES", (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .show();
    }
    //endregion

    //region Biblioteca facial

    /**
     * Aplica os parâmetros do tracker; o modo 1 também detecta a expressão. Ambos detectam a vivacidade.
     */
    public void resetTrackerParameters(int modo) {
        // One-element array used as an output: the library writes into it the position of the
        // failing parameter.
        int[] posicaoErro = new int[1];
        // Any mode other than 1 sends only DetectLiveness.
        String parametros = "DetectLiveness=true;" + (modo == 1 ? "DetectExpression=true;" : "");
        // app.mTracker_FSDK must already hold a loaded tracker.
        int erro = FSDK.SetTrackerMultipleParameters(app.mTracker_FSDK, parametros, posicaoErro);
        if (erro != FSDK.FSDKE_OK) {
            // Failures are only logged to Logcat, not to the file, because marcante is false.
            app.myPrintLog(TAG, "BaseActivity", "resetTrackerParameters", "Falha [" + erro + "] na posição " + posicaoErro[0], true, this, false);
        }
    }

    public void resumeProcessingFrames(ProcessImageAndDrawResults draw) {
        // Both flags are cleared, undoing pauseProcessingFrames, and invalidate() then asks for a
        // redraw.
        draw.mStopped = 0;
        draw.mStopping = 0;
        draw.invalidate();
    }

    public void pauseProcessingFrames(ProcessImageAndDrawResults draw) {
        // Only mStopping is set here; mStopped is not touched.
        draw.mStopping = 1;
    }
    //endregion
}
