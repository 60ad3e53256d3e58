/*
 * Downloads a user's time-punch records from the server into the local database as one step of a
 * sync run held in the shared Sincroniza object. onPreExecute retitles the progress dialog of the
 * launching activity. doInBackground builds the request, enqueues it on OkHttp and blocks on the
 * lock object passed as its first parameter until the callback notifies it. The callback parses
 * the JSON, may wipe local records when the logged-in identity changed, inserts each record and
 * stores the sync time; its failure paths set Sincroniza's falhou flag. onPostExecute then reports
 * the outcome and, on the home screen, may log off, recreate or refresh it, while the login screen
 * moves on to HomeActivity.
 */
package br.com.cyrivel.ipontomobile.syncronize;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApontamentosTask_Download extends AsyncTask<Object, Void, Boolean> {
	/**
	 * Set in onPreExecute only for a manual sync started from HomeActivity, so it stays null
	 * during automatic syncs until onPostExecute assigns it, and dialog handling before that skips
	 * it.
	 */
	private HomeActivity ha;
	private LoginActivity la;
	private final Sincroniza classSincroniza;

	JSONObject oRespApt, objDoArrayApt = null;
	/**
	 * Written on OkHttp's callback thread and read by doInBackground after wait() returns; it
	 * reflects only the HTTP status, while a parsing or storage failure is signalled through
	 * falhou instead.
	 */
	Boolean tudo_ok = false;
	/**
	 * Lock and signal object taken from params[0]: doInBackground waits on it and every callback
	 * exit path notifies it.
	 */
	Object esp_lib_login;
	/**
	 * Start time of this sync in the pattern dd/MM/yyyy HH:mm, taken before the request so both
	 * success and failure report the same moment.
	 */
	String data_completa;

	/**
	 * Sincroniza supplies the activity, HTTP client, preferences, credentials and the result flags
	 * shared with the other sync tasks.
	 */
	ApontamentosTask_Download(Sincroniza classSincroniza) {
		this.classSincroniza = classSincroniza;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the UI thread; la is kept for every login-screen run so onPostExecute can later
		// move on to HomeActivity.
		if (classSincroniza.mActivity instanceof LoginActivity) {
			la = (LoginActivity) classSincroniza.mActivity;
			if (la.loginProgressDialog != null)
				la.runOnUiThread(() -> la.loginProgressDialog.setTitle("Sincronizando - Download Apontamentos"));

		} else if (classSincroniza.mActivity instanceof HomeActivity) {
			if (classSincroniza.mManual) {
				ha = (HomeActivity) classSincroniza.mActivity;
				if (ha.homeProgressDialog != null)
					ha.runOnUiThread(() -> ha.homeProgressDialog.setTitle("Sincronizando - Download Apontamentos"));
			}
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// Callers must pass a non-null object here, since synchronizing on null throws
		// NullPointerException.
		esp_lib_login = params[0];

		SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		data_completa = sdf2.format(new Date());

		// The client is created lazily and stored on Sincroniza so later tasks reuse it; if
		// creation fails the task returns false without waiting and without setting falhou.
		if(classSincroniza.client == null){
			try {
				classSincroniza.client = classSincroniza.createMyClient(classSincroniza.app.getTimeout(), classSincroniza.app.getTimeout());
			} catch (Exception e) {
				classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > createMyClient", e.getMessage(), true, classSincroniza.mContext, false);
				return false;
			}
		}

		// requireNonNull throws if the configured URL cannot be parsed; addQueryParameter
		// percent-encodes the credential values.
		HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(classSincroniza.URL_REC_APONTAMENTOS)).newBuilder();
		urlBuilder.addQueryParameter("chave_acesso", classSincroniza.mChaveAcesso);
		urlBuilder.addQueryParameter("codPedestre", classSincroniza.mCodPedestre);
		urlBuilder.addQueryParameter("versao_and", String.valueOf(classSincroniza.versaoCod));
		String url = urlBuilder.build().toString();

		Request request = new Request.Builder().url(url).build();
		// Logs only the base URL so the access key in the query is not exposed
		Log.d(BaseActivity.TAG, "    URL > " + classSincroniza.URL_REC_APONTAMENTOS);

		// The callback runs on OkHttp's dispatcher thread, not the UI thread, which is why dialog
		// changes go through runOnUiThread.
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Network-level failure: tudo_ok stays false, falhou is set and the waiting thread
				// is released.
				classSincroniza.app.myPrintLog(BaseActivity.TAG, ApontamentosTask_Download.this.getClass().getSimpleName(), "onFailure", e.getMessage(), true, classSincroniza.mContext, false);
				classSincroniza.falhou = true;
				synchronized (esp_lib_login) {
					esp_lib_login.notifyAll();
				}
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					tudo_ok = response.isSuccessful();

					if (tudo_ok) {
						// string() reads the whole body once and closes it.
						String json = response.body().string();
						oRespApt = new JSONObject(json);

						ApontamentoDAO apontamentoDAO = new ApontamentoDAO(classSincroniza.mContext);
						// Deletion happens before any insert, so on an identity change the
						// downloaded records replace the old user's rows; it only fires on the
						// login path.
						if (verificaSePrecisaApagarApontamentos(classSincroniza))
							apontamentoDAO.apagaTodosRegistros("apontamento", 1);

						// The server sends "0" when there is nothing to download, otherwise an
						// array; any other type makes the cast throw ClassCastException, which the
						// generic handler below turns into a failure.
						if (!oRespApt.getString("apontamentos").equals("0")) {
							JSONArray array = (JSONArray) oRespApt.get("apontamentos");
							classSincroniza.app.myPrintLog(BaseActivity.TAG, ApontamentosTask_Download.this.getClass().getSimpleName(), "onResponse", "Feito o download de " + array.length() + " apontamentos.", true, classSincroniza.mContext, false);

							// optString yields an empty string for a missing key, so absent fields
							// are stored empty instead of aborting the record.
							for (int i = 0; i < array.length(); i++) {
								objDoArrayApt = array.getJSONObject(i);

								Apontamento apontamento = new Apontamento();
								apontamento.setIdApontamento(objDoArrayApt.optString("ID_APONTAMENTO"));
								apontamento.setCodPedestre(objDoArrayApt.optString("COD_PEDESTRE"));
								apontamento.setPis(objDoArrayApt.optString("PIS"));
								apontamento.setDataPonto(objDoArrayApt.optString("DATA_PONTO"));
								apontamento.setHoraPonto(objDoArrayApt.optString("HORA_PONTO"));
								apontamento.setUtc(objDoArrayApt.optString("UTC"));
								apontamento.setCoordenadas(objDoArrayApt.optString("COORDENADAS"));
								apontamento.setEndereco(objDoArrayApt.optString("ENDERECO"));
								apontamento.setPrecisao(objDoArrayApt.optString("PRECISAO"));
								apontamento.setCodHash(objDoArrayApt.optString("COD_HASH"));
								apontamento.setDataSinc(objDoArrayApt.optString("DATA_APP_SINC"));
								apontamento.setImei(objDoArrayApt.optString("IMEI"));
								apontamento.setClassificacao(objDoArrayApt.optString("CLASSIFICACAO"));
								apontamento.setCodOcorrencia(objDoArrayApt.optString("COD_OCORRENCIA"));
								apontamento.setObsOcorrencia(objDoArrayApt.optString("OBS_OCORRENCIA"));
								// Not read from the server: records downloaded during login get
								// "422", those downloaded from the home screen get "200".
								apontamento.setStatusCode(classSincroniza.mActivity instanceof LoginActivity ? "422" : "200");
								apontamento.setNsr(objDoArrayApt.optString("NSR"));
								apontamento.setOrigem(objDoArrayApt.optString("ORIGEM"));
								apontamento.setNsr_p(objDoArrayApt.optString("NSR_P"));
								// Only the exact value "N" marks a record offline; a missing or
								// any other value counts as online.
								apontamento.setOnline(!objDoArrayApt.optString("ONLINE").equals("N"));

								// A failing insert is logged and skipped so one bad record does
								// not stop the rest of the array.
								try {
									apontamentoDAO.insere(apontamento);
								} catch (Exception e) {
									classSincroniza.app.myPrintLog(BaseActivity.TAG, ApontamentosTask_Download.this.getClass().getSimpleName(), "doInBackground > apontamentoDAO.insere(apontamento)", e.getMessage(), true, classSincroniza.mContext, false);
								}
							}
						}

						if (la != null && la.loginProgressDialog != null) {
							la.runOnUiThread(() -> la.loginProgressDialog.dismiss());
						} else if (ha != null && ha.homeProgressDialog != null) {
							ha.runOnUiThread(() -> ha.homeProgressDialog.dismiss());
						}
						// The sync flag and start time are saved here on success; onPostExecute
						// writes the same values again when falhou is not set.
						classSincroniza.editor.putBoolean("sync", true);
						classSincroniza.editor.putString("data_hora", data_completa);
						classSincroniza.editor.apply();
					} else {
						// A non-2xx reply closes the body unread and marks the run failed.
						response.close();
						classSincroniza.falhou = true;
					}

					// Notified only after all inserts, so doInBackground returns once the database
					// work is finished.
					synchronized (esp_lib_login) {
						esp_lib_login.notifyAll();
					}

				} catch (JSONException e) {
					classSincroniza.app.myPrintLog(BaseActivity.TAG, ApontamentosTask_Download.this.getClass().getSimpleName(), "doInBackground > JSONException", e.getMessage(), true, classSincroniza.mContext, false);
					classSincroniza.falhou = true;
					synchronized (esp_lib_login) {
						esp_lib_login.notifyAll();
					}
				} catch (Exception e) {
					classSincroniza.app.myPrintLog(BaseActivity.TAG, ApontamentosTask_Download.this.getClass().getSimpleName(), "doInBackground", e.getMessage(), true, classSincroniza.mContext, false);
					classSincroniza.falhou = true;
					synchronized (esp_lib_login) {
						esp_lib_login.notifyAll();
					}
				}
			}
		};

		// If the wait is interrupted the exception is only logged and the current tudo_ok is
		// returned, possibly before the callback ran.
		synchronized (esp_lib_login) {
			// Enqueued while this thread holds the monitor: the callback can only notify once wait() has released it.
			classSincroniza.client.newCall(request).enqueue(callback);
			try {
				classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > Esperando response APONTAMENTOS - Download", null, true, classSincroniza.mContext, false);
				esp_lib_login.wait();
			} catch (InterruptedException e) {
				classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "doInBackground > InterruptedException", e.getMessage(), true, classSincroniza.mContext, false);
			}
		}

		return tudo_ok;
	}

	/**
	 * Only on the login path: compares the current access key and user code with the last pair
	 * recorded; if either differs it returns true and records the current pair with commit() so
	 * the next check already sees it. Example: old code "123", new "456" gives true and stores
	 * "456"; logging in again with "456" gives false.
	 */
	private boolean verificaSePrecisaApagarApontamentos(Sincroniza classSincroniza) {
		boolean result = false;
		if (classSincroniza.mActivity instanceof LoginActivity) {
			String oldChaveAcesso = classSincroniza.sp.getString("oldChaveAcesso", "");
			String ChaveAcesso = classSincroniza.sp.getString("ChaveAcesso", "");
			String oldCodPedestre = classSincroniza.sp.getString("oldCodPedestre", "");
			String CodPedestre = classSincroniza.sp.getString("CodPedestre", "");

			if (!Objects.equals(oldChaveAcesso, ChaveAcesso) || !Objects.equals(oldCodPedestre, CodPedestre)) {
				result = true;

				SharedPreferences.Editor editor = classSincroniza.sp.edit();
				editor.putString("oldChaveAcesso", ChaveAcesso);
				editor.putString("oldCodPedestre", CodPedestre);
				editor.commit();
			} else {
				classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "verificaSePrecisaApagarApontamentos", "Eh o mesmo pedestre de anteriormente! "+oldCodPedestre+" - "+CodPedestre, true, classSincroniza.mContext, false);
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean tudo_ok) {
		// Runs on the UI thread; the outcome is decided by falhou, not by the Boolean returned
		// from doInBackground.
		classSincroniza.app.myPrintLog(BaseActivity.TAG, getClass().getSimpleName(), "onPostExecute", "***** ***** ***** ***** ***** ***** ***** ***** ***** ***** SINCRONIZADO", true, classSincroniza.mContext, false);

		if (classSincroniza.falhou) {
			if ((la != null && la.loginProgressDialog != null)) {
				classSincroniza.app.sincronizando = false;
				classSincroniza.falha(la.loginProgressDialog, data_completa);
			} else if ((ha != null && ha.homeProgressDialog != null))
				classSincroniza.falha(ha.homeProgressDialog, data_completa);
		} else {
			if ((la != null && la.loginProgressDialog != null))
				la.loginProgressDialog.dismiss();
			if ((ha != null && ha.homeProgressDialog != null))
				ha.homeProgressDialog.dismiss();
			classSincroniza.editor.putBoolean("sync", true);
			classSincroniza.editor.putString("data_hora", data_completa);
			classSincroniza.editor.apply();
		}
		// Cleared on every outcome so a new sync can be started.
		classSincroniza.app.sincronizando = false;

		// The Sincroniza flags are checked in priority order: revoked authorization, then user no
		// longer found, then changed password, and only otherwise a normal refresh.
		if (classSincroniza.mActivity instanceof HomeActivity) {
			String msg;
			if (classSincroniza.foiDesautorizado) {
				classSincroniza.executaProcessoDeLogoff(classSincroniza.mContext, classSincroniza.mActivity, classSincroniza.sp, true);
				Toast.makeText(classSincroniza.mContext, "iPonto Mobile\n\nVocê não está mais autorizado a utilizar este app.\n\nPara maiores informações, consulte o departamento pessoal de sua empresa.", Toast.LENGTH_LONG).show();
			} else if (!classSincroniza.ehPedestre) {
				classSincroniza.executaProcessoDeLogoff(classSincroniza.mContext, classSincroniza.mActivity, classSincroniza.sp, true);
				Toast.makeText(classSincroniza.mContext, "iPonto Mobile\n\nSeus dados não foram mais encontrados.\n\nPara maiores informações, consulte o departamento pessoal de sua empresa.", Toast.LENGTH_LONG).show();
			} else if (classSincroniza.snhAlterada) {
				classSincroniza.limpaEditor(classSincroniza.sp);
				Toast.makeText(classSincroniza.mContext, "iPonto Mobile\n\nVerificamos que sua SENHA foi alterada!\n\nO aplicativo realizará um logoff para que possa usar a nova senha.", Toast.LENGTH_LONG).show();
				classSincroniza.mActivity.recreate();
			} else {
				// Reassigned here because automatic syncs never set ha in onPreExecute.
				ha = ((HomeActivity) classSincroniza.mActivity);
				ha.atualizaHeader();
				ha.atualizaStatusSincronizacao();
				ha.atualizaUltimoApontamento();
				ha.atualizaBotoesMarcacaoEMenus();
				if (classSincroniza.mManual)
					msg = "A sincronização terminou!";
				else
					msg = "A sincronização automática terminou!";
				Toast.makeText(classSincroniza.mContext, msg, Toast.LENGTH_LONG).show();
			}
		} else if (la != null) {
			Intent mainINtent = new Intent(la, HomeActivity.class);
			la.startActivity(mainINtent);
			la.finish();
		}
	}

	@Override
	protected void onCancelled() {
		if (la != null && la.loginProgressDialog != null)
			la.runOnUiThread(() -> classSincroniza.falha(la.loginProgressDialog, data_completa));
		else if (ha != null && ha.homeProgressDialog != null)
			ha.runOnUiThread(() -> classSincroniza.falha(ha.homeProgressDialog, data_completa));
	}
}
