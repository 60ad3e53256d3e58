/*
 * Lists the markings of a chosen period as cards. onCreateView reads the stored pedestrian to
 * decide whether the type selector shows and to compute the default period, then filters at once.
 * Each date field opens a date picker, and OK filters again. filtrar clears the list and starts
 * MrcReg_Apontamentos_FiltrarTask with the two dd/MM/yyyy texts. montaLayout builds one card and
 * posts it to the UI thread.
 */
package br.com.cyrivel.ipontomobile.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Aba "Demonstrativos": cada marcação do período (mDe a mAte, dd/MM/yyyy) com data, hora, endereço e coordenadas.
 */
public class MrcReg_ApontamentosFragment extends BaseFragment {

    /**
     * filtrar starts a task only while this is null.
     */
    protected MrcReg_Apontamentos_FiltrarTask task;
    protected ProgressBar mProgressBar;
    protected RadioGroup mRdgTipo;
    protected int oQueVaiSerFiltrado = 0;
    protected TextView mTotal, mDe, mAte;
    protected LinearLayout myLayout;
    protected ScrollView scrollView;

    /**
     * The page number goes in the arguments bundle so it survives recreation of the fragment.
     */
    public static MrcReg_ApontamentosFragment newInstance(int num) {
        Bundle args = new Bundle();
        args.putInt("num", num);
        MrcReg_ApontamentosFragment f = new MrcReg_ApontamentosFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mrcreg_apontamentos, container, false);

        mProgressBar = view.findViewById(R.id.mrcRegAP_progress1);
        mTotal = view.findViewById(R.id.mrcRegAP_ttv_total);
        myLayout = view.findViewById(R.id.mrcRegAP_lnl_principal);
        scrollView = view.findViewById(R.id.mrcRegAP_scv_principal);
        mDe = view.findViewById(R.id.mrcRegAP_ttv_de);
        mDe.setOnClickListener(v -> escolheData(mDe));
        mAte = view.findViewById(R.id.mrcRegAP_ttv_ate);
        mAte.setOnClickListener(v -> escolheData(mAte));
        view.findViewById(R.id.mrcRegAP_btn_ok).setOnClickListener(v -> filtrar());

        // O período padrão vai do dia de abertura do ponto do período atual até hoje, como na aba Tabela.
        int diaAbertura = 1;
        mRdgTipo = view.findViewById(R.id.mrcRegAP_rdg_tipo);
        try (PedestreDAO db = new PedestreDAO(requireContext())) {
            Pedestre p = db.pegaDadosDB("MrcReg_ApontamentosFrag > onCreateView");
            // The type selector stays visible only when occurrence control is "S", or when no
            // pedestrian is stored.
            if (p != null && !"S".equals(p.getControleOcorrencia())) {
                mRdgTipo.setVisibility(View.GONE);
            }
            // Any failure here, such as a missing pedestrian or a non-numeric day, is swallowed
            // and the day stays 1.
            diaAbertura = Integer.parseInt(p.getDiaAberturaPonto());
        } catch (Exception ignored) {}

        LocalDate hoje = new LocalDate();
        // Example: with opening day 20, on the 5th the period starts on the 20th of last month,
        // and on the 25th it starts on the 20th of this month. minusMonths also crosses into the
        // previous year in January.
        LocalDate inicio = hoje.getDayOfMonth() < diaAbertura ? hoje.minusMonths(1) : hoje;
        mDe.setText(String.format(Locale.getDefault(), "%02d/%02d/%d", diaAbertura, inicio.getMonthOfYear(), inicio.getYear()));
        mAte.setText(hoje.toString("dd/MM/yyyy"));

        filtrar();
        return view;
    }

    private void escolheData(TextView campo) {
        Calendar cal = Calendar.getInstance();
        // DatePicker months count from 0, hence m + 1. The picker opens on today, not on the
        // field's current text.
        new DatePickerDialog(requireActivity(), (picker, y, m, d) -> campo.setText(String.format(Locale.getDefault(), "%02d/%02d/%d", d, m + 1, y)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Uma filtragem por vez, como na aba Tabela.
     */
    private void filtrar() {
        // The list is cleared even when no new task starts.
        myLayout.removeAllViews();
        if (task == null) {
            task = new MrcReg_Apontamentos_FiltrarTask(this);
            task.execute(mDe.getText().toString(), mAte.getText().toString());
        }
    }

    /**
     * Monta o cartão da marcação fora da thread da tela e o adiciona nela.
     */
    protected void montaLayout(Apontamento apontamento, Pedestre pedestre, LinearLayout layout) {
        if (getActivity() == null) return;
        // The parent is passed for layout params, but the card is not attached, so the addView
        // below happens on the UI thread.
        View cartao = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_mrcreg_apontamento, layout, false);
        ((TextView) cartao.findViewById(R.id.mrcRegAP_ttv_dataHora)).setText(ajustaData(apontamento.getDataPonto() + " " + apontamento.getHoraPonto()));
        String endereco = apontamento.getEndereco() != null && !apontamento.getEndereco().isEmpty() ? apontamento.getEndereco() : "---";
        // With an occurrence description, that text goes on a line above the address.
        if (apontamento.getDscOcorrencia() != null) endereco = apontamento.getDscOcorrencia() + "\n" + endereco;
        ((TextView) cartao.findViewById(R.id.mrcRegAP_ttv_endereco)).setText(endereco);
        ((TextView) cartao.findViewById(R.id.mrcRegAP_ttv_coordenadas)).setText(arrumaCoordenadas(apontamento.getCoordenadas()));
        ((TextView) cartao.findViewById(R.id.mrcRegAP_ttv_nsr)).setText(apontamento.getNsr() != null ? "NSR " + completaComZeros(apontamento.getNsr(), "9") : "");
        // Only addView is posted to the UI thread; the card's views are filled on the calling
        // thread.
        getActivity().runOnUiThread(() -> layout.addView(cartao));
    }
}
