/*
 * Downloads the classification list from the server, replaces the local CLASSIFICACAO table with
 * it, and then starts the apontamento upload step. doInBackground enqueues an asynchronous OkHttp
 * call and blocks on the lock object from params[1] until the callback notifies it. After the wait
 * returns, the upload starts from this background thread whether the download succeeded or not.
 * Failures set falhou on the shared Sincroniza instance instead of stopping the chain.
 */
package br.com.cyrivel.ipontomobile.syncronize;

import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.ClassificacaoDAO;
import br.com.cyrivel.ipontomobile.models.Classificacao;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * params[0] is the lock passed on to the upload step and params[1] is the lock waited on here.
 * Returns false when the client cannot be built, otherwise whatever tudo_ok holds after the
 * callback.
 */
class ClassificacaoTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * Written on OkHttp's callback thread and read by doInBackground after the wait returns.
     */
    Boolean tudo_ok;
    Object esp_lib_login;
    Object esp_lib_apontamento_up;
    JSONObject oRespClassificacao = null;
    JSONObject objDoArrayClassificacao;

    private LoginActivity la;
    private HomeActivity ha;

    private final Sincroniza classSincroniza;

    ClassificacaoTask(Sincroniza classSincroniza) {
        this.classSincroniza = classSincroniza;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (classSincroniza.mActivity instanceof LoginActivity) {
            la = (LoginActivity) classSincroniza.mActivity;
            if (la.loginProgressDialog != null) {
                la.runOnUiThread(() -> la.loginProgressDialog.setTitle("Sincronizando - Classificações"));
            }
        } else if (classSincroniza.mActivity instanceof HomeActivity) {
            // As in the upload task, a home screen gets its dialog retitled only for a manual
            // sync.
            if (classSincroniza.mManual) {
                ha = (HomeActivity) classSincroniza.mActivity;
                if (ha.homeProgressDialog != null) {
                    ha.runOnUiThread(() -> ha.homeProgressDialog.setTitle("Sincronizando - Classificações"));
                }
            }
        }

    }


    @Override
    protected Boolean doInBackground(Object... params) {
        esp_lib_login = params[0];
        esp_lib_apontamento_up = params[1];

        // If building the shared client fails, the task returns false before any request, so the
        // upload step never starts.
        if (classSincroniza.client == null) {
            try {
                classSincroniza.client = classSincroniza.createMyClient(classSincroniza.app.getTimeout(), classSincroniza.app.getTimeout());
            } catch (Exception e) {
                classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > createMyClient", e.getMessage(), true, classSincroniza.mContext, false);
                return false;
            }
        }

        // HttpUrl.parse returns null for a malformed URL, so this turns that case into a
        // NullPointerException right here.
        HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(classSincroniza.URL_CLASSIFICACAO)).newBuilder();
        httpBuilder.addQueryParameter("chave_acesso", classSincroniza.mChaveAcesso);
        String url = httpBuilder.build().toString();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Logs the base URL, not the built one, so the access key stays out of the log.
        Log.d(BaseActivity.TAG, "    URL > " + classSincroniza.URL_CLASSIFICACAO);

        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // A non-2xx response closes the body, wakes the waiting thread and sets
                    // falhou.
                    tudo_ok = response.isSuccessful();

                    if (tudo_ok) {
                        if (response.body() == null) {
                            return;
                        }
                        String body_respose = response.body().string();
                        oRespClassificacao = new JSONObject(body_respose);

                        ClassificacaoDAO classificacaoDAO = new ClassificacaoDAO(classSincroniza.mContext);

                        // The table is cleared before the array is parsed, so if parsing throws
                        // partway, it keeps only the rows inserted so far.
                        classificacaoDAO.apagaTodosRegistros("CLASSIFICACAO", 0);

                        // The server sends "0" instead of an array when there are no
                        // classifications; the table is then left empty.
                        if (!oRespClassificacao.getString("classificacoes").equals("0")) {
                            JSONArray arrayClassificacao = (JSONArray) oRespClassificacao.get("classificacoes");

                            for (int i = 0; i < arrayClassificacao.length(); i++) {
                                objDoArrayClassificacao = arrayClassificacao.getJSONObject(i);

                                Classificacao objClassificacao = new Classificacao();
                                // optInt and optString give 0 and "" for missing keys, so
                                // incomplete entries are still inserted.
                                objClassificacao.setId(objDoArrayClassificacao.optInt("id"));
                                objClassificacao.setDescricao(objDoArrayClassificacao.optString("descricao"));

                                classificacaoDAO.insere(objClassificacao);
                            }

                        }
                        // Wakes doInBackground, which is blocked in wait() on this same object.
                        synchronized (esp_lib_apontamento_up) {//onResponse
                            esp_lib_apontamento_up.notifyAll();
                        }

                    } else {
                        response.close();
                        synchronized (esp_lib_apontamento_up) {//onResponse
                            esp_lib_apontamento_up.notifyAll();
                        }

                        classSincroniza.falhou = true;
                    }

                } catch (Exception e) {
                    // JSON or database errors still release the waiting thread and set falhou.
                    classSincroniza.app.myPrintLog(BaseActivity.TAG, ClassificacaoTask.this.getClass().getSimpleName(), "onResponse", e.getMessage(), true, classSincroniza.mContext, false);
                    synchronized (esp_lib_apontamento_up) {//onResponse
                        esp_lib_apontamento_up.notifyAll();
                    }

                    classSincroniza.falhou = true;
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures such as timeouts also release the waiter, so the upload step
                // still runs.
                classSincroniza.app.myPrintLog(BaseActivity.TAG, ClassificacaoTask.this.getClass().getSimpleName(), "onFailure", e.getMessage(), true, classSincroniza.mContext, false);
                synchronized (esp_lib_apontamento_up) {//onFailure
                    esp_lib_apontamento_up.notify();
                }

                classSincroniza.falhou = true;
            }
        };

        synchronized (esp_lib_apontamento_up) {//doInBackground
            // Enqueued while this thread holds the monitor: the callback can only notify once wait() has released it.
            classSincroniza.client.newCall(request).enqueue(callback);
            try {
                classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > Esperando o response da CLASSIFICACAO", null, true, classSincroniza.mContext, false);
                // Waits with no timeout; the thread stays here until one of the callback paths
                // notifies.
                esp_lib_apontamento_up.wait();
                classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > Liberei para APONTAMENTO", null, true, classSincroniza.mContext, false);
                // Called whatever tudo_ok holds, so a failed classification download does not stop
                // the upload.
                classSincroniza.sincronizaApontamentos_Upload(esp_lib_login);

            } catch (InterruptedException e) {
                // An interrupt skips the upload step and returns the current tudo_ok.
                classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > InterruptedException", e.getMessage(), true, classSincroniza.mContext, false);
            }
        }

        return tudo_ok;
    }

}//asyncTask
