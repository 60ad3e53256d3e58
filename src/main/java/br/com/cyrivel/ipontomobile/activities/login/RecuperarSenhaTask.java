/*
 * Sends the password-recovery request in the background and turns the answer into a success flag.
 * onPreExecute shows the spinner. doInBackground builds a GET URL from the activity's
 * URL_RECSENHA, chave_acesso and email, queues it on OkHttp and then waits on the lock passed as
 * its only argument until the callback or LoginActivity.falha notifies it. The callback sets achou
 * when the server's "result" is not "0". onPostExecute reads that value, shows the success toast
 * when it is true and hides the spinner.
 */
package br.com.cyrivel.ipontomobile.activities.login;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

class RecuperarSenhaTask extends AsyncTask<Object, Void, Boolean> {

    OkHttpClient client = null;
    Request request = null;
    JSONObject oResponse = null;
    LoginActivity loginActivity;
    /**
     * Starts false and is set true only by the response callback, on an OkHttp thread.
     */
    Boolean achou = false;

    RecuperarSenhaTask(LoginActivity loginA) {
        loginActivity = loginA;
    }

    @Override
    protected void onPreExecute() {
        loginActivity.exibeEsconde_Progress(true);
    }

    @Override
    protected Boolean doInBackground(final Object... pars) {
        final Object obj_lib_recSenha = pars[0];

        // The monitor is held from before the request is enqueued, so the callback can only notify once
        // wait() below has released it.
        synchronized (obj_lib_recSenha) {
            // Tentativa de recuperação da senha
            try {
                if (client == null) {
                    try {
                        client = loginActivity.createMyClient(loginActivity.app.getTimeout(), loginActivity.app.getTimeout());
                    } catch (Exception e) {
                        loginActivity.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > createMyClient", e.getMessage(), true, loginActivity.getBaseContext(), false);
                        // Returns false without queuing the call and without calling falha, so no
                        // retry is offered. onPostExecute still hides the spinner.
                        return achou;
                    }
                }

                // An address that HttpUrl cannot parse gives null, and requireNonNull throws. The
                // outer catch turns that into falha and an early return.
                HttpUrl.Builder builderVar = Objects.requireNonNull(HttpUrl.parse(loginActivity.URL_RECSENHA)).newBuilder();

                // The builder encodes the values as query parameters instead of joining them into
                // the string by hand.
                builderVar.addQueryParameter("chave_acesso", loginActivity.chave_acesso);
                builderVar.addQueryParameter("email", loginActivity.email);

                String url = builderVar.build().toString();
                request = new Request.Builder().url(url).build();

                Log.d(BaseActivity.TAG, "    URL > " + url);

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull final Response response) {
                        try {
                            // OkHttp callbacks run on one of its worker threads, which must return to
                            // the pool; the toast goes through the UI thread.
                            ResponseBody resp = response.body();

                            String responseBody = resp.string();
                            oResponse = new JSONObject(responseBody);

                            // A body that is not JSON or has no "result" key throws and goes to
                            // falha. "0" shows the failure toast with achou left false; any other
                            // value sets achou.
                            String resultado = oResponse.getString("result");

                            if (resultado.equals("0")) {
                                loginActivity.runOnUiThread(() -> Toast.makeText(loginActivity,
                                        "Não foi possível enviar o e-mail!\n\nPor favor, confira os dados e tente novamente.", Toast.LENGTH_LONG).show());
                            } else {
                                achou = true;
                            }
                            // achou is written before this notify, and the waiting thread resumes
                            // only after this block releases the lock, so it sees the new value.
                            synchronized (obj_lib_recSenha) {
                                obj_lib_recSenha.notify();
                            }
                        } catch (Exception erro) {
                            loginActivity.app.myPrintLog(BaseActivity.TAG, RecuperarSenhaTask.this.getClass().getSimpleName(), "onResponse", erro.getMessage(), true, loginActivity.getBaseContext(), false);
                            loginActivity.falha(obj_lib_recSenha);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException erro) {
                        loginActivity.app.myPrintLog(BaseActivity.TAG, RecuperarSenhaTask.this.getClass().getSimpleName(), "onFailure", erro.getMessage(), true, loginActivity.getBaseContext(), false);
                        loginActivity.falha(obj_lib_recSenha);
                    }
                });
            } catch (Exception e) {
                loginActivity.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground", e.getMessage(), true, loginActivity.getBaseContext(), false);
                loginActivity.falha(obj_lib_recSenha);
                // Nothing was enqueued, so no callback would end the wait below.
                return achou;
            }

            try {
                // Waits with no timeout; only the notify from onResponse or from falha ends it. An
                // interrupt is logged, and the current achou is returned.
                obj_lib_recSenha.wait();
            } catch (InterruptedException e) {
                loginActivity.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > InterruptedException", e.getMessage(), true, loginActivity.getBaseContext(), false);
            }
        }

        return achou;
    }

    @Override
    protected void onPostExecute(final Boolean sucesso) {
        if (sucesso) {
            loginActivity.runOnUiThread(() -> Toast.makeText(loginActivity,
                    "Senha recuperada com sucesso!\n\nUm e-mail foi enviado para o endereço digitado acima.", Toast.LENGTH_LONG).show());
        }

        // Runs after every completion path, including the early returns, so the recovery button
        // comes back.
        loginActivity.exibeEsconde_Progress(false);
    }
}
