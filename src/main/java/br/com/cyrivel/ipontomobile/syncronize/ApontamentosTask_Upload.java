/*
 * Uploads each locally stored time record that the DAO reports as not yet synchronized, sending
 * one HTTP form POST per record, and then starts the download step on the same Sincroniza
 * instance. onPreExecute changes the title of the progress dialog of the activity that started the
 * sync, doInBackground does the network work on the background thread, and onCancelled reports
 * failure through that same activity. The shared Sincroniza object supplies the context,
 * preferences, URLs and OkHttp client, and the client is created here if it is still null. Each
 * record's sync status is written through ApontamentoDAO as its response arrives, and the erro
 * flag collected across records decides whether the config sync date moves forward.
 */
package br.com.cyrivel.ipontomobile.syncronize;

import android.os.AsyncTask;
import android.os.Environment;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The lock object forwarded from the login flow is its only parameter. The only false result comes
 * from failing to build the HTTP client; every path that reaches the end returns true, whatever
 * happened to individual records.
 */
class ApontamentosTask_Upload extends AsyncTask<Object, Void, Boolean> {

    /**
     * Used as the screen tag in every log call of this task.
     */
    private final String TELA = "MarcacaoUP";
    private LoginActivity la;
    private HomeActivity ha;
    /**
     * Taken from params[0] and only passed on to the download step at the end.
     */
    Object esp_lib_login = null;
    String data_completa;
    /**
     * Set by any failing record and never reset during the loop, so one failure anywhere blocks
     * the config date update checked at the last record.
     */
    boolean erro = false;

    private final Sincroniza classSincroniza;

    ApontamentosTask_Upload(Sincroniza classSincroniza) {
        this.classSincroniza = classSincroniza;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The login dialog is always retitled, but the home dialog only for a manual sync. An
        // automatic sync from home leaves ha null, so it shows no progress and onCancelled reports
        // nothing.
        if (classSincroniza.mActivity instanceof LoginActivity) {
            la = (LoginActivity) classSincroniza.mActivity;
            if (la.loginProgressDialog != null) {
                la.runOnUiThread(() -> la.loginProgressDialog.setTitle("Sincronizando - Upload Apontamentos"));
            }
        } else if (classSincroniza.mActivity instanceof HomeActivity) {
            if (classSincroniza.mManual) {
                ha = (HomeActivity) classSincroniza.mActivity;
                if (ha.homeProgressDialog != null) {
                    ha.runOnUiThread(() -> ha.homeProgressDialog.setTitle("Sincronizando - Upload Apontamentos"));
                }
            }
        }
    }


    @Override
    protected Boolean doInBackground(Object... params) {
        esp_lib_login = params[0];
        data_completa = (new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())).format(new Date());

        String oID;
        String oCOD_PEDESTRE;
        String oPIS;
        String oDATA_PONTO;
        String oHORA_PONTO;
        String oUTC;
        String oCOORDENADAS;
        String oENDERECO;
        String oPRECISAO;
        String oCOD_HASH;
        String oIMEI;
        String oCLASSIFICACAO;
        String oCOD_OCORRENCIA;
        String oOBS_OCORRENCIA;

        ApontamentoDAO apontamentoDAO = new ApontamentoDAO(classSincroniza.mContext);
        // A null or empty result goes to the else branch, which advances the config sync date
        // without any network call.
        List<Apontamento> listApontment = apontamentoDAO.pegaApontamentosNaoSicronizados(classSincroniza.mContext, true, false);

        if ((listApontment != null) && (listApontment.size() > 0)) {
            classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "doInBackground", "Existem " + listApontment.size() + " para serem 'upados'", true, classSincroniza.mContext, false);

            for (Apontamento apontmento : listApontment) {
                try {

                    // The check runs on every pass, but the client is built at most once. A
                    // failure here returns false at once, skipping the remaining records and the
                    // download step.
                    if (classSincroniza.client == null) {
                        try {
                            classSincroniza.client = classSincroniza.createMyClient(classSincroniza.app.getTimeout(), classSincroniza.app.getTimeout());
                        } catch (Exception e) {
                            classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "doInBackground > createMyClient", e.getMessage(), true, classSincroniza.mContext, false);
                            return false;
                        }
                    }

                    // Null fields become empty strings because FormBody.Builder.add does not
                    // accept null values.
                    oID = (apontmento.getIdApontamento() == null) ? "" : apontmento.getIdApontamento();
                    oCOD_PEDESTRE = (apontmento.getCodPedestre() == null) ? "" : apontmento.getCodPedestre();
                    oPIS = (apontmento.getPis() == null) ? "" : apontmento.getPis();
                    oDATA_PONTO = (apontmento.getDataPonto() == null) ? "" : apontmento.getDataPonto();
                    oHORA_PONTO = (apontmento.getHoraPonto() == null) ? "" : apontmento.getHoraPonto();
                    oUTC = (apontmento.getUtc() == null) ? "" : apontmento.getUtc();
                    oCOORDENADAS = (apontmento.getCoordenadas() == null) ? "" : apontmento.getCoordenadas();
                    oENDERECO = (apontmento.getEndereco() == null) ? "" : apontmento.getEndereco();
                    oPRECISAO = (apontmento.getPrecisao() == null) ? "" : apontmento.getPrecisao();
                    oCOD_HASH = (apontmento.getCodHash() == null) ? "" : apontmento.getCodHash();
                    oIMEI = (apontmento.getImei() == null) ? "" : apontmento.getImei();
                    oCLASSIFICACAO = (apontmento.getClassificacao() == null) ? "" : apontmento.getClassificacao();
                    oCOD_OCORRENCIA = (apontmento.getCodOcorrencia() == null) ? "" : apontmento.getCodOcorrencia();
                    oOBS_OCORRENCIA = (apontmento.getObsOcorrencia() == null) ? "" : apontmento.getObsOcorrencia();

                    // The access key comes from shared preferences and is empty when absent.
                    // ONLINE is S or N from the record's isOnline flag, and HORA_SERV is always N.
                    FormBody formBody = new FormBody.Builder()
                            .add("CHAVE_ACESSO", Objects.requireNonNull(classSincroniza.sp.getString("ChaveAcesso", "")))
                            .add("ID_APONTAMENTO", oID)
                            .add("COD_PEDESTRE", oCOD_PEDESTRE)
                            .add("PIS", oPIS)
                            .add("DATA_PONTO", oDATA_PONTO)
                            .add("HORA_PONTO", oHORA_PONTO)
                            .add("UTC", oUTC)
                            .add("COORDENADAS", oCOORDENADAS)
                            .add("ENDERECO", oENDERECO)
                            .add("PRECISAO", oPRECISAO)
                            .add("COD_HASH", oCOD_HASH)
                            .add("IMEI", oIMEI)
                            .add("CLASSIFICACAO", oCLASSIFICACAO)
                            .add("COD_OCORRENCIA", oCOD_OCORRENCIA)
                            .add("OBS_OCORRENCIA", oOBS_OCORRENCIA)
                            .add("VERSAO_APP", classSincroniza.versaoName)
                            .add("ONLINE", (apontmento.isOnline()) ? "S" : "N")
                            .add("HORA_SERV", "N")
                            .build();

                    Request request = new Request.Builder()
                            .url(classSincroniza.URL_GRV_APONTAMENTO)
                            .post(formBody)
                            .build();

                    // Logs the pedestrian code from preferences and the record id before the
                    // request, so a failed call can be matched to its record.
                    classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "doInBackground >>> [" + Objects.requireNonNull(classSincroniza.sp.getString("CodPedestre", "")) + "] '" + apontmento.getIdApontamento() + "'", null, true, classSincroniza.mContext, true);

                    // A synchronous call is used because this already runs on the background
                    // thread. An IOException goes to the outer catch, sets erro and moves on to
                    // the next record.
                    Response response = classSincroniza.client.newCall(request).execute();

                    // The body is read before isSuccessful is checked, so error responses are also
                    // logged.
                    String body_response = response.body().string();
                    String enderecoAmazon = null;
                    String keyAmazon = null;

                    // For a body "a@b,ok", enderecoAmazon is "a", keyAmazon is "b" and
                    // body_response becomes "ok". "a@null,ok" or "a,ok" leave keyAmazon null. A
                    // body with no comma keeps both null and is logged whole.
                    if (body_response.contains(",")) {
                        String[] response_list = body_response.split(",");
                        String[] amazon = response_list[0].split("@");
                        enderecoAmazon = amazon[0];
                        if (amazon.length != 1) {
                            if (amazon[1] != null && !amazon[1].equals("null")) {
                                if (!amazon[1].isEmpty()) {
                                    keyAmazon = amazon[1];
                                }
                            }
                        }
                        // Only the second comma-separated piece is kept; anything after a second
                        // comma is dropped.
                        body_response = response_list[1];
                    }

                    classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response", "1) Resp. AMAZON: " + body_response, true, classSincroniza.mContext, false);

                    if (response.isSuccessful()) {
                        // The photo is looked up as <id>.jpg in the app's external Pictures
                        // directory.
                        String filePath = String.valueOf(classSincroniza.mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                        String fileName = apontmento.getIdApontamento() + ".jpg";
                        boolean exist = (new File(filePath, fileName)).exists();

                        if (exist) {
                            // The photo upload gets one retry. If both attempts fail, the record is
                            // not marked here and erro is set.
                            try {
                                classSincroniza.sobeFotoApontamento(classSincroniza.sp, filePath, fileName, classSincroniza.URL_GRV_FOTO);
                                classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > sobeFotoApontamento", "#1 SUCESSO", true, classSincroniza.mContext, false);
                                apontamentoDAO.atualizaDataSincApontamento(apontmento.getIdApontamento(), "200", apontamentoDAO.pegaString(apontmento.getEndereco()), enderecoAmazon, keyAmazon);
                            } catch (Exception e) {
                                try {
                                    classSincroniza.sobeFotoApontamento(classSincroniza.sp, filePath, fileName, classSincroniza.URL_GRV_FOTO);
                                    classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > sobeFotoApontamento", "#2 SUCESSO", true, classSincroniza.mContext, false);
                                    apontamentoDAO.atualizaDataSincApontamento(apontmento.getIdApontamento(), "200", apontamentoDAO.pegaString(apontmento.getEndereco()), enderecoAmazon, keyAmazon);
                                } catch (Exception e1) {
                                    classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > sobeFotoApontamento", e1.getMessage(), true, classSincroniza.mContext, false);
                                    erro = true;
                                }
                            }

                        } else {
                            // Without a photo, the record is marked with status 200 straight away.
                            apontamentoDAO.atualizaDataSincApontamento(apontmento.getIdApontamento(), "200", apontamentoDAO.pegaString(apontmento.getEndereco()), enderecoAmazon, keyAmazon);
                        }

                    } else {
                        // A 422 stores status 422 on the record and does not set erro. Its photo,
                        // if present, is still sent with one retry, and a failed photo upload here
                        // is only logged.
                        switch (response.code()) {
                            case 422: {
                                apontamentoDAO.atualizaDataSincApontamento(apontmento.getIdApontamento(), "422", apontamentoDAO.pegaString(apontmento.getEndereco()), enderecoAmazon, keyAmazon);
                                classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > [" + "422" + "]", body_response, true, classSincroniza.mContext, false);

                                //se a foto consegui tentar 'upar' de novo
                                String filePath = String.valueOf(classSincroniza.mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                                String fileName = apontmento.getIdApontamento() + ".jpg";
                                boolean exist = (new File(filePath, fileName)).exists();

                                if (exist) {
                                    try {
                                        classSincroniza.sobeFotoApontamento(classSincroniza.sp, filePath, fileName, classSincroniza.URL_GRV_FOTO);
                                        classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > sobeFotoApontamento", "#1.1 SUCESSO", true, classSincroniza.mContext, false);
                                    } catch (Exception e) {
                                        try {
                                            classSincroniza.sobeFotoApontamento(classSincroniza.sp, filePath, fileName, classSincroniza.URL_GRV_FOTO);
                                            classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > sobeFotoApontamento", "#2.1 SUCESSO", true, classSincroniza.mContext, false);
                                        } catch (Exception e1) {
                                            classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > sobeFotoApontamento", e1.getMessage(), true, classSincroniza.mContext, false);
                                        }
                                    }
                                }
                            }
                            break;
                            default:
                                classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response > [" + response.code() + "]", body_response, true, classSincroniza.mContext, false);
                                // Non-2xx codes other than 422 set erro, as do a photo that could
                                // not be sent and an exception caught below.
                                erro = true;
                        }
                    }

                    // The config sync date is advanced only after the last record's iteration gets
                    // this far, and only when no earlier record failed. If the last record throws,
                    // the date is not advanced.
                    if (listApontment.indexOf(apontmento) == listApontment.size() - 1) {
                        if (!erro) {
                            apontamentoDAO.atualizaDataSincConfig();
                        }
                    }

                } catch (Exception e) {
                    classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "response", e.getMessage(), true, classSincroniza.mContext, false);
                    erro = true;
                }
            }
        } else {
            classSincroniza.app.myPrintLog(BaseActivity.TAG, TELA, "doInBackground", "Não existem APONTAMENTOS para serem 'upados'!", true, classSincroniza.mContext, false);
            apontamentoDAO.atualizaDataSincConfig();
        }

        // The download step runs whether or not erro was set, so upload failures do not break the
        // sync chain.
        classSincroniza.sincronizaApontamentos_Download(esp_lib_login);

        return true;
    }


    @Override
    protected void onCancelled() {
        // Failure is reported on the dialog of the activity captured in onPreExecute; when neither
        // la nor ha was set, nothing is shown.
        if (la != null) {
            la.runOnUiThread(() -> classSincroniza.falha(la.loginProgressDialog, null));
        } else if (ha != null) {
            if (classSincroniza.mManual) {
                ha.runOnUiThread(() -> classSincroniza.falha(ha.homeProgressDialog, null));
            }
        }
    }


}//asyncTask
