/*
 * Fetches the record for the pedestrian code and access key, replaces the local PEDESTRE table
 * with its first element, and then starts the occurrence step. The server signals with sentinel
 * strings: "-1" marks the user as unauthorized and "0" means no record. Any other value is read as
 * an array. For a record, the callback also stores the name in preferences, detects a password
 * change against the previous record, downloads or removes the photo, and downloads face images
 * when needed. doInBackground waits on the monitor from params[1] until the callback signals. It
 * then saves the face tracker memory and calls sincronizaOcorrencia with params[0].
 * precisaAtualizarFace decides from timestamps whether a face image is newer on the server.
 */
package br.com.cyrivel.ipontomobile.syncronize;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import br.com.cyrivel.ipontomobile.DownloadImagens;
import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import com.luxand.FSDK;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

class PedestreTask extends AsyncTask<Object, Void, Boolean> {

    private final Sincroniza classSincroniza;

    PedestreTask(Sincroniza classSincroniza) {
        this.classSincroniza = classSincroniza;
    }

    /**
     * Written by onResponse on the OkHttp thread and returned after the wait; it stays null if
     * onFailure runs instead.
     */
    Boolean tudo_ok;

    Object esp_lib_login;
    /**
     * params[1], the monitor that the callback notifies.
     */
    Object esp_lib_ocorrencia;

    /**
     * la and ha are set only in onPreExecute, and the callback later checks them to decide which
     * dialog to retitle.
     */
    private LoginActivity la;
    private HomeActivity ha;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Already on the UI thread, so the dialog is updated directly.
        if (classSincroniza.mActivity instanceof LoginActivity) {

            la = (LoginActivity) classSincroniza.mActivity;

            if (la.loginProgressDialog != null) {

                la.loginProgressDialog.setTitle("Sincronizando - Dados do Pedestre");
                la.loginProgressDialog.setMessage("Por favor, aguarde...");
            }
        } else if (classSincroniza.mActivity instanceof HomeActivity) {

            if (classSincroniza.mManual) {

                ha = (HomeActivity) classSincroniza.mActivity;

                // Each manual home sync creates a new dialog and stores it on the activity.
                // OcorrenciaTask later retitles this same dialog through homeProgressDialog.
                ha.homeProgressDialog = new ProgressDialog(ha);
                ha.homeProgressDialog.setTitle("Sincronizando - Dados do Pedestre");
                ha.homeProgressDialog.setMessage("Por favor, aguarde...");

                // show() is posted to the activity's UI thread through runOnUiThread.
                ha.runOnUiThread(() -> ha.homeProgressDialog.show());
            }
        }
    }

    @Override
    protected Boolean doInBackground(Object... params)  {

        esp_lib_login = params[0];
        esp_lib_ocorrencia = params[1];

        /* ****** Monta o URL ****** */
        if (classSincroniza.client == null) {
            try {
                classSincroniza.client =
                        classSincroniza.createMyClient(classSincroniza.app.getTimeout(), classSincroniza.app.getTimeout());
            } catch (Exception e) {

                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > createMyClient",
                        e.getMessage(), true, classSincroniza.mContext, false);

                return false;
            }
        }

        HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(classSincroniza.URL_PEDESTRE)).newBuilder();
        urlBuilder.addQueryParameter("chave_acesso", classSincroniza.mChaveAcesso);
        urlBuilder.addQueryParameter("codPedestre", classSincroniza.mCodPedestre);
        // The numeric version code is sent as text together with the key and the pedestrian code.
        urlBuilder.addQueryParameter("versao_and", String.valueOf(classSincroniza.versaoCod));

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Log.d(BaseActivity.TAG, "    URL > " + classSincroniza.URL_PEDESTRE);

        Callback callback = new Callback() {

            @Override
            public void onResponse(final Call call, Response response) throws IOException {

                try {

                    tudo_ok = (response.isSuccessful());

                    String jsonStrPedestre;
                    JSONObject oRespPedestre;

                    if (tudo_ok) {

                        // string() reads and consumes the whole body, so it can be read only once.
                        jsonStrPedestre = response.body().string();

                        oRespPedestre = new JSONObject(jsonStrPedestre);

                        PedestreDAO pedestreDAO = new PedestreDAO(classSincroniza.mContext);

                        // The previous record is read before the table is cleared, because it is
                        // needed below for the password and face comparisons. It can be null when
                        // nothing was stored yet.
                        Pedestre pedestreAntigo = pedestreDAO.pegaDadosDB("PedestreTask > onResponse");

                        // The table is cleared before the sentinels are checked, so both "-1" and
                        // "0" leave it empty.
                        pedestreDAO.apagaTodosRegistros("PEDESTRE", 0);

                        //Trava para o caso da pessoa ser DESAUTORIZADO
                        if (oRespPedestre.getString("pedestre").equals("-1")) {

                            // With "-1" no record is inserted and ehPedestre is not changed; only
                            // foiDesautorizado is set.
                            classSincroniza.app.myPrintLog(BaseActivity.TAG, PedestreTask.this.getClass().getSimpleName(), "doInBackground > desautorizado",
                                    null, true, classSincroniza.mContext, false);

                            classSincroniza.foiDesautorizado = true;

                        } else if (!oRespPedestre.getString("pedestre").equals("0")) { //Verifica se veio um JsonArray vazio

                            // Any value other than "-1" or "0" is cast to JSONArray; a plain
                            // string would throw and reach the catch below.
                            JSONArray arrayPedestre = (JSONArray) oRespPedestre.get("pedestre");

                            // Only the first element is used, even if the array holds more.
                            JSONObject objDoArrayPedestre = arrayPedestre.getJSONObject(0);

                            Pedestre pedestreDB = new Pedestre();

                            // Missing keys give 0 from optInt and "" from optString. A JSON null
                            // comes through optString as the text "null", which the checks below
                            // compare against.
                            pedestreDB.setCodigo(objDoArrayPedestre.optInt("CODIGO"));
                            pedestreDB.setNome(objDoArrayPedestre.optString("NOME"));

                            // commit() writes the name to preferences synchronously, before the
                            // record is inserted.
                            classSincroniza.editor.putString("NomePedestre", pedestreDB.getNome());
                            classSincroniza.editor.commit();

                            pedestreDB.setSenha(objDoArrayPedestre.optString("SENHA"));
                            pedestreDB.setPis(objDoArrayPedestre.optString("PIS"));
                            pedestreDB.setCaminhoFoto(objDoArrayPedestre.optString("CAMINHO_FOTO"));
                            pedestreDB.setRazao(objDoArrayPedestre.optString("RAZAO"));
                            pedestreDB.setEndereco(objDoArrayPedestre.optString("ENDERECO"));
                            pedestreDB.setCnpj(objDoArrayPedestre.optString("CNPJ"));
                            // QTD_OFFLINE and FUSO_HORARIO are stored as ints; every other field,
                            // including QTD_ONLINE, is kept as a string.
                            pedestreDB.setQtdOffline(objDoArrayPedestre.optInt("QTD_OFFLINE"));
                            pedestreDB.setExigeSenha(objDoArrayPedestre.optString("EXIGE_SENHA"));
                            pedestreDB.setExigeFoto(objDoArrayPedestre.optString("EXIGE_FOTO"));
                            pedestreDB.setCracha(objDoArrayPedestre.optString("CRACHA"));
                            pedestreDB.setDesde(objDoArrayPedestre.optString("FUNCIONARIO_DESDE"));
                            pedestreDB.setCargo(objDoArrayPedestre.optString("CARGO"));
                            pedestreDB.setDepartamento(objDoArrayPedestre.optString("DEPARTAMENTO"));
                            pedestreDB.setSetor(objDoArrayPedestre.optString("SETOR"));
                            pedestreDB.setCentroCusto(objDoArrayPedestre.optString("CENTRO_CUSTO"));
                            pedestreDB.setMotivo(objDoArrayPedestre.optString("MOTIVO_AFASTAMENTO"));
                            pedestreDB.setAfastamentoDe(objDoArrayPedestre.optString("AFASTAMENTO_DE"));
                            pedestreDB.setAfastamentoAte(objDoArrayPedestre.optString("AFASTAMENTO_ATE"));
                            pedestreDB.setExameMedico(objDoArrayPedestre.optString("PRX_EXAME_MEDICO"));
                            pedestreDB.setTerminoExp(objDoArrayPedestre.optString("TERMINO_EXPERIENCIA"));
                            pedestreDB.setDiaAberturaPonto(objDoArrayPedestre.optString("DIA_ABERTURA_PONTO"));
                            pedestreDB.setExigeClassificacao(objDoArrayPedestre.optString("EXIGE_CLASSIFICACAO"));
                            pedestreDB.setControleOcorrencia(objDoArrayPedestre.optString("CONTROLE_OCORRENCIA"));
                            pedestreDB.setPermiteApp(objDoArrayPedestre.optString("PERMITE_APP"));
                            pedestreDB.setRecFacial(objDoArrayPedestre.optString("REC_FACIAL"));
                            pedestreDB.setModoFacial(objDoArrayPedestre.optString("MODO_FACIAL"));
                            pedestreDB.setPermiteOcorrencia(objDoArrayPedestre.optString("PERMITE_OCORRENCIA"));
                            pedestreDB.setCercaEletronica(objDoArrayPedestre.optString("CERCA_ELETRONICA"));
                            pedestreDB.setRes_geografica(objDoArrayPedestre.optString("RES_GEOGRAFICA"));
                            pedestreDB.setQtd_online(objDoArrayPedestre.optString("QTD_ONLINE"));
                            pedestreDB.setPermite_ponto_sem_face(objDoArrayPedestre.optString("PERMITIR_PONTO_SEM_FACE"));
                            pedestreDB.setControla_qtd_online(objDoArrayPedestre.optString("CONTROLA_QTD_ONLINE"));
                            pedestreDB.setNome_banco(objDoArrayPedestre.optString("NOME_BANCO"));
                            pedestreDB.setCodigo_empresa(objDoArrayPedestre.optString("CODIGO_EMPRESA"));
                            pedestreDB.setRepp(objDoArrayPedestre.optString("HAB_REPP"));
                            pedestreDB.setRepp_datahora(objDoArrayPedestre.optString("HAB_REPP_DATAHORA"));
                            pedestreDB.setCpf(objDoArrayPedestre.optString("CPF"));
                            pedestreDB.setFuso_horario(objDoArrayPedestre.optInt("FUSO_HORARIO"));

                            pedestreDAO.insere(pedestreDB);

                            // snhAlterada is set only when a previous record exists and its
                            // password differs. For example, an old "abc" and a new "abd" set it,
                            // while a first sync never does.
                            if (pedestreAntigo != null) {

                                if (!pedestreDB.getSenha().equals(pedestreAntigo.getSenha())) {

                                    classSincroniza.snhAlterada = true;
                                }
                            }

                            //Atualização da mensagem no ProgressDialog
                            if (la != null && la.loginProgressDialog != null) {

                                la.runOnUiThread(() -> {

                                    la.loginProgressDialog.setTitle("Sincronizando - Baixando Foto");
                                });
                            } else if (ha != null && ha.homeProgressDialog != null) {

                                ha.runOnUiThread(() -> {

                                    ha.homeProgressDialog.setTitle("Sincronizando - Baixando Foto");
                                });
                            }

                            //Chama o metodo DownloadImagens para buscar a foto no SERVIDOR.
                            if (!pedestreDB.getCaminhoFoto().isEmpty() && !pedestreDB.getCaminhoFoto().equals("null")) {//Tem foto e tem o caminho salvo

                                // Downloads the photo at the given path with 200 by 200 as the
                                // size arguments.
                                DownloadImagens.downloadBitmap(pedestreDB.getCaminhoFoto(), 200, 200, classSincroniza);

                            } else {//REMOVE o arquivo quando não existir FOTO e caminho na WEB
                                String filePath = String.valueOf(classSincroniza.mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                                // The access key is parsed as hexadecimal. A key "ff" and code
                                // "12" give "ped_255_12.jpg" in the app's Pictures directory, and
                                // a key that is not hex throws into the catch below.
                                String fileName = "ped_" + Long.parseLong(classSincroniza.mChaveAcesso, 16) + "_" + classSincroniza.mCodPedestre + ".jpg";

                                File sd = new File(filePath, fileName);

                                // The preference is removed, and the file deleted, only when
                                // FotoPedestre holds a non-null value; the file name is logged
                                // only if the delete succeeds.
                                if (classSincroniza.sp.contains("FotoPedestre")) {

                                    if (classSincroniza.sp.getString("FotoPedestre", null) != null) {
                                        classSincroniza.editor.remove("FotoPedestre");
                                        classSincroniza.editor.commit();

                                        if (sd.exists()) {

                                            if (sd.delete()) {//Remove
                                                Log.i(BaseActivity.TAG, "[PedestreTask] " + sd.getName());
                                            }
                                        }
                                    }
                                }
                            }

                            // On LoginActivity the first face is always downloaded. Elsewhere it
                            // needs a usable FACE1 or FACE1_OUTRO_DISP timestamp and
                            // precisaAtualizarFace must report a newer server date against the
                            // stored face1.
                            if (classSincroniza.mActivity instanceof LoginActivity ||
                                    ((!objDoArrayPedestre.optString("FACE1").isEmpty() && !objDoArrayPedestre.optString("FACE1").equals("null") ||
                                            (!objDoArrayPedestre.optString("FACE1_OUTRO_DISP").isEmpty() && !objDoArrayPedestre.optString("FACE1_OUTRO_DISP").equals("null"))) &&
                                                precisaAtualizarFace(Objects.requireNonNull(pedestreAntigo).getFace1(), objDoArrayPedestre.optString("FACE1"), objDoArrayPedestre.optString("FACE1_OUTRO_DISP")))) {

                                // The file name is built from the new record's code; code 57 gives
                                // "f1_57.jpg".
                                DownloadImagens.downloadFace("f1_" + pedestreDB.getCodigo() + ".jpg", 0, 0, classSincroniza.mContext, classSincroniza);
                            }

                            // Same rule as for the first face, using FACE2, FACE2_OUTRO_DISP and
                            // the stored face2.
                            if (classSincroniza.mActivity instanceof LoginActivity ||
                                    ((!objDoArrayPedestre.optString("FACE2").isEmpty() && !objDoArrayPedestre.optString("FACE2").equals("null") ||
                                            (!objDoArrayPedestre.optString("FACE2_OUTRO_DISP").isEmpty() && !objDoArrayPedestre.optString("FACE2_OUTRO_DISP").equals("null"))) &&
                                            precisaAtualizarFace(Objects.requireNonNull(pedestreAntigo).getFace2(), objDoArrayPedestre.optString("FACE2"), objDoArrayPedestre.optString("FACE2_OUTRO_DISP")))) {

                                DownloadImagens.downloadFace("f2_" + pedestreDB.getCodigo() + ".jpg", 0, 0, classSincroniza.mContext, classSincroniza);
                            }
                        } else {

                            // An empty answer ("0") marks the user as not a pedestrian.
                            classSincroniza.ehPedestre = false;
                        }

                        // The waiting thread is woken only after the record, preferences, photo
                        // and face calls have run.
                        synchronized (esp_lib_ocorrencia) {

                            esp_lib_ocorrencia.notifyAll();
                        }

                    } else {

                        // The unread body of a non-2xx response is closed to free its connection.
                        response.close();

                        synchronized (esp_lib_ocorrencia) {

                            esp_lib_ocorrencia.notifyAll();
                        }

                        classSincroniza.falhou = true;
                    }

                } catch (Exception e) {

                    // Catches parse errors, a wrong type for "pedestre", a non-hex access key and
                    // DAO errors.
                    classSincroniza.app.myPrintLog(BaseActivity.TAG, PedestreTask.this.getClass().getSimpleName(), "onResponse",
                            e.getMessage(), true, classSincroniza.mContext, false);

                    synchronized (esp_lib_ocorrencia) {

                        esp_lib_ocorrencia.notifyAll();
                    }

                    classSincroniza.falhou = true;
                }
            }

            @Override
            public void onFailure(final Call call, IOException e) {

                // Runs when no HTTP response arrived, for example on a timeout or a refused
                // connection.
                classSincroniza.app.myPrintLog(BaseActivity.TAG, PedestreTask.this.getClass().getSimpleName(), "onFailure",
                        e.getMessage(), true, classSincroniza.mContext, false);

                synchronized (esp_lib_ocorrencia) {

                    esp_lib_ocorrencia.notify();
                }

                classSincroniza.falhou = true;
            }
        };

        //----------------------------------SEMÁFORO----------------------------------
        synchronized (esp_lib_ocorrencia) {
            // Enqueued while this thread holds the monitor: the callback can only notify once wait() has released it.
            classSincroniza.client.newCall(request).enqueue(callback);

            try {

                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > Esperando o response do PEDESTRE",
                        null, true, classSincroniza.mContext, false);

                // wait() releases the monitor so the callback can enter and notify it.
                esp_lib_ocorrencia.wait();

                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > Liberei para OCORRENCIA!",
                        null, true, classSincroniza.mContext, false);

                /*******************************************************************************
                 ***************************** Acertando o Tracker *****************************/

                int error;

                try {

                    // The tracker is saved only if the app holds one. A non-OK error code is only
                    // logged, so the chain continues either way.
                    if (classSincroniza.app.mTracker_FSDK != null) {

                        error = FSDK.SaveTrackerMemoryToFile(classSincroniza.app.mTracker_FSDK, classSincroniza.app.templatePath_FSDK);

                        if (error != FSDK.FSDKE_OK) {

                            classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground",
                                    "FALHA SaveTrackerMemoryToFile [" + error + "]", true, classSincroniza.mContext, false);

                        } else {

                            classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground",
                                    "SaveTrackerMemoryToFile SUCESSO", true, classSincroniza.mContext, false);
                        }
                    }
                } catch (Exception e) {

                    classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground",
                            e.getMessage(), true, classSincroniza.mContext, false);
                }

                // The occurrence step starts only after the pedestrian response and the tracker
                // save, still holding this monitor.
                classSincroniza.sincronizaOcorrencia(esp_lib_login);

            } catch (InterruptedException e) {

                // If interrupted, the tracker is not saved and the occurrence step is not started.
                classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "doInBackground > InterruptedException",
                        e.getMessage(), true, classSincroniza.mContext, false);
            }
        }
        //----------------------------------SEMÁFORO-----------------------------------

        return tudo_ok;
    }

    /**
     * Returns true when there is no stored face date, when either server date is later than the
     * stored one, or when parsing fails. Example: stored time T and FACE1 one second after T gives
     * true. Both server dates at or before T give false, and so do both set to "null".
     */
    private boolean precisaAtualizarFace(String faceBD, String faceDB1, String faceDB2) {

        boolean ehRetorno = true;

        // No stored date means the face was never fetched, so a download is requested.
        if (faceBD == null) {

            return true;
        }

        try {

            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            LocalDateTime dtfaceDB1 = null;
            // The text "null" or a Java null leaves that server date absent, so it cannot trigger
            // an update.
            if (faceDB1 != null && !faceDB1.equals("null")) {

                dtfaceDB1 = formatter.parseLocalDateTime(faceDB1);
            }

            LocalDateTime dtfaceDB2 = null;
            if (faceDB2 != null && !faceDB2.equals("null")) {

                dtfaceDB2 = formatter.parseLocalDateTime(faceDB2);
            }

            // The stored value must match the same pattern; otherwise the exception path returns
            // true.
            LocalDateTime dtFaceBD = formatter.parseLocalDateTime(faceBD);

            if ((dtfaceDB1 != null && dtfaceDB1.isAfter(dtFaceBD)) ||
                (dtfaceDB2 != null && dtfaceDB2.isAfter(dtFaceBD))) {

                return ehRetorno;
            }

            ehRetorno = false;

        } catch (Exception e) {

            classSincroniza.app.myPrintLog(BaseActivity.TAG, this.getClass().getSimpleName(), "precisaAtualizarFace", e.getMessage(),
                    true, classSincroniza.mContext, false);

            // On any parse error the face is downloaded again rather than kept.
            ehRetorno = true;
        }

        return ehRetorno;
    }
}
