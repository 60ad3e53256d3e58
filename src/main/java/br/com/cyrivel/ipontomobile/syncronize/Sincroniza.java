/*
 * Drives a data sync with the server from a given context and activity. The constructor reads the
 * shared preferences, builds every endpoint URL from the server address stored there and creates
 * the HTTP client. sincronizaGeral starts a run by launching the pedestrian task, and each task
 * receives this object so it can reach the URLs, client, editor and flags. The protected
 * sincroniza methods each launch one further task with the same sync argument, and falha records a
 * failed run.
 */
package br.com.cyrivel.ipontomobile.syncronize;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;

import livroandroid.lib.utils.AndroidUtils;

import okhttp3.OkHttpClient;

public class Sincroniza extends BaseActivity {

    /**
     * Shared application instance that supplies the server address, timeout and logging; its
     * sincronizando flag is the guard read and set by sincronizaGeral.
     */
    protected final MyApplication app = MyApplication.getInstance();
    protected boolean ehPedestre = true;
    protected boolean foiDesautorizado = false;

    public final Context mContext;
    protected final Activity mActivity;
    protected final String mChaveAcesso;
    protected final String mCodPedestre;
    protected boolean mManual;
    protected boolean falhou;
    protected boolean snhAlterada;

    /**
     * The editor is taken once here, so falha writes through a single editor and commits it there.
     */
    public final SharedPreferences sp;
    protected final SharedPreferences.Editor editor;

    protected final String URL_PEDESTRE;
    protected final String URL_CLASSIFICACAO;
    protected final String URL_OCORRENCIA;

    protected final String URL_GRV_APONTAMENTO;
    protected final String URL_GRV_FOTO;
    protected final String URL_REC_APONTAMENTOS;

    protected final String versaoName;
    protected final int versaoCod;

    protected OkHttpClient client;

    public Sincroniza(Context ct, Activity act, String chaveAcesso, String codPedestre, boolean manual) {

        mContext = ct;
        mActivity = act;
        mChaveAcesso = chaveAcesso;
        mCodPedestre = codPedestre;
        mManual = manual;

        // SharedPref
        sp = mContext.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
        editor = sp.edit();

        // URLs SERVIDOR
        URL_PEDESTRE = app.getIP(sp) + "pedestre.php";
        URL_CLASSIFICACAO = app.getIP(sp) + "classificacao.php";
        URL_OCORRENCIA = app.getIP(sp) + "ocorrencia.php";

        URL_GRV_APONTAMENTO = app.getIP(sp) + "server/grava_apontamento_2200.php";
        URL_GRV_FOTO = app.getIP(sp) + "server/recebe_imagens.php";
        URL_REC_APONTAMENTOS = app.getIP(sp) + "apontamentos.php";

        // VERSAO APP
        versaoName = "2.2.00";
        versaoCod = 52;

        try {

            // The same application timeout is passed for both timeout arguments. If creation
            // throws, the error is only logged and client stays null.
            client = createMyClient(app.getTimeout(), app.getTimeout());

        } catch (Exception e) {

            app.myPrintLog(TAG, getClass().getSimpleName(), "construtor > createMyClient", e.getMessage(), true, mContext, false);

        }

    }

    public void sincronizaGeral(Object sync) {

        // Without a network the run is refused with a long toast, and neither the flag nor any
        // task is touched.
        if (!AndroidUtils.isNetworkAvailable(mContext)) {

            Toast.makeText(mContext, "Falha ao tentar sincronizar o iPonto Mobile.\n\n" + mContext.getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();

        } else {

            if (!app.sincronizando) {

                app.myPrintLog(TAG, getClass().getSimpleName(), "sincronizaGeral", "***** ***** ***** ***** ***** ***** ***** ***** ***** ***** SINCRONIZANDO", true, mContext, true);
                // Set before the task is launched, so a second call made while this run is in
                // progress takes the else branch and is only logged.
                app.sincronizando = true; // GAMBIARRA PRA NÃO DUPLICAR A SINCRONIZAÇÃO!!!

                sincronizaPedestre(sync);

            } else {

                app.myPrintLog(TAG, getClass().getSimpleName(), "sincronizaGeral :: JÁ ESTAVA SINCRONIZANDO!", null, true, mContext, false);

            }

        }

    }

    private void sincronizaPedestre(Object sync) {

        app.myPrintLog(TAG, getClass().getSimpleName(), "Comecei a sincronizar PEDESTRE", null, true, mContext, true);
        // The sync argument is passed through unchanged, followed by a fresh Object as the second
        // parameter.
        new PedestreTask(this).execute(sync, new Object());

    }

    protected void sincronizaOcorrencia(Object sync) {

        app.myPrintLog(TAG, getClass().getSimpleName(), "Comecei a sincronizar OCORRENCIA", null, true, mContext, true);
        new OcorrenciaTask(this).execute(sync, new Object());

    }

    protected void sincronizaClassificacao(Object sync) {

        app.myPrintLog(TAG, getClass().getSimpleName(), "Comecei a sincronizar CLASSIFICACAO", null, true, mContext, true);
        new ClassificacaoTask(this).execute(sync, new Object());

    }

    protected void sincronizaApontamentos_Upload(Object sync) {

        app.myPrintLog(TAG, getClass().getSimpleName(), "Comecei a sincronizar os APONTAMENTOS - UPLOAD", null, true, mContext, true);
        // Unlike the pedestrian, occurrence and classification tasks, the appointment tasks
        // receive only the sync argument.
        new ApontamentosTask_Upload(this).execute(sync);

    }

    protected void sincronizaApontamentos_Download(Object sync) {

        app.myPrintLog(TAG, getClass().getSimpleName(), "Comecei a sincronizar os APONTAMENTOS - DOWNLOAD", null, true, mContext, true);
        new ApontamentosTask_Download(this).execute(sync);

    }

    /**
     * Marks a failed run by clearing the sync preference and storing the failure time before
     * touching the dialog. The dialog is dismissed on the UI thread only when the activity is a
     * HomeActivity and the dialog is non-null and showing.
     */
    protected void falha(ProgressDialog pd, String data_hora) {

        // RESETA A FLAG DE INICIO DA SINCRONIZACAO
        editor.putBoolean("sync", false);

        // REGISTRO A DATA E A HORA DA FALHA
        editor.putString("data_hora", data_hora); // caso a sincronizacao falhe
        // commit writes synchronously, so the cleared flag and timestamp are stored by the time
        // the dialog is handled.
        editor.commit();

        if (mActivity instanceof HomeActivity) {
            mActivity.runOnUiThread(() -> {

                if (pd != null) {

                    if (pd.isShowing()) {
                        pd.dismiss();
                    }

                }

            });
        }

    }

}
