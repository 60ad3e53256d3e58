/*
 * Downloads the occurrence list for the access key, replaces the local OCORRENCIA table with it,
 * and then starts the classification step. onPreExecute retitles the progress dialog of the screen
 * that started the sync. doInBackground builds a GET request, enqueues it on the client shared
 * through Sincroniza, and blocks on the monitor passed as the second parameter. The OkHttp
 * callback stores the rows and wakes that thread. It also wakes it on an HTTP error, an exception
 * or a network failure, and on those paths it sets falhou. Once the wait returns,
 * sincronizaClassificacao is called with the first parameter, which this task never touches.
 */
package br.com.cyrivel.ipontomobile.syncronize;

import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.OcorrenciaDAO;
import br.com.cyrivel.ipontomobile.models.Ocorrencia;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class OcorrenciaTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * Shared coordinator that supplies the activity, HTTP client, URL, access key, context and
     * logger, and carries the falhou flag this task writes.
     */
    private final Sincroniza classSincroniza;

    OcorrenciaTask(Sincroniza classSincroniza) {
        this.classSincroniza = classSincroniza;
    }

    /**
     * Written on the OkHttp callback thread and read by doInBackground after the wait; it stays
     * null when onFailure runs, because only onResponse assigns it.
     */
    private Boolean tudo_ok;

    JSONObject oRespOcorrencia = null;
    JSONObject objDoArrayOcorrencia;

    /**
     * params[0], handed on unchanged to the classification step.
     */
    Object esp_lib_login;
    /**
     * params[1], the monitor shared by the waiting doInBackground thread and the callback that
     * wakes it.
     */
    Object esp_lib_classificacao;

    private LoginActivity la;
    private HomeActivity ha;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // onPreExecute runs on the UI thread; only the title of an existing dialog changes here.
        if (classSincroniza.mActivity instanceof LoginActivity) {

            la = (LoginActivity) classSincroniza.mActivity;

            if (la.loginProgressDialog != null) {

                la.runOnUiThread(() -> {

                    la.loginProgressDialog.setTitle("Sincronizando - Ocorrências");
                });
            }
        } else if (classSincroniza.mActivity instanceof HomeActivity) {

            // Automatic syncs from the home screen skip the dialog; only a manual sync retitles
            // it.
            if (classSincroniza.mManual) {

                ha = (HomeActivity) classSincroniza.mActivity;

                if (ha.homeProgressDialog != null) {

                    ha.runOnUiThread(() -> {

                        ha.homeProgressDialog.setTitle("Sincronizando - Ocorrências");
                    });
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Object... params)  {

        esp_lib_login = params[0];
        esp_lib_classificacao = params[1];

        /* ****** Monta o URL ****** */
        if (classSincroniza.client == null) {
            // The client is created once and stored on Sincroniza for later tasks. If creation
            // fails the task returns false before any request, so it neither waits nor starts the
            // next step.
            try {
                classSincroniza.client =
                        classSincroniza.createMyClient(classSincroniza.app.getTimeout(), classSincroniza.app.getTimeout());
            } catch (Exception e) {

                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > createMyClient",
                        e.getMessage(), true, classSincroniza.mContext, false);

                return false;
            }
        }

        // requireNonNull throws if URL_OCORRENCIA is not a parseable http or https URL; the
        // builder URL-encodes the key added as a query parameter.
        HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(classSincroniza.URL_OCORRENCIA)).newBuilder();
        urlBuilder.addQueryParameter("chave_acesso", classSincroniza.mChaveAcesso);

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Logs only the base URL, so the access key does not reach the log.
        Log.d(BaseActivity.TAG, "    URL > " + classSincroniza.URL_OCORRENCIA);

        Callback callback = new Callback() {

            @Override
            public void onResponse(final Call call, Response response) throws IOException {

                try {

                    // True for any 2xx status.
                    tudo_ok = (response.isSuccessful());

                    if (tudo_ok) {

                        if (response.body() == null) {

                            return;
                        }

                        String jsonStrOcorrencia = response.body().string();

                        oRespOcorrencia = new JSONObject(jsonStrOcorrencia);

                        OcorrenciaDAO ocorrenciaDAO = new OcorrenciaDAO(classSincroniza.mContext);

                        // The table is cleared before the content is checked. {"ocorrencias":"0"}
                        // therefore leaves it empty, while an array with one object such as
                        // {"id":3,"descricao":"x"} leaves one row.
                        ocorrenciaDAO.apagaTodosRegistros("OCORRENCIA", 0);

                        // getString on an array value returns its JSON text, which is never "0",
                        // so arrays always reach the cast below.
                        if (!oRespOcorrencia.getString("ocorrencias").equals("0")) {

                            JSONArray arrayOcorrencia = (JSONArray) oRespOcorrencia.get("ocorrencias");

                            for (int i = 0; i < arrayOcorrencia.length(); i++) {

                                objDoArrayOcorrencia = arrayOcorrencia.getJSONObject(i);

                                Ocorrencia ocorrenciaDB = new Ocorrencia();

                                // optInt gives 0 for a missing id and optString gives "" for a
                                // missing description.
                                ocorrenciaDB.setId(objDoArrayOcorrencia.optInt("id"));
                                ocorrenciaDB.setDescricao(objDoArrayOcorrencia.optString("descricao"));

                                ocorrenciaDAO.insere(ocorrenciaDB);
                            }
                        }

                        // The notify happens only after every row is inserted, so classification
                        // starts with the table complete.
                        synchronized (esp_lib_classificacao) {

                            esp_lib_classificacao.notifyAll();
                        }
                    } else {

                        // The unread body is closed so its connection is released.
                        response.close();

                        synchronized (esp_lib_classificacao) {

                            esp_lib_classificacao.notifyAll();
                        }

                        classSincroniza.falhou = true;
                    }

                } catch (Exception e) {

                    // Catches parse errors, a non-array "ocorrencias" (ClassCastException) and DAO
                    // failures.
                    classSincroniza.app.myPrintLog(BaseActivity.TAG, OcorrenciaTask.this.getClass().getSimpleName(), "onResponse",
                            e.getMessage(), true, classSincroniza.mContext, false);

                    synchronized (esp_lib_classificacao) {

                        esp_lib_classificacao.notifyAll();
                    }

                    classSincroniza.falhou = true;
                }
            }

            @Override
            public void onFailure(final Call call, IOException e) {

                // Runs when no HTTP response arrived at all, for example on a timeout or a refused
                // connection.
                classSincroniza.app.myPrintLog(BaseActivity.TAG, OcorrenciaTask.this.getClass().getSimpleName(), "onFailure",
                        e.getMessage(), true, classSincroniza.mContext, false);

                synchronized (esp_lib_classificacao) {

                    esp_lib_classificacao.notify();
                }

                classSincroniza.falhou = true;
            }
        };

        //----------------------------------SEMÁFORO-----------------------------------
        synchronized (esp_lib_classificacao) {
            // Enqueued while this thread holds the monitor: the callback can only notify once wait() has released it.
            classSincroniza.client.newCall(request).enqueue(callback);

            try {

                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > Esperando o response da OCORRENCIA",
                        null, true, classSincroniza.mContext, false);

                // wait() releases the monitor, which lets the callback enter its synchronized
                // block, and returns once notified.
                esp_lib_classificacao.wait();

                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > Liberei para CLASSIFICACAO ",
                        null, true, classSincroniza.mContext, false);

                // Still inside the monitor; the next step starts only after this response has been
                // handled.
                classSincroniza.sincronizaClassificacao(esp_lib_login);

            } catch (InterruptedException e) {

                // If interrupted, the classification step is not started.
                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > InterruptedException",
                        e.getMessage(), true, classSincroniza.mContext, false);
            }
        }
        //----------------------------------SEMÁFORO-----------------------------------

        return tudo_ok;
    }
}
