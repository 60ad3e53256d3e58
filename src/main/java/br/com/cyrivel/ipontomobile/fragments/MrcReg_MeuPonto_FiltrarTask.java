/*
 * Runs a background job that turns the fragment's DE to ATE range into one row per day inside
 * myLayout. onPreExecute disables the fragment's navigation and OK buttons. doInBackground walks
 * each date, loads that day's records from ApontamentoDAO and fills an inflated row through the
 * fragment's preencheHora and montaLayout, or builds an occurrence row itself. onPostExecute and
 * onCancelled set the fragment's task back to null, which lets filtrar start the next run.
 */
package br.com.cyrivel.ipontomobile.fragments;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;

import java.util.List;

import org.joda.time.LocalDate;

class MrcReg_MeuPonto_FiltrarTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * This is the fragment whose views, mode and task field the job reads and writes.
     */
    MrcReg_MeuPontoFragment myFragment;

    MrcReg_MeuPonto_FiltrarTask(MrcReg_MeuPontoFragment myFragment){
        this.myFragment = myFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the progress bar and disables the four buttons until onPostExecute enables them
        // again.
        myFragment.requireActivity().runOnUiThread(() -> {
            myFragment.mProgressBar.setVisibility(View.VISIBLE);
            myFragment.mBtnOK.setEnabled(false);
            myFragment.mBtnAnterior.setEnabled(false);
            myFragment.mBtnPadrao.setEnabled(false);
            myFragment.mBtnProximo.setEnabled(false);
        });

    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        try{

            // Converts dd/MM/yyyy into yyyy-MM-dd so that LocalDate can parse it.
            String[] txDeArr = myFragment.mDe.getText().toString().split("/");
            String txDeStr = (txDeArr[2] +"-"+ txDeArr[1] +"-"+ txDeArr[0]);
            LocalDate txDeDate = new LocalDate(txDeStr);

            String[] txAteArr = myFragment.mAte.getText().toString().split("/");
            String txAteStr = (txAteArr[2] +"-"+ txAteArr[1] +"-"+ txAteArr[0]);
            LocalDate txAteDate = new LocalDate(txAteStr);

            LayoutInflater inflater = LayoutInflater.from(myFragment.getActivity());
            ConstraintLayout inflateMain = null;

            //Atualiza a variável que pegará os dados de Ponto/Ocorrência das Datas selecionadas no filtro
            if(myFragment.mRdgTipo != null  && myFragment.mRdgTipo.getVisibility() == View.VISIBLE ) {
                // The mode is read from the radio group only while it is visible, and otherwise
                // the fragment's current value stays.
                myFragment.oQueVaiSerFiltrado = myFragment.mRdgTipo.getCheckedRadioButtonId() == R.id.mrcRegMP_rdb_ponto ? 0 : 1;
            }

            // Both ends are included. Example: 06/02/Y to 05/03/Y produces a row for every day in
            // between.
            while (txDeDate.isBefore(txAteDate) || txDeDate.isEqual(txAteDate)) {

                ApontamentoDAO dbApont = new ApontamentoDAO(myFragment.getActivity());
                List<Apontamento> lstApont = dbApont.pegaApontamentosDoDia(txDeDate, myFragment.oQueVaiSerFiltrado);

                // A null list gives a day row with only the first line of slots and status -1, so
                // the status view is left unchanged.
                if (lstApont == null) {
                    //Não tem ponto na data ou ela não existe
                    inflateMain = (ConstraintLayout) inflater.inflate(R.layout.inflate_mrcreg_meuponto, myFragment.myLayout, false);
                    //Exibe apenas a primeira linha de pontos
                    inflateMain.findViewById(R.id.mrcRegMP_rll_horaPontos).setVisibility(View.VISIBLE);
                    inflateMain.findViewWithTag("4").setVisibility(View.GONE);
                    inflateMain.findViewById(R.id.mrcRegMP_lnl_linha2).setVisibility(View.GONE);
                    myFragment.montaLayout(txDeDate.toString(), myFragment.myLayout, -1, inflateMain);

                } else if (myFragment.oQueVaiSerFiltrado == 0) {

                    // Caps the number of punch slots per day at 10 unless getQtd_online supplies a
                    // number. A non-numeric value throws and ends the whole walk through the outer
                    // catch.
                    int qtdSimples = 10;

                    //Pega a quantidade de linhas definidas para leitura de Pontos
                    String txSimples = new PedestreDAO(myFragment.requireContext())
                            .pegaDadosDB("MrcReg_MeuPontoFiltrar > doInBackground").getQtd_online();
                    if (txSimples != null) qtdSimples = Integer.parseInt(txSimples);

                    // An empty list gives qtdLinha 0 and no row for that day.
                    int qtdLinha = Math.min(lstApont.size(), qtdSimples), counter = 0;
                    String strCounter = "0";

                    for (int i = 0; i < qtdLinha; i++) {
                        if (i == 0) {
                            counter = i;
                            strCounter = String.valueOf(counter);
                            inflateMain = (ConstraintLayout) inflater.inflate(R.layout.inflate_mrcreg_meuponto, myFragment.myLayout, false);
                            inflateMain.findViewById(R.id.mrcRegMP_rll_horaPontos).setVisibility(View.VISIBLE);
                            inflateMain.findViewWithTag("4").setVisibility(View.GONE);
                            inflateMain.findViewById(R.id.mrcRegMP_lnl_linha2).setVisibility(View.GONE);
                            inflateMain.findViewById(R.id.mrcRegMP_lnl_linha3).setVisibility(View.GONE);
                            inflateMain.findViewById(R.id.mrcRegMP_lnl_linha4).setVisibility(View.GONE);
                        }

                        myFragment.preencheHora(strCounter, lstApont.get(i).getHoraPonto(), inflateMain);
                        counter++;

                        // When the last slot is filled the row is finished with i as its status.
                        // Example: three records fill slots "0" to "2", and then montaLayout gets
                        // 2, so ball_impar is used.
                        if (counter < qtdLinha) {
                            strCounter = String.valueOf(counter);
                        } else {
                            myFragment.montaLayout(lstApont.get(i).getDataPonto(), myFragment.myLayout, i, inflateMain);
                        }
                    }
                }else{
                    //Exibe as ocorrências
                    ConstraintLayout inflateOcorrencias = (ConstraintLayout) inflater.inflate(R.layout.inflate_mrcreg_meuponto, myFragment.myLayout, false);
                    // All of the day's occurrence times are joined with two spaces into one text
                    // field, and the row is added when the last record is reached.
                    TextView ttvHoraOcorrencias = null;
                    StringBuilder sTexto = new StringBuilder();
                    int counter;
                    for (counter = 0; counter < lstApont.size(); counter++){
                        if(counter == 0) {
                            inflateMain = (ConstraintLayout) inflater.inflate(R.layout.inflate_mrcreg_meuponto, myFragment.myLayout, false);
                            ttvHoraOcorrencias = inflateOcorrencias.findViewById(R.id.mrcRegMP_ttv_horaOcorrencias);
                            ttvHoraOcorrencias.setVisibility(View.VISIBLE);
                        }

                        sTexto.append(myFragment.ajustaHora(lstApont.get(counter).getHoraPonto()));
                        sTexto.append("  ");

                        if(counter == lstApont.size() - 1) {
                            TextView ttvDataPonto = inflateOcorrencias.findViewById(R.id.mrcRegMP_ttv_dataPonto);
                            // The date label uses the last record's date, and an empty list adds
                            // no row.
                            LocalDate mDate = new LocalDate(lstApont.get(counter).getDataPonto());
                            ttvDataPonto.setText(String.format("%s - %s", myFragment.ajustaData2(lstApont.get(counter).getDataPonto()), myFragment.pegaDescDia(mDate.getDayOfWeek())));
                            ttvHoraOcorrencias.setText(sTexto.toString());
                            myFragment.requireActivity().runOnUiThread(() -> myFragment.myLayout.addView(inflateOcorrencias));
                        }
                    }
                }
                // Moves to the next day; days are added one at a time until the date passes ATE.
                txDeDate = txDeDate.plusDays(1);
            }
        }catch (Exception e){
            // Any exception is logged and ends the walk. Rows already added stay in place, and
            // true is still returned.
            Log.d("minha", "[MrcReg_MeuPonto_FiltrarTask] > doInBackground > T/C :: "+ e.getMessage());
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean resp) {
        super.onPostExecute(resp);
        // Clearing task lets the next filtrar call start a new run.
        myFragment.task = null;
        if(myFragment.getActivity() != null) {
            myFragment.getActivity().runOnUiThread(() -> {
                myFragment.mProgressBar.setVisibility(View.GONE);
                myFragment.mBtnOK.setEnabled(true);
                myFragment.mBtnAnterior.setEnabled(true);
                myFragment.mBtnPadrao.setEnabled(true);
                myFragment.mBtnProximo.setEnabled(true);
            });
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d("minha", "Cancelando Task ... MEU PONTO");
        // On cancellation the task reference is cleared and the progress bar is hidden if it still
        // exists.
        myFragment.task = null;
        if(myFragment.getActivity() != null) {
            myFragment.getActivity().runOnUiThread(() -> {
                if(myFragment.mProgressBar != null) {
                    myFragment.mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
