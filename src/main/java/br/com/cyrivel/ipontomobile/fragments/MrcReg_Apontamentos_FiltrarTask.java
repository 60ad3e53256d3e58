/*
 * Runs one background load of apontamentos for MrcReg_ApontamentosFragment and writes results into
 * that fragment's views and fields. onPreExecute shows the progress bar. doInBackground reads the
 * filter type from the radio group, fetches records through ApontamentoDAO and the pedestrian
 * through PedestreDAO, then posts either a centred not-found message or the total plus one
 * montaLayout call per record. onPostExecute and onCancelled both clear myFragment.task and hide
 * the progress bar, so either ending leaves the fragment in the same state.
 */
package br.com.cyrivel.ipontomobile.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import java.util.List;

class MrcReg_Apontamentos_FiltrarTask extends AsyncTask<String, Void, Boolean> {

    MrcReg_ApontamentosFragment myFragment;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (myFragment.getActivity() != null) {
            // Skipped when the fragment is detached, which otherwise would make getActivity()
            // return null.
            myFragment.getActivity().runOnUiThread(() -> myFragment.mProgressBar.setVisibility(View.VISIBLE));
        }
    }

    MrcReg_Apontamentos_FiltrarTask(MrcReg_ApontamentosFragment myFragment) {
        this.myFragment = myFragment;
    }

    @Override
    protected Boolean doInBackground(String... strings) {


        /* Pega o tipo escolhido no "mRdgTipo", quando ele estiver visivel. */
        if (myFragment.mRdgTipo != null) {
            if (myFragment.mRdgTipo.getVisibility() == View.VISIBLE) {
                int id = myFragment.mRdgTipo.getCheckedRadioButtonId();
                // The ponto radio button gives 0 and any other checked id, including none, gives
                // 1. When the group is null or hidden, the previous oQueVaiSerFiltrado value is
                // kept.
                myFragment.oQueVaiSerFiltrado = (id == R.id.mrcRegMP_rdb_ponto ? 0 : 1);
            }
        }

        // Esse DAO busca os apontamentos.
        ApontamentoDAO adao = new ApontamentoDAO(myFragment.getActivity());
        // At least two arguments are needed; execute() with fewer throws
        // ArrayIndexOutOfBoundsException here.
        final List<Apontamento> dados = adao.pegaDadosDB(strings[0], strings[1], myFragment.oQueVaiSerFiltrado);
        PedestreDAO pdao = new PedestreDAO(myFragment.getActivity());
        final Pedestre p = pdao.pegaDadosDB("MrcReg_ApontamentosFiltrar > doInBackground");

        // A null list and an empty list are both treated as no results.
        if (dados == null || dados.size() == 0) {

            if (myFragment.getActivity() != null) {

                myFragment.getActivity().runOnUiThread(() -> {
                    // Cria tv com o aviso para ser adicionado no layout
                    TextView tv = new TextView(myFragment.getActivity());
                    tv.setTypeface(Typeface.createFromAsset(myFragment.getActivity().getAssets(), "fonts/goodtime.ttf"));
                    tv.setText(R.string.marcacoes_nao_encontradas);
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    DisplayMetrics metrics = myFragment.getResources().getDisplayMetrics();
                    // Screens at 240 dpi or lower get 14sp text and denser screens get 20sp.
                    if (metrics.densityDpi <= 240) {
                        tv.setTextSize(14f);
                    } else {
                        tv.setTextSize(20f);
                    }
                    tv.setTextColor(Color.RED);
                    tv.setLineSpacing(1, 2);

                    myFragment.mTotal.setText(R.string.total_marcacoes);

                    // Setting the minimum height to the scroll view's height lets Gravity.CENTER
                    // place the message in the middle of the visible area instead of at the top.
                    myFragment.myLayout.setMinimumHeight(myFragment.scrollView.getHeight());
                    myFragment.myLayout.setGravity(Gravity.CENTER);
                    myFragment.myLayout.forceLayout();
                    myFragment.myLayout.addView(tv);
                });
            }

        } else {
            if (myFragment.getActivity() != null) {
                myFragment.getActivity().runOnUiThread(() -> myFragment.mTotal.setText(String.format("Total de marcações encontradas: %s", dados.size())));
            }

            // montaLayout runs on this background thread once per record, and every record gets
            // the same Pedestre p.
            for (Apontamento dado : dados) {
                myFragment.montaLayout(dado, p, myFragment.myLayout);
            }
        }

        // Always returns true, so onPostExecute receives no success or failure signal.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        myFragment.task = null;

        if (myFragment.getActivity() != null) {
            myFragment.getActivity().runOnUiThread(() -> myFragment.mProgressBar.setVisibility(View.GONE));
        }

        super.onPostExecute(aBoolean);
    }

    /**
     * Mirrors onPostExecute so a cancelled load also clears the task reference and hides the
     * progress bar.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d("minha", "Cancelando Task ... APONTAMENTOS");

        myFragment.task = null;

        if (myFragment.getActivity() != null) {
            myFragment.getActivity().runOnUiThread(() -> myFragment.mProgressBar.setVisibility(View.GONE));
        }
    }
}
