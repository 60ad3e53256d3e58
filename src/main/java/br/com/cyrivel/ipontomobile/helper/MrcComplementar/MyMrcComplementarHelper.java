/*
 * Records a time-clock entry or an occurrence for MrcComplementarActivity, reading most values
 * straight from that activity's fields and views. RealizaMarcacao runs on a worker thread and
 * builds an Apontamento. When a network is available, it posts the Apontamento as a form to the
 * server and passes the answer to salvaApontamentoNoBancoLocal, which stores the record locally
 * and closes the screen. A timeout check on the main Looper cancels a slow request and saves the
 * record offline instead. The worker and that check follow each other's progress through the
 * shared fields responseMarcacao and callMarcacao.
 */
package br.com.cyrivel.ipontomobile.helper.MrcComplementar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.MrcComplementarActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import livroandroid.lib.utils.AndroidUtils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Uses inherited members such as app, TAG, exibeToast, createMyClient and sobeFotoApontamento; the
 * screen it drives is the activity passed to the constructor, not this instance.
 */
public class MyMrcComplementarHelper extends BaseActivity {
    private final Context mContext;
    private final MrcComplementarActivity mActivity;
    /**
     * Both endpoint URLs are fixed at construction from the server address kept in the
     * preferences, so a changed address needs a new helper.
     */
    private final String URL_GRV_APONTAMENTO;
    private final String URL_GRV_FOTO;

    /**
     * Screen name passed to every log call made here.
     */
    private final String TELA = "Marcacao";

    /**
     * Kept as fields so the worker can remove the posted timeout check once execute() returns or
     * fails.
     */
    private Handler handlerMarcacao;
    private Runnable runnableMarcacao;

    /**
     * Written by the worker and read by the timeout check: a response still null after 3 seconds
     * means no answer, and callMarcacao is the call that check cancels.
     */
    private Response responseMarcacao = null;
    private Call callMarcacao = null;

    // CONSTRUTOR
    public MyMrcComplementarHelper(Context context, MrcComplementarActivity activity, SharedPreferences sp) {
        this.mContext = context;
        this.mActivity = activity;

        URL_GRV_APONTAMENTO = MrcComplementarActivity.app.getIP(sp) + "server/grava_apontamento_2200.php";
        URL_GRV_FOTO = MrcComplementarActivity.app.getIP(sp) + "server/recebe_imagens.php";
    }

    public void RealizaMarcacao() {
        // The dialog is created on the calling thread, but it is only shown and dismissed through
        // runOnUiThread.
        final ProgressDialog progress = new ProgressDialog(mContext);

        // Cria uma thread para não travar a UI
        new Thread(() -> {

            // Toasts shown from this thread, such as the offline limit's, need a Looper prepared
            // first. Without it, showing them throws.
            Looper.prepare();

            // The confirm button is disabled so a second tap can't start another record while this
            // one runs; paths that keep the screen open, such as invalid data, the offline limit
            // or a failed insert, enable it again.
            mActivity.runOnUiThread(() -> {
                mActivity.mBtnConfirmar.setEnabled(false);

                progress.setTitle(!mActivity.ehOcorrencia ? "Realizando o registro de ponto!" : "Realizando a Ocorrência!");
                progress.setMessage("Por favor, aguarde...");
                progress.show();
            });

            Apontamento apontamento = new Apontamento();
            apontamento.setIdApontamento(mActivity.uniqueID);
            apontamento.setCodPedestre(mActivity.sp.getString("CodPedestre", ""));

            // PEGA O PIS DO PEDESTRE
            Pedestre pedestre;
            try (PedestreDAO pedestreDAO = new PedestreDAO(mContext)) {
                pedestre = pedestreDAO.pegaDadosDB("MrcComplementarHelper > RealizaMarcacao");
            }
            // A missing pedestrian or a blank PIS becomes an empty string, so the PIS form field
            // always gets a value.
            apontamento.setPis((pedestre != null && pedestre.getPis() != null && !pedestre.getPis().isEmpty()) ? pedestre.getPis() : "");

            // The collected date is checked before anything is sent or stored; on failure nothing
            // is recorded and the user chooses whether to retry or leave.
            if (!mActivity.validaDados(mActivity.dataParaSubirNuvem)) {
                mActivity.runOnUiThread(() -> {
                    if (!mActivity.isFinishing() && progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }

                    mActivity.mBtnConfirmar.setEnabled(true);

                    AlertDialog.Builder myDialog = new AlertDialog.Builder(mContext);
                    myDialog.setTitle("Horário coletado inválido!");
                    myDialog.setMessage("Deseja realizar uma nova tentativa?\n\nObservação: Vá para um local aberto.");
                    // Retrying unchecks the location box, sets up coordinate collection again and
                    // reruns onResume so collection starts over.
                    myDialog.setPositiveButton("SIM", (dialog, i1) -> mActivity.runOnUiThread(() -> {
                        mActivity.mCkbLocalizacao.setChecked(false);
                        mActivity.configuracaoParaColetaDasCoordenadas();
                        mActivity.onResume();
                    }));

                    // Refusing closes the screen without saving anything.
                    myDialog.setNegativeButton("NÃO", (dialog, i1) -> mActivity.finish());

                    // Not cancelable, so the dialog can only close through one of the two buttons.
                    myDialog.setCancelable(false);
                    myDialog.show();
                });

                return;
            }

            apontamento.setDataPonto(mActivity.dataParaSubirNuvem);
            apontamento.setHoraPonto(mActivity.horaPonto);
            apontamento.setUtc(mActivity.mTtvUtc.getText().toString());
            apontamento.setCoordenadas(mActivity.coordenadas);

            if (mActivity.pegouEndereco) {
                // Addresses longer than 255 characters keep only their first 254; shorter ones are
                // sent whole, and without a resolved address the field is empty.
                if (mActivity.mTtvEndereco.getText().length() > 255) {
                    apontamento.setEndereco(mActivity.mTtvEndereco.getText().subSequence(0, 254).toString());
                } else {
                    apontamento.setEndereco(mActivity.mTtvEndereco.getText().toString());
                }
            } else {
                apontamento.setEndereco("");
            }

            apontamento.setPrecisao(mActivity.precisao);
            // The hash depends on the current second, so it is computed here, next to the other
            // values of this attempt.
            apontamento.setCodHash(geraCodHashDoApontamento());
            apontamento.setImei("");

            // Classification is set only when both its container and its spinner are visible; the
            // spinner position indexes codigosClassificacoes, so that array must line up with the
            // spinner items. Otherwise the field stays null and is left out of the form.
            if (mActivity.mCslClassificacao.getVisibility() == View.VISIBLE) {
                if (mActivity.mSpinnerClassificacao != null && mActivity.mSpinnerClassificacao.getVisibility() == View.VISIBLE)
                    apontamento.setClassificacao(String.valueOf(mActivity.codigosClassificacoes[mActivity.mSpinnerClassificacao.getSelectedItemPosition()]));
            }

            if (mActivity.mCslOcorrencia.getVisibility() == View.VISIBLE) {
                if (mActivity.mSpinnerOcorrencia != null && mActivity.mSpinnerOcorrencia.getVisibility() == View.VISIBLE) {
                    // Same rule for occurrences: the code comes from codigosOcorrencias at the
                    // spinner position, and the observation text goes with it.
                    apontamento.setCodOcorrencia(String.valueOf(mActivity.codigosOcorrencias[mActivity.mSpinnerOcorrencia.getSelectedItemPosition()]));
                    apontamento.setObsOcorrencia(mActivity.mEdtObsOcorrencia.getText().toString());
                }
            }

            // Cleared before each attempt because the timeout check treats a non-null response as
            // answered; a leftover from an earlier call would keep it from canceling.
            responseMarcacao = null;
            callMarcacao = null;

            // HÁ INTERNET?
            if (AndroidUtils.isNetworkAvailable(mContext)) {

                // CRIA UM HANDLER E INSERE NA FILA O TEMPO QUE ESTAMOS ESPERANDO DE RESPOSTA → 3 segundos
                handlerMarcacao = new Handler(Looper.getMainLooper());
                // This timeout check runs on the main Looper, since this thread is blocked in
                // execute() while it waits. If no response is stored yet, it cancels the call,
                // retrying every 100 ms until the call reports canceled. It then saves the record
                // locally with status "0" and no NSR.
                runnableMarcacao = () -> {
                    app.myPrintLog(TAG, TELA, "RealizaMarcacao > CONFERINDO responseMarcacao", null, true, mContext, false);

                    if (responseMarcacao == null) {
                        // NÃO VEIO A RESPOSTA, CANCELA A CHAMADA
                        while (callMarcacao != null) {
                            if (callMarcacao.isCanceled()) break;

                            app.myPrintLog(TAG, TELA, "RealizaMarcacao > CANCELANDO responseMarcacao", null, true, mContext, false);
                            callMarcacao.cancel();

                            if (callMarcacao != null && callMarcacao.isCanceled()) break;

                            SystemClock.sleep(100);
                        }

                        // The record is saved here only if the cancel took hold; the worker then
                        // finds the call canceled and returns, so the record is not inserted
                        // twice.
                        if (callMarcacao != null && callMarcacao.isCanceled()) {
                            app.myPrintLog(TAG, TELA, "RealizaMarcacao > callMarcacao CANCELADO", null, true, mContext, false);
                            // CRIA UM APONTAMENTO NO BANCO LOCAL
                            salvaApontamentoNoBancoLocal(null, null, apontamento, "0", progress, "callMarcacao");
                        }
                    }
                };

                // tempo em milissegundos → 3 segundos
                if (handlerMarcacao.postDelayed(runnableMarcacao, 3000)) {
                    app.myPrintLog(TAG, TELA, "RealizaMarcacao > handlerMarcacao ADICIONADO NA FILA", null, true, mContext, false);
                }

                // These stay null when the server answer has no comma or the request fails before
                // the body is read.
                String codWS = null;
                String nsr = null;
                String nsrp = null;

                try {
                    // CRIA UM CLIENTE PERSONALIZADO
                    OkHttpClient client;
                    try {
                        // If the client can't be built, the attempt ends after logging, with
                        // nothing sent or saved.
                        client = createMyClient(2500, 2500); // Cliente Personalizado
                    } catch (Exception ex) {
                        app.myPrintLog(TAG, TELA, "RealizaMarcacao > createMyClient", ex.getMessage(), true, mContext, false);
                        return;
                    }

                    // FORM BODY
                    FormBody.Builder formBody = new FormBody.Builder()
                            .add("CHAVE_ACESSO", Objects.requireNonNull(mActivity.sp.getString("ChaveAcesso", "")))
                            .add("ID_APONTAMENTO", apontamento.getIdApontamento())
                            .add("COD_PEDESTRE", apontamento.getCodPedestre())
                            .add("PIS", apontamento.getPis())
                            .add("DATA_PONTO", apontamento.getDataPonto())
                            .add("HORA_PONTO", apontamento.getHoraPonto())
                            .add("UTC", apontamento.getUtc())
                            .add("COORDENADAS", apontamento.getCoordenadas())
                            .add("ENDERECO", apontamento.getEndereco())
                            .add("PRECISAO", apontamento.getPrecisao())
                            .add("COD_HASH", apontamento.getCodHash())
                            .add("IMEI", apontamento.getImei())
                            .add("ONLINE", mActivity.online ? "S" : "N")
                            .add("HORA_SERV", mActivity.hora_servidor ? "S" : "N")
                            .add("VERSAO_APP", "2.2.00");

                    if (apontamento.getClassificacao() != null)
                        formBody.add("CLASSIFICACAO", apontamento.getClassificacao());

                    if (apontamento.getCodOcorrencia() != null) {
                        formBody.add("COD_OCORRENCIA", apontamento.getCodOcorrencia());

                        if (apontamento.getObsOcorrencia() != null)
                            formBody.add("OBS_OCORRENCIA", apontamento.getObsOcorrencia());
                    }

                    // REQUISIÇÃO
                    Request request = new Request.Builder().url(URL_GRV_APONTAMENTO).post(formBody.build()).build();
                    Log.d(TAG, "    URL: " + URL_GRV_APONTAMENTO);

                    // A CHAVE DE ACESSO NÃO VAI PARA O LOG
                    app.myPrintLog(TAG, TELA, "RealizaMarcacao >>> [*** " + Objects.requireNonNull(mActivity.sp.getString("CodPedestre", "")) + "] '" + apontamento.getIdApontamento() + "'", null, true, mContext, true);

                    // RECUPERA A RESPOSTA
                    // A requisição SÓ É FEITA ATRAVÉS DESTE COMANDO [execute()]
                    responseMarcacao = (callMarcacao = client.newCall(request)).execute(); // Cliente Personalizado

                    // REMOVE DA FILA
                    app.myPrintLog(TAG, TELA, "RealizaMarcacao > removeCallbacks handlerMarcacao", null, true, mContext, false);
                    // Removing the check as soon as execute() returns keeps it from canceling a
                    // call that already answered; if it fired first, the canceled call is handled
                    // just below.
                    handlerMarcacao.removeCallbacks(runnableMarcacao);

                    // SE FOI CANCELADO, SAI DA FUNÇÃO
                    if (callMarcacao.isCanceled()) {
                        app.myPrintLog(TAG, TELA, "RealizaMarcacao > JÁ FOI CANCELADO PELO HANDLER!", null, true, mContext, false);
                        // The timeout check has already stored the record offline, so returning
                        // here avoids a second insert.
                        return;
                    }

                    // LE A RESPOSTA
                    codWS = String.valueOf(responseMarcacao.code());
                    // The body is read once into a string; codWS holds the HTTP code as text, for
                    // example "200".
                    String resposta = Objects.requireNonNull(responseMarcacao.body()).string();

                    // Trata a resposta
                    if (resposta.contains(",")) {
                        // The body is an NSR, optionally followed by '@' and a second NSR, then a
                        // comma and the message: "123@456,OK" gives nsr "123", nsrp "456" and
                        // message "OK", while "123,OK" and "123@null,OK" leave nsrp null.
                        String[] resp = resposta.split(",");
                        // 0 → NSR e 1 → MENSAGEM DE RETORNO
                        String[] aux = resp[0].split("@");
                        nsr = aux[0];

                        if ((aux.length == 1) || (aux[1] == null) || aux[1].equals("null") || aux[1].isEmpty()) {
                            nsrp = null;
                        } else {
                            nsrp = aux[1];
                        }

                        resposta = resp[1];
                    }

                    app.myPrintLog(TAG, TELA, "RealizaMarcacao", "1) Resp. AMAZON: " + resposta, true, mContext, false);

                    // CONFERE SE TEVE ALGUM ERRO...
                    if (!responseMarcacao.isSuccessful()) {

                        // A 404 logs the user off and saves nothing.
                        if (responseMarcacao.code() == 404) {
                            app.myPrintLog(TAG, TELA, "RealizaMarcacao > [404]", resposta, true, mContext, false);

                            mActivity.runOnUiThread(() -> {
                                if (!mActivity.isFinishing() && progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }

                                mActivity.executaProcessoDeLogoff(mContext, mActivity, mActivity.sp, false);

                                exibeToast("Identificamos que você não está mais autorizado a utilizar este aplicativo.\n\nPara maiores informações, consulte o departamento pessoal de sua empresa.", mContext);
                            });

                            return;

                        } else if (responseMarcacao.code() == 401) {
                            // A 401 closes the screen without storing the record.
                            app.myPrintLog(TAG, TELA, "RealizaMarcacao > [401]", resposta, true, mContext, false);

                            mActivity.runOnUiThread(() -> {
                                if (!mActivity.isFinishing() && progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }

                                exibeToast("Identificamos que você não está mais autorizado a realizar marcações pelo aplicativo.\n\nPara maiores informações, consulte o departamento pessoal de sua empresa.", mContext);
                                mActivity.finish();
                            });

                            return;

                        } else if (responseMarcacao.code() == 422) {
                            // A 422 is only logged; the record is then saved with code "422",
                            // which brings the will-retry toast.
                            app.myPrintLog(TAG, TELA, "RealizaMarcacao > [422]", resposta, true, mContext, false);

                        } else {
                            // Any other error code marks the activity offline, and the record is
                            // saved with that code.
                            mActivity.online = false;
                            app.myPrintLog(TAG, TELA, "RealizaMarcacao > [" + responseMarcacao.code() + "]", resposta, true, mContext, false);
                        }
                    } else {
                        // FOI REALIZADA NORMALMENTE... TEM FOTO E ESTÁ HABILITADA A CAPTURA?
                        if ((mActivity.localFoto != null) && (mActivity.nomeFoto != null)) {
                            // The photo is sent only after the record succeeded, when a file and
                            // name are set and the photo section is visible; its result replaces
                            // codWS, so the saved status and the toast follow the upload.
                            if (mActivity.mCslFoto.getVisibility() == View.VISIBLE) {

                                try {
                                    // SOBE A FOTO DO PEDESTRE
                                    codWS = sobeFotoApontamento(mActivity.sp, mActivity.localFoto, mActivity.nomeFoto, URL_GRV_FOTO);

                                    app.myPrintLog(TAG, TELA, "RealizaMarcacao > sobeFotoApontamento", "#1 SUCESSO!", true, mContext, false);

                                } catch (Exception ex) {
                                    // LIMITA TENTATIVAS → 2 (DUAS)
                                    try {
                                        // SOBE A FOTO DO PEDESTRE
                                        codWS = sobeFotoApontamento(mActivity.sp, mActivity.localFoto, mActivity.nomeFoto, URL_GRV_FOTO);

                                        // Second and last attempt; if it also throws, codWS keeps
                                        // the record's own HTTP code.
                                        app.myPrintLog(TAG, TELA, "RealizaMarcacao > sobeFotoApontamento", "#2 SUCESSO!", true, mContext, false);

                                    } catch (Exception ex2) {
                                        app.myPrintLog(TAG, TELA, "RealizaMarcacao > sobeFotoApontamento", ex2.getMessage(), true, mContext, false);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    // A call canceled by the timeout check was already saved there.
                    if (callMarcacao != null && callMarcacao.isCanceled()) return;

                    // Any other failure while sending or reading the response removes the pending
                    // timeout check. The record is then saved with status "0" as offline.
                    mActivity.online = false;

                    app.myPrintLog(TAG, TELA, "RealizaMarcacao > removeCallbacks handlerMarcacao", null, true, mContext, false);
                    handlerMarcacao.removeCallbacks(runnableMarcacao);

                    app.myPrintLog(TAG, TELA, "RealizaMarcacao", ex.getMessage(), true, mContext, false);
                    // Code "0" stores the record as unsent and brings the toast saying it will be
                    // retried at the next sync.
                    codWS = "0";
                }

                // Reached after a success, a 422, another error code or a failed request; codWS,
                // nsr and nsrp carry whatever the server answered.
                salvaApontamentoNoBancoLocal(nsr, nsrp, apontamento, codWS, progress, "COM INTERNET");

            } else {
                // SEM INTERNET...
                mActivity.online = false;

                // É PONTO?
                if (!mActivity.ehOcorrencia) {
                    try (ApontamentoDAO db = new ApontamentoDAO(mContext)) {
                        // Only clock entries count against the offline quota: the number of
                        // records not yet synchronized is checked against the permitted amount
                        // before saving.
                        int qtd = db.pegaApontamentosNaoSicronizados(mContext, false, true).size();
                        if (quantidadeDeMarcacoesOfflineEstaOK(qtd, mContext, mActivity.pegaQtdPermitida(mContext, false, false))) {
                            salvaApontamentoNoBancoLocal(null, null, apontamento, "0", progress, "PONTO > SEM INTERNET!");

                            mActivity.runOnUiThread(() -> {
                                if (!mActivity.isFinishing() && progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }
                            });
                        } else {
                            // Over the limit the record is not saved; the dialog closes and the
                            // button is enabled again.
                            mActivity.runOnUiThread(() -> {
                                if (!mActivity.isFinishing() && progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }

                                mActivity.mBtnConfirmar.setEnabled(true);
                            });
                        }
                    }
                } else {
                    // Occurrences are saved offline with no quota check.
                    salvaApontamentoNoBancoLocal(null, null, apontamento, "0", progress, "OCORRENCIA > SEM INTERNET!");

                    mActivity.runOnUiThread(() -> {
                        if (!mActivity.isFinishing() && progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                    });
                }
            }

            // Runs the messages already queued on this thread, such as a toast's, and then lets the
            // thread end.
            Objects.requireNonNull(Looper.myLooper()).quitSafely();
            Looper.loop();
        }).start();
    }

    /**
     * Stores the record with its status code, NSR values, origin "P" and the current online flag,
     * then reports the outcome and closes the screen. codWS must not be null: "200" counts as
     * accepted, and any other value, such as "0", "422" or the photo upload's result, counts as
     * waiting for the next sync. It runs on the worker thread, or on the main Looper after a
     * timeout.
     */
    private void salvaApontamentoNoBancoLocal(String nsr, String nsrP, Apontamento apontamento, String codWS, ProgressDialog progress, String ORIGEM_CHAMADA) {
        apontamento.setStatusCode(codWS);
        apontamento.setNsr(nsr);
        apontamento.setNsr_p(nsrP);
        apontamento.setOrigem("P");
        apontamento.setOnline(mActivity.online);

        try {
            try (ApontamentoDAO apontamentoDb = new ApontamentoDAO(mContext)) {
                apontamentoDb.insere(apontamento);
            }

            // AQUI NÓS ATUALIZAMOS O SHARED PREFERENCES SE CASO O APONTAMENTO VIER DA NOTIFICAÇÃO
            SharedPreferences.Editor editor = mActivity.sp.edit();
            // Copies the intent's veio_da_notificacao flag, false when absent, into the
            // preferences; commit writes it synchronously, before the screen closes.
            editor.putBoolean("veio_da_notificacao", mActivity.getIntent().getBooleanExtra("veio_da_notificacao", false));
            editor.commit();

            // Any code other than "200" is reported as not yet in the cloud; the record stays in
            // the local table either way.
            if (!codWS.equals("200")) {
                mActivity.runOnUiThread(() -> {
                    if (!mActivity.isFinishing() && (progress != null && progress.isShowing())) progress.dismiss();
                    exibeToast("Não foi possível salvar " + (!mActivity.ehOcorrencia ? "o registro de ponto" : "a ocorência") + " na nuvem no momento!\n\nTentaremos de novo na próxima sincronização.", mContext);
                });

            } else {
                mActivity.runOnUiThread(() -> {
                    if (!mActivity.isFinishing() && (progress != null && progress.isShowing())) progress.dismiss();
                    exibeToast(!mActivity.ehOcorrencia ? "Registro de ponto realizado com sucesso!" : "Ocorrência realizada com sucesso!", mContext);
                });
            }

            // DELONGA PARA O USUÁRIO ENTENDER QUE A OPERAÇÃO FOI REALIZADA
            if (!mActivity.ehOcorrencia) SystemClock.sleep(1750);

            // SE ESTIVER CONFIGURADO PARA USAR RECONHECIMENTO FACIAL → JÁ DEFINE COMO PRESENTE
            if (!mActivity.ehOcorrencia && MrcComplementarActivity.app.MY_REQUEST_FACIAL == 200) MrcComplementarActivity.app.MY_RESULT_FACIAL = 202;

            // After a 1750 ms pause for clock entries, the result code tells the starting screen
            // which kind was recorded: 101 for a clock entry, 102 for an occurrence.
            mActivity.setResult(!mActivity.ehOcorrencia ? 101 : 102); // MARCAÇÃO COMPLEMENTAR
            mActivity.finish();

        } catch (Exception ex) {
            app.myPrintLog(TAG, TELA, "salvaApontamentoNoBancoLocal", ex.getMessage(), true, mContext, false);

            // When the insert or anything after it fails, the screen stays open with the button
            // enabled, so the user can try again.
            runOnUiThread(() -> {
                if (!mActivity.isFinishing() && progress != null && progress.isShowing()) progress.dismiss();

                mActivity.mBtnConfirmar.setEnabled(true);
                exibeToast("Ocorreu uma falha ao salvar o apontamento no banco local.\nPor favor, tente novamente.", mContext);
            });
        }
    }

    /**
     * Returns the MD5 of the PIS (empty if unknown) followed by the local time as yyyyMMddHHmmss,
     * written as 32 lowercase hex digits; the same PIS within the same second gives the same hash.
     */
    private String geraCodHashDoApontamento() {
        try (PedestreDAO pedestreDb = new PedestreDAO(mContext)) {
            MessageDigest m = MessageDigest.getInstance("MD5");
            Pedestre pedestre = pedestreDb.pegaDadosDB("MrcComplementarHelper > geraCodHashDoApontamento");
            m.update((((pedestre != null && pedestre.getPis() != null) ? pedestre.getPis() : "") + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date())).getBytes());

            byte[] digest = m.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // The mask turns a signed byte into 0 to 255 so it prints as two digits: byte -1
                // becomes 255 and prints "ff", and byte 10 prints "0a".
                hexString.append(String.format("%02x", b & 0xff));
            }

            return hexString.toString();
        } catch (Exception e) {
            app.myPrintLog(TAG, TELA, "#1 geraCodHashDoApontamento", e.getMessage(), true, mContext, false);

            // If reading the pedestrian or hashing fails, the timestamp alone is hashed; if that
            // fails too, an empty string is returned.
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.update(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()).getBytes());

                byte[] digest = m.digest();
                StringBuilder hexString = new StringBuilder();
                for (byte b : digest) {
                    hexString.append(String.format("%02x", b & 0xff));
                }

                return hexString.toString();

            } catch (Exception ex) {
                app.myPrintLog(TAG, TELA, "#2 geraCodHashDoApontamento", ex.getMessage(), true, mContext, false);
                return "";
            }
        }
    }
}
