/*
 * Signs the user in and, when that succeeds, prepares face tracking and starts a full sync.
 * onPreExecute shows a blocking progress dialog. doInBackground posts the credentials with OkHttp
 * and waits on the monitor of params[0] until the response callback notifies it. The callback runs
 * on an OkHttp thread and writes tudo_ok, codigo_pedestre and objDoArray before it notifies, so
 * doInBackground can read them after the wait. If the terms still need accepting, the callback
 * shows a dialog. Accepting it runs chamaGravaAceite on its own thread, which records the
 * acceptance and then calls attemptLogin to start the whole login again.
 */
package br.com.cyrivel.ipontomobile.activities.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.TrocaSenhaActivity;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.models.Seguranca;
import br.com.cyrivel.ipontomobile.syncronize.Sincroniza;

import com.google.android.material.snackbar.Snackbar;
import com.luxand.FSDK;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an asynchronous login task used to authenticate
 * the user.
 */
class UserLoginTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * The activity that owns the progress dialog, preferences editor, URLs and credentials. The
     * task reads all of them and also replaces the dialog fields.
     */
    private final LoginActivity loginActivity;
    private JSONObject oResponse;
    /**
     * Holds the first element of the server's "result" array. It is only set on a successful
     * response.
     */
    private JSONObject objDoArray = null;
    /**
     * Set from the "codigo" field in onResponse. chamaGravaAceite reads it later, when the user
     * taps accept, so it must already be set by then.
     */
    String codigo_pedestre;
  /**
   * Written by the callback thread before it notifies obj_libera. doInBackground returns it once
   * the wait ends.
   */
  private Boolean tudo_ok;

    UserLoginTask(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    /**
     * Runs on the UI thread before doInBackground. The dialog is not cancelable, so each failure
     * path later dismisses it itself.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            this.loginActivity.loginProgressDialog = new ProgressDialog(this.loginActivity);
            this.loginActivity.loginProgressDialog.setTitle("Conferindo dados!");
            this.loginActivity.loginProgressDialog.setMessage("Por favor, aguarde...");
            this.loginActivity.loginProgressDialog.setCancelable(false);

            this.loginActivity.runOnUiThread(() -> this.loginActivity.loginProgressDialog.show());
        }
        catch (Exception e) {
            // A failure here is only logged. The request still goes ahead.
            this.loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPreExecute", e.getMessage(), true, this.loginActivity.getBaseContext(), false);
        }
    }

    /**
     * Called from the accept button's click handler, which runs on the UI thread. It therefore
     * starts a separate thread, because Android forbids network calls on the main thread. It posts
     * the acceptance, stores it locally, then restarts the login.
     */
    private void chamaGravaAceite() {
        new Thread(() -> {
            OkHttpClient client = null;

            try {
                client = loginActivity.createMyClient(loginActivity.app.getTimeout(), loginActivity.app.getTimeout());
            }
            catch (Exception e) {
                // If no client can be built, it logs and stops. The progress dialog was already
                // closed before the acceptance dialog opened, so nothing stays on screen.
                loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "chamaGravaAceite > createMyClient", e.getMessage(), true, loginActivity.getBaseContext(), false);
                return;
            }

            String dataHoraAceite = null;

            try {
                // The formatted text is split on its single space into a date part and a time part
                // such as "14:30". Only the date part is converted for MySQL, and the time is
                // appended unchanged. Any failure leaves dataHoraAceite null, which is then sent
                // as "" and stored as null.
                String dhtAux = loginActivity.formataData(new Date().getTime(), "dd/MM/yyyy HH:mm");
                String[] aux = dhtAux.split(" ");
                dataHoraAceite = loginActivity.ajustaDataToMysql(aux[0]) + " " + aux[1];
            }
            catch(Exception ee) {
            }

            FormBody formBody = new FormBody.Builder()
                .add("chave_acesso", loginActivity.chave_acesso)
                .add("codpedestre", this.codigo_pedestre)
                .add("dh_aceite", dataHoraAceite != null ? dataHoraAceite : "")
                .add("imei", "")
                .add("versao", loginActivity.versao)
                .build();

            Request request = new Request.Builder()
                .url(loginActivity.URL_GRAVA_ACEITE)
                .post(formBody)
                .build();

            Log.d("minha", "    URL > " + loginActivity.URL_GRAVA_ACEITE);

            try {
                // A synchronous call on this worker thread. The body is read once, only to log it,
                // so it cannot be read again afterwards.
                Response response = client.newCall(request).execute();
                Log.d("minha", "    " + response.body().string());

                // A non-2xx reply writes nothing locally, and the login is not retried.
                if (! response.isSuccessful()) {
                    this.loginActivity.runOnUiThread(() -> {
                        if (this.loginActivity.loginProgressDialog != null && this.loginActivity.loginProgressDialog.isShowing()) {
                            this.loginActivity.loginProgressDialog.dismiss();
                        }

                        this.loginActivity.exibeToast("[#1] Ocorreu uma falha ao validar o aceite no nosso servidor.\n\nPor favor, tente novamente e caso o problema persista procure o administrador de sua empresa.", this.loginActivity);
                    });

                    return; // Não atualizou o BD, não há o que fazer aqui...
                }

                // Writes the same kind of Seguranca record as the successful login path, with the
                // same fixed build number 52. try-with-resources closes the DAO.
                try (SegurancaDAO segurancaDAO = new SegurancaDAO(loginActivity)) {
                    Seguranca seguranca = new Seguranca();
                    seguranca.setCodigo_pedestre(this.codigo_pedestre);
                    seguranca.setData_hora_aceite(dataHoraAceite);
                    seguranca.setBuild_versao(String.valueOf(52));
                    segurancaDAO.insere(seguranca, null);
                }
                catch(Exception eee) {
                    this.loginActivity.runOnUiThread(() -> {
                        if (this.loginActivity.loginProgressDialog != null && this.loginActivity.loginProgressDialog.isShowing()) {
                            this.loginActivity.loginProgressDialog.dismiss();
                        }

                        this.loginActivity.exibeToast("Falha ao gravar aceite no banco local.\n\nPor favor, tente novamente e caso o problema persista procure o administrador de sua empresa.", this.loginActivity);
                    });

                    return; // Não atualizou o BD, não há o que fazer aqui...
                }

                // The login starts over from scratch, so the server and the local check are
                // queried again.
                this.loginActivity.runOnUiThread(this.loginActivity::attemptLogin); // Reexecuta o "PROCESSO DE LOGIN"...
            } catch (Exception ex) {
                // Network, IO or other errors end here with toast #2. The progress dialog is not
                // touched on this path.
                Log.d("minha", "[UserLoginTask] > chamaGravaAceite > T/C :: " + ex.getMessage());
                this.loginActivity.runOnUiThread(() -> this.loginActivity.exibeToast("[#2] Ocorreu uma falha ao validar o aceite no nosso servidor.\n\nPor favor, tente novamente e caso o problema persista procure o administrador de sua empresa.", this.loginActivity));
            }
        }).start();
    }

    /**
     * Any DAO error counts as "must accept again". That sends the user through the dialog once
     * more, and a new record gets written.
     */
    private boolean verificaSePrecisaAceitarPoliticaNovamente(String pCodigo_pedestre) {
        try (SegurancaDAO segurancaDAO = new SegurancaDAO(loginActivity)) {
            boolean precisa = segurancaDAO.precisaAceitarPolitica(pCodigo_pedestre);
            Log.d("minha", "verificaSePrecisaAceitarPoliticaNovamente :: pCodigo_pedestre=" + pCodigo_pedestre + " :: precisa=" + precisa);
            return precisa;
        }
        catch(Exception e) {
            loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "verificaSePrecisaAceitarPoliticaNovamente", e.getMessage(), true, loginActivity.getBaseContext(), true);
            return true; // Já vai fazer o "gravaAceite" em uma nova tentativa...
        }
    }

    /**
     * Runs on the AsyncTask thread. params[0] must be a non-null object that serves only as the
     * monitor shared with the callback. The method blocks until the callback notifies it, then
     * returns tudo_ok.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        OkHttpClient client;

        final Object obj_libera = params[0];

        try {
            client = loginActivity.createMyClient(loginActivity.app.getTimeout(), loginActivity.app.getTimeout());
        }
        catch (Exception e) {
            loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground > createMyClient", e.getMessage(), true, loginActivity.getBaseContext(), false);
            // No request is made. The dialog closes and false is returned, so onPostExecute does
            // nothing further.
            loginActivity.runOnUiThread(() -> loginActivity.loginProgressDialog.dismiss());
            return false;
        }

        FormBody formBody = new FormBody.Builder()
                .add("chave_acesso", loginActivity.chave_acesso)
                .add("login", loginActivity.email)
                .add("senha", loginActivity.password)
                .build();

        Request request = new Request.Builder()
                .url(loginActivity.URL_LOGIN)
                .post(formBody)
                .build();

        Log.d("minha", "    URL > " + loginActivity.URL_LOGIN);

        // In every shown path each callback method notifies obj_libera exactly once. A path
        // without a notify would leave doInBackground waiting forever.
        Callback callback = new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onFailure", e.getMessage(), true, loginActivity.getBaseContext(), false);

                // Set before notify so that doInBackground returns false.
                tudo_ok = false;

                loginActivity.runOnUiThread(() -> loginActivity.loginProgressDialog.dismiss());

                synchronized (obj_libera) {
                    obj_libera.notify();
                }

                Snackbar.make(loginActivity.mLayout, "Falha ao conectar com o servidor. Erro > " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // OkHttp runs this callback on its own worker thread, which must return to the
                    // pool; toasts and dialogs go through the UI thread.
                    tudo_ok = response.isSuccessful();

                    if (!tudo_ok) {
                        // A 401 gets its own permission message. Any other non-2xx status shows
                        // its code instead.
                        if (response.code() == 401) {
                            loginActivity.runOnUiThread(() -> {
                                loginActivity.loginProgressDialog.dismiss();
                                loginActivity.exibeToast("Você não tem permissão para logar neste aplicativo.\n\nPara maiores informações, consulte o departamento pessoal de sua empresa.", loginActivity);
                            });
                        } else {
                            loginActivity.runOnUiThread(() -> {
                                loginActivity.loginProgressDialog.dismiss();
                                loginActivity.exibeToast("Falha no processo! [" + response.code() + "]", loginActivity);
                            });
                        }

                        // 'tudo_ok' já está sendo colocado para "false"...
                    } else {
                        String oResponseStr = response.body().string();

                        oResponse = new JSONObject(oResponseStr);

                        // The string "0" in "result" means the user was rejected. Any other value
                        // is treated as a JSON array of user records, and a non-array makes the
                        // cast below throw into the catch.
                        if (oResponse.getString("result").equals("0")) {
                            tudo_ok = false; // Usuário ou senha incorretos...
                            loginActivity.runOnUiThread(() -> {
                                loginActivity.loginProgressDialog.dismiss();
                                loginActivity.exibeToast("Dados incorretos, ou\ninexistentes, ou \nvocê foi desligado desta empresa!\n\nPara maiores informações, consulte o departamento pessoal de sua empresa.", loginActivity);
                            });
                        } else {
                            JSONArray array = (JSONArray) oResponse.get("result");
                            // Only the first record is used. An empty array throws here and lands
                            // in the catch.
                            objDoArray = array.getJSONObject(0);
                            codigo_pedestre = objDoArray.optString("codigo");

                            // A JSON null comes back from optString as the text "null". The local
                            // check only runs when the server does have an acceptance date,
                            // because || stops after the first true test.
                            if (objDoArray.optString("datahora_aceite").equals("null") || verificaSePrecisaAceitarPoliticaNovamente(codigo_pedestre)) { // "aceite == null"...
                                // false stops onPostExecute from syncing. The login continues only
                                // if the user accepts in the dialog, since chamaGravaAceite then
                                // calls attemptLogin.
                                tudo_ok = false;

                                loginActivity.runOnUiThread(() -> {
                                    loginActivity.loginProgressDialog.dismiss();

                                    View dialogView = LayoutInflater.from(loginActivity).inflate(R.layout.dialog_concorda_login, null);

                                    TextView atv_dialog = dialogView.findViewById(R.id.login_ttv_textoAceite);
                                    atv_dialog.setText(Html.fromHtml(loginActivity.getResources().getString(R.string.termos_aceite)));

                                    TextView atv_politica = dialogView.findViewById(R.id.login_ttv_politica_privacidade);
                                    atv_politica.setText(Html.fromHtml(loginActivity.getResources().getString(R.string.texto_login_politica_privacidade)));

                                    Button bt_cancelar = dialogView.findViewById(R.id.login_bt_cancelar);
                                    bt_cancelar.setOnClickListener(view -> {
                                        if (loginActivity.alertDialogLogin != null && loginActivity.alertDialogLogin.isShowing()) {
                                            loginActivity.alertDialogLogin.dismiss();
                                        }
                                    });

                                    final Button bt_aceitar = dialogView.findViewById(R.id.login_bt_aceite);
                                    bt_aceitar.setOnClickListener(view -> {
                                        if (loginActivity.alertDialogLogin != null && loginActivity.alertDialogLogin.isShowing()) {
                                            loginActivity.alertDialogLogin.dismiss();
                                        }

                                        // Chama WS para gravar o aceite...
                                        chamaGravaAceite();
                                    });

                                    CheckBox ck_login = dialogView.findViewById(R.id.login_ck_aceite);
                                    // The accept button becomes visible while the box is ticked
                                    // and is hidden again when it is unticked.
                                    ck_login.setOnCheckedChangeListener((compoundButton, b) -> {
                                        int visibilidade = b ? View.VISIBLE : View.INVISIBLE;
                                        try {
                                            bt_aceitar.setVisibility(visibilidade);
                                        }
                                        catch(Exception e) {
                                            bt_aceitar.setVisibility(View.INVISIBLE);
                                        }
                                    });

                                    // Not cancelable, so only the two buttons close it. Cancel
                                    // just closes the dialog and leaves the user on the login
                                    // screen.
                                    loginActivity.alertDialogLogin = new AlertDialog.Builder(loginActivity).
                                            setCancelable(false).
                                            setView(dialogView).
                                            show();
                                });

                                // This notifies as soon as the dialog is posted, not when the user
                                // answers. doInBackground therefore returns false while the dialog
                                // is still open.
                                synchronized (obj_libera) {
                                    obj_libera.notify();
                                }

                                return;
                            }

                            // On a normal login, the server's acceptance time is stored locally. A
                            // failure here is only logged, and the login continues.
                            try (SegurancaDAO segurancaDAO = new SegurancaDAO(loginActivity)) {
                                Seguranca seguranca = new Seguranca();
                                seguranca.setCodigo_pedestre(codigo_pedestre);
                                seguranca.setData_hora_aceite(objDoArray.optString("datahora_aceite"));
                                seguranca.setBuild_versao(String.valueOf(52));
                                segurancaDAO.insere(seguranca, null);
                            }
                            catch(Exception eee) {
                                loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onResponse > SegurancaDAO", eee.getMessage(), true, loginActivity.getBaseContext(), false);
                            }

                            if (! loginActivity.senhaHelper.validaSenha(objDoArray.optString("senha"))) {
                                // Example with prefs holding neither key: usuarioEscolheuDepois is
                                // true, so the change screen opens. With "ignorou_agora"=true or
                                // <codigo>=true, the matching flag is true and the screen is
                                // skipped. With those keys present but false, all three flags are
                                // false and the screen opens.
                                boolean usuarioEscolheuDepois = ! loginActivity.sp.contains("ignorou_agora") && ! loginActivity.sp.contains(codigo_pedestre); // Usuário não preencheu nenhuma vez
                                boolean usuarioIgnorouAgora = loginActivity.sp.contains("ignorou_agora") && loginActivity.sp.getBoolean("ignorou_agora", true); // Usuário não quer alterar a senha e prefere ficar nessa janela durante este período de login, mas não em login futuros...
                                boolean usuarioPular = loginActivity.sp.contains(codigo_pedestre) && loginActivity.sp.getBoolean(codigo_pedestre, true); // Usuário já inseriu uma nova senha, mas não concorda, prefere ir "no braço"...

                                if (usuarioEscolheuDepois || (! usuarioIgnorouAgora && ! usuarioPular)) {
                                    // The user is sent to change the password, not logged in. The
                                    // result is handled by the activity's launcher.
                                    tudo_ok = false;

                                    loginActivity.runOnUiThread(() -> {
                                        loginActivity.loginProgressDialog.dismiss();

                                        Intent intent = new Intent(loginActivity, TrocaSenhaActivity.class);
                                        intent.putExtra("chave", loginActivity.chave_acesso);
                                        intent.putExtra("codigo", codigo_pedestre);
                                        intent.putExtra("vemDoPerfil", false);

                                        loginActivity.trocaSenhaResultLaucher.launch(intent);
                                    });

                                    synchronized (obj_libera) {
                                        obj_libera.notify();
                                    }

                                    return;
                                }
                            }

                            if (loginActivity.sp.contains("nova_senha")) // Se já definiu uma nova senha, não tem porque manter algo em "nova_senha"...
                                loginActivity.editor.remove("nova_senha");

                            // The committed values include ChaveAcesso and CodPedestre, which
                            // onPostExecute reads back from sp to build Sincroniza. commit writes
                            // synchronously before the notify below, so they are in place when
                            // doInBackground returns.
                            loginActivity.editor.putBoolean("primeiroAcesso", false);
                            loginActivity.editor.putString("ChaveAcesso", loginActivity.chave_acesso);
                            loginActivity.editor.putString("CodPedestre", codigo_pedestre);
                            loginActivity.editor.putString("NomePedestre", objDoArray.optString("nome"));
                            loginActivity.editor.putString("EmailPedestre", objDoArray.optString("email"));
                            // Clearing "ignorou_agora" makes the password prompt come back on the
                            // next login.
                            loginActivity.editor.remove("ignorou_agora"); // Limpa a variável para caso não tenha trocado a senha nesta tela, ele insira nos próximos logins...
                            loginActivity.editor.commit();
                        }
                    }

                    // This is the notify for the non-2xx, rejected ("0") and successful paths.
                    synchronized (obj_libera) {
                        obj_libera.notify();
                    }
                } catch (Exception e) {
                    loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onResponse", e.getMessage(), true, loginActivity.getBaseContext(), false);

                    tudo_ok = false;

                    synchronized (obj_libera) {
                        obj_libera.notify();
                    }

                    loginActivity.runOnUiThread(() -> {
                        loginActivity.loginProgressDialog.dismiss();
                        loginActivity.exibeToast("Não foi possível logar!\n\nPor favor, confira os dados e tente novamente.", loginActivity);
                    });
                }
            }
        };

        // The monitor is held while enqueuing. wait() releases it, so the callback's synchronized
        // block cannot notify before this thread is waiting.
        synchronized (obj_libera) {
            // Enqueued while this thread holds the monitor: the callback can only notify once wait() has released it.
            client.newCall(request).enqueue(callback);

            try {
                loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground > Esperando o response do Login", null, true, loginActivity.getBaseContext(), false);
                obj_libera.wait();
            } catch (InterruptedException e) {
                // If interrupted, it only logs and returns whatever tudo_ok holds at that moment.
                loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "doInBackground > InterruptedException", e.getMessage(), true, loginActivity.getBaseContext(), false);
            }

        }

        return tudo_ok;
    } // doInBackground

    /**
     * Runs on the UI thread with doInBackground's result. On false nothing more happens here,
     * because the callback already handled the UI for that case.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        this.loginActivity.mAuthTask = null;
        loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPostExecute > Terminei no Login. Res.: " + success, null, true, this.loginActivity.getBaseContext(), false);

        // A fresh monitor that is handed only to sincronizaGeral.
        final Object obj_libera   = new Object();

        if (success) {
            if (this.loginActivity.app.ativouBiblioteca_FSDK) {
                // Creating and loading a FSDK face tracker
                loginActivity.app.mTracker_FSDK = new FSDK.HTracker();

                // Tries once, sleeps one second on the UI thread, then retries. A second failure
                // clears carregouTracker_FSDK, and sync is skipped.
                int fsdkErr = FSDK.CreateTracker(loginActivity.app.mTracker_FSDK);

                if (fsdkErr != FSDK.FSDKE_OK) {
                    loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPostExecute", "#1 Falha ao criar Tracker [" + fsdkErr + "]", true, this.loginActivity.getBaseContext(), false);

                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                    }

                    fsdkErr = FSDK.CreateTracker(loginActivity.app.mTracker_FSDK); // Tenta criar de novo...

                    if (fsdkErr != FSDK.FSDKE_OK) {
                        loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPostExecute", "#2 Falha ao criar Tracker [" + fsdkErr + "]", true, this.loginActivity.getBaseContext(), false);
                        // After the second failure the flag is cleared, the progress is closed
                        // and the method returns before the sync. The snackbar action starts the
                        // whole login again.
                        loginActivity.app.carregouTracker_FSDK = false;
                        this.loginActivity.loginProgressDialog.dismiss();

                        Snackbar mySnackbar = Snackbar.make(this.loginActivity.mLayout, "Falha [" + fsdkErr + "] ao criar banco (.dat) da biblioteca facial! Deseja tentar novamente?", Snackbar.LENGTH_LONG);
                        // "SIM" calls attemptLogin, which runs the whole flow again, including the
                        // server request.
                        mySnackbar.setAction("SIM", view -> this.loginActivity.attemptLogin());
                        mySnackbar.show();

                        return;
                    }
                }


                // Reached after either the first or the second attempt succeeds.
                // resetTrackerParameters(0) then configures the new tracker.
                loginActivity.app.carregouTracker_FSDK = true;
                loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onPostExecute :: Criou 'mTracker_FSDK'", null, true, this.loginActivity.getBaseContext(), true);
                this.loginActivity.resetTrackerParameters(0);
            }

            // Uses the values just committed by onResponse, with "" as the fallback if a key is
            // missing. The progress dialog is left open for the sync.
            Sincroniza sh = new Sincroniza(this.loginActivity, this.loginActivity, this.loginActivity.sp.getString("ChaveAcesso", ""), this.loginActivity.sp.getString("CodPedestre", ""), true);
            sh.sincronizaGeral(obj_libera);
        }
    } // onPostExecute

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so only the activity's
     * task reference is cleared.
     */
    @Override
    protected void onCancelled() {
        this.loginActivity.mAuthTask = null;
        loginActivity.app.myPrintLog("minha", this.getClass().getSimpleName(), "onCancelled", null, true, this.loginActivity.getBaseContext(), true);
    }
} // UserLoginTask
