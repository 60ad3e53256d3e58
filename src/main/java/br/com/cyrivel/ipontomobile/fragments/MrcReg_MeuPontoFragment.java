/*
 * Lists the user's punch times or occurrences day by day for a date range kept as dd/MM/yyyy text
 * in mDe and mAte. The range follows a start-of-period day loaded from PedestreDAO, and the
 * previous, next and default buttons move it or reset it. filtrar starts one
 * MrcReg_MeuPonto_FiltrarTask at a time. That task reads mDe, mAte and mRdgTipo and calls back
 * preencheHora and montaLayout to add one row per day to myLayout. The fields task, cont and
 * oQueVaiSerFiltrado are shared with the task and the click handlers.
 */
package br.com.cyrivel.ipontomobile.fragments;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.LocalDate;

public class MrcReg_MeuPontoFragment extends BaseFragment {

    /**
     * Holds the most recently built picker; the DE and ATE handlers each replace it when clicked.
     */
    private DatePickerDialog datePickerDialog;
    MyApplication app = MyApplication.getInstance();
    protected MrcReg_MeuPonto_FiltrarTask task;
    protected ProgressBar mProgressBar;
    protected Button mBtnOK;
    protected Button mBtnAnterior;
    protected Button mBtnProximo;
    protected Button mBtnPadrao;
    protected TextView mDe,mAte;
    protected RadioGroup mRdgTipo;
    protected LinearLayout myLayout;
    /**
     * Day written into ATE by the previous and next handlers: a month length when the period
     * starts on day 1, otherwise one less than the start day.
     */
    private int diaAberturaPontoTemp;
    /**
     * Start-of-period day; it stays 1 when the stored value cannot be read or parsed.
     */
    private int diaAberturaPontoInt = 1;
    private String diaAberturaPontoStr = "1";
    /**
     * Navigation counter. filtroPadrao sets it to 0, next adds 1 and previous only steps while it
     * is above -3, so three previous steps are allowed from the default range.
     */
    protected int cont = 0;
    /**
     * 0 selects punch records and 1 selects occurrences; the task sets it from mRdgTipo and
     * onSaveInstanceState stores it.
     */
    protected int oQueVaiSerFiltrado = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps field values such as task and cont across a configuration change, while the views
        // are still inflated again in onCreateView.
        setRetainInstance(true);
    }

    /**
     * Puts num into the arguments bundle under the key "num".
     */
    public static MrcReg_MeuPontoFragment newInstance(int num) {
        Bundle args = new Bundle();
        args.putInt("num", num);
        MrcReg_MeuPontoFragment f = new MrcReg_MeuPontoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mrcreg_meuponto, container, false);

        mProgressBar = view.findViewById(R.id.mrcRegMP_progress1);

        // Any exception here is ignored, including a null Pedestre or a non-numeric day, and the
        // start day keeps its defaults of 1 and "1".
        try (PedestreDAO db = new PedestreDAO(requireActivity())) {
            Pedestre p = db.pegaDadosDB("MrcReg_MeuPontoFrag > onCreateView");
            diaAberturaPontoInt = Integer.parseInt(p.getDiaAberturaPonto());
            // Ajusta o Dia de Abertura para ser exibido na DatPicker ao lado da palavra DE
            // formato será sempre 01/MM/yyyy ou 06/MM/yyyy, por exemplo.
            diaAberturaPontoStr = String.format(Locale.getDefault(), "%02d", diaAberturaPontoInt);
        } catch (Exception ignored) {}

        //inicializa a tela
        return instanciaComponentes(view);
    }

    /**
     * mDe and mAte must be found before filtroPadrao runs, because it writes the default range
     * into them.
     */
    private View instanciaComponentes(View view) {

        myLayout = view.findViewById(R.id.mrcRegMP_lnl_principal);

        mDe = view.findViewById(R.id.mrcRegMP_ttv_de);
        mDe.setOnClickListener(eaClickDe());
        mAte = view.findViewById(R.id.mrcRegMP_ttv_ate);
        mAte.setOnClickListener(eaClickAte());
        mBtnOK = view.findViewById(R.id.mrcRegMP_btn_ok);
        mBtnOK.setOnClickListener(eaClickOK());
        filtroPadrao();

        mBtnAnterior = view.findViewById(R.id.mrcRegMP_btn_anterior);
        mBtnAnterior.setOnClickListener(eaClickAnterior());

        mBtnProximo = view.findViewById(R.id.mrcRegMP_btn_proximo);
        mBtnProximo.setOnClickListener(eaClickProximo());

        mBtnPadrao = view.findViewById(R.id.mrcRegMP_btn_padrao);
        mBtnPadrao.setOnClickListener(eaClickPadrao());

        mRdgTipo = view.findViewById(R.id.mrcRegMP_rdg_tipo);
        // Starts in punch mode; the task changes this only while the radio group is visible.
        oQueVaiSerFiltrado = 0;

        try (PedestreDAO db = new PedestreDAO(requireContext())) {
            Pedestre p = db.pegaDadosDB("MrcReg_MeuPontoFrag > instanciaComponentes");
            // The type selector stays visible only when getControleOcorrencia is "S", and a null
            // record or null value also leaves it visible.
            if (p != null && p.getControleOcorrencia() != null) {
                if (!p.getControleOcorrencia().equals("S")) {
                    mRdgTipo.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the saved range and type replace the default range that
        // instanciaComponentes wrote, and then the list is rebuilt.
        if(savedInstanceState != null) {
            mDe.setText(savedInstanceState.getString("inst_de"));
            mAte.setText(savedInstanceState.getString("inst_Ate"));
            if(mRdgTipo != null) mRdgTipo.check(savedInstanceState.getInt("tipo") == 0 ? R.id.mrcRegMP_rdb_ponto : R.id.mrcRegMP_rdb_ocorrencia);
        }
        filtrar();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("inst_de", mDe.getText().toString());
        outState.putString("inst_Ate", mAte.getText().toString());
        outState.putInt("tipo", oQueVaiSerFiltrado);
    }

    /**
     * Resets to the default range and reloads.
     */
    private View.OnClickListener eaClickPadrao() { return view -> {
            filtroPadrao();
            filtrar();
        };
    }

    private View.OnClickListener eaClickProximo() { return view -> {
            try {

                // This counts up on every click, even when the range does not change, and so it
                // adds to the steps the previous button allows.
                cont++;

                //Pega o mês seguinte ao início do filtro
                String[] txDeArr = mDe.getText().toString().split("/");
                String txDeStr = (txDeArr[2] +"-"+ txDeArr[1] +"-"+ txDeArr[0]);
                // New DE is one month after the current DE, and its day is replaced by the start
                // day below.
                LocalDate txDeDate = new LocalDate(txDeStr).plusMonths(1);

                //Pega mês filtro atual
                String[] txAteArr = mAte.getText().toString().split("/");
                String txAteStr = (txAteArr[2] +"-"+ txAteArr[1] +"-"+ txAteArr[0]);
                LocalDate txAteDate = new LocalDate(txAteStr);

                //Pega data atual
                LocalDate dAtual = new LocalDate();

                // Month and year are compared together. If Ate is in the current month, the range
                // falls back to the default. If it is in a later month, nothing changes.
                if(!txAteDate.withDayOfMonth(1).isBefore(dAtual.withDayOfMonth(1))) {
                    // Months are compared after setting both dates to day 1, so only year and
                    // month count.
                    if(txAteDate.withDayOfMonth(1).isEqual(dAtual.withDayOfMonth(1))) {
                        //Se a data estiver no mês atual, volta ao filtro padrão
                        filtroPadrao();
                        filtrar();
                    }
                } else {
                    //Atualiza o intervalo do mês seguinte
                    mDe.setText(String.format(Locale.getDefault(), "%s/%s/%s", diaAberturaPontoStr, String.format(Locale.getDefault(), "%02d",txDeDate.getMonthOfYear()), txDeDate.getYear()));

                    LocalDate dTemp;

                    // With start day 1 the period is a calendar month and ATE is that month's last
                    // day. Example: DE 01/02/Y becomes 01/03/Y and ATE becomes 31/03/Y.
                    if (diaAberturaPontoInt == 1){
                        dTemp = new LocalDate(txDeDate);
                        //Se for mês com 31 dias
                        if(dTemp.getMonthOfYear() == 1 || dTemp.getMonthOfYear() == 3 || dTemp.getMonthOfYear() == 5 || dTemp.getMonthOfYear() == 7 ||
                                dTemp.getMonthOfYear() == 8 || dTemp.getMonthOfYear() == 10 || dTemp.getMonthOfYear() == 12)
                            diaAberturaPontoTemp = 31;
                        else
                            if (dTemp.getMonthOfYear()  == 2){
                                //Se for ano bissexto tem 29 dias
                                if (ehAnoBissexto(dTemp.getYear())) diaAberturaPontoTemp = 29;
                                    //Se não for ano bissexto tem 28
                                else diaAberturaPontoTemp = 28;
                            } else
                                diaAberturaPontoTemp = 30;
                    } else {
                        // Otherwise ATE is the day before the start day in the next month. Example
                        // with start day 6: DE 06/02/Y becomes 06/03/Y and ATE becomes 05/04/Y.
                        dTemp = txDeDate.plusMonths(1);
                        diaAberturaPontoTemp = diaAberturaPontoInt -1;
                    }

                    //Atualiza o intervalo do mês seguinte
                    mAte.setText(String.format(Locale.getDefault(), "%s/%s/%s", String.format(Locale.getDefault(), "%02d",diaAberturaPontoTemp),
                            String.format(Locale.getDefault(), "%02d",dTemp.getMonthOfYear()), dTemp.getYear()));

                    filtrar();
                }

            } catch (Exception e) {
                // Text that is not in dd/MM/yyyy form makes the split or parse throw, and the
                // error is only logged.
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "eaClickProximo", e.getMessage(), true, requireContext(), false);
            }
        };
    }

    private View.OnClickListener eaClickAnterior() { return view -> {
            try {

                String[] txDeArr = mDe.getText().toString().split("/");
                String txDeStr = (txDeArr[2] +"-"+ txDeArr[1] +"-"+ txDeArr[0]);
                // The previous period starts one month before the current DE. Example with start
                // day 6: DE 06/03/Y gives DE 06/02/Y and ATE 05/03/Y.
                LocalDate txDeDate = new LocalDate(txDeStr).minusMonths(1);

                // Past the limit the click does nothing and the range stays as it is.
                if (cont > -3) {
                    cont--;

                    //Atualiza o intervalo do mês anterior
                    mDe.setText(String.format(Locale.getDefault(), "%s/%s/%s", diaAberturaPontoStr,
                            String.format(Locale.getDefault(), "%02d",txDeDate.getMonthOfYear()), txDeDate.getYear()));

                    LocalDate dTemp;

                    // Same end-day rule as in the next handler. Example with start day 1: DE
                    // 01/03/Y gives 01/02/Y, with ATE 29/02/Y in a leap year and 28/02/Y
                    // otherwise.
                    if (diaAberturaPontoInt == 1){
                        dTemp = new LocalDate(txDeDate);
                        //Se for mês com 31 dias
                        if(dTemp.getMonthOfYear() == 1 || dTemp.getMonthOfYear() == 3 || dTemp.getMonthOfYear() == 5 || dTemp.getMonthOfYear() == 7 ||
                                dTemp.getMonthOfYear() == 8 || dTemp.getMonthOfYear() == 10 || dTemp.getMonthOfYear() == 12)
                            diaAberturaPontoTemp = 31;
                        else
                            if (dTemp.getMonthOfYear()  == 2){
                                //Se for ano bissexto tem 29 dias
                                if (ehAnoBissexto(dTemp.getYear())) diaAberturaPontoTemp = 29;
                                //Se não for ano bissexto tem 28
                                else diaAberturaPontoTemp = 28;
                            } else
                                diaAberturaPontoTemp = 30;
                    } else {
                        dTemp = txDeDate.plusMonths(1);
                        diaAberturaPontoTemp = diaAberturaPontoInt -1;
                    }

                    //Atualiza o intervalo do mês anterior
                    mAte.setText(String.format(Locale.getDefault(), "%s/%s/%s", String.format(Locale.getDefault(), "%02d",diaAberturaPontoTemp),
                            String.format(Locale.getDefault(), "%02d",dTemp.getMonthOfYear()), dTemp.getYear()));

                    filtrar();
                }
            } catch (Exception e) {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "eaClickAnterior", e.getMessage(), true, requireContext(), false);
            }
        };
    }

    private View.OnClickListener eaClickOK() { return view -> {
            myLayout.removeAllViews();
            filtrar();
        };
    }

    private View.OnClickListener eaClickDe() { return view -> {
            Calendar cal = Calendar.getInstance();
            int ano = cal.get(Calendar.YEAR);
            int mes = cal.get(Calendar.MONTH);

                // Opens on the current year and month with the start day preselected. Calendar
                // months run from 0, so m+1 is written to keep MM as 01 to 12.
                this.datePickerDialog = new DatePickerDialog(requireActivity(),
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        (view1, y, m, d) -> mDe.setText(String.format(Locale.getDefault(), "%s/%s/%s", String.format(Locale.getDefault(), "%02d", d),
                                String.format(Locale.getDefault(), "%02d", m+1) , y)),
                        ano, mes, diaAberturaPontoInt);

            if (datePickerDialog.getWindow() != null){
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            datePickerDialog.show();
        };
    }

    private View.OnClickListener eaClickAte() { return view -> {
            Calendar cal=Calendar.getInstance();
            int ano = cal.get(Calendar.YEAR);
            int mes = cal.get(Calendar.MONTH);
            int dia = cal.get(Calendar.DATE);

                // Opens on today's date and writes the picked day into ATE as dd/MM/yyyy.
                this.datePickerDialog = new DatePickerDialog(requireActivity(),
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        (view1, y, m, d) -> mAte.setText(String.format(Locale.getDefault(), "%s/%s/%s", String.format(Locale.getDefault(), "%02d", d),
                                String.format(Locale.getDefault(), "%02d", m+1) , y)),
                        ano, mes, dia);
            if (datePickerDialog.getWindow() != null) {
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            datePickerDialog.show();
        };
    }

    /**
     * Clears the rows first. When a task is already running it only shows the progress bar and
     * starts no second task, because task becomes null again only in the task's onPostExecute or
     * onCancelled.
     */
    private void filtrar() {
        myLayout.removeAllViews();

        if (this.task == null) {
            this.task = new MrcReg_MeuPonto_FiltrarTask(this);
            this.task.execute();
        } else {
            this.mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the period that contains today: DE is the most recent start day on or before today
     * and ATE is today. Example with start day 6: on the 3rd of March DE is 06/02/Y, on the 10th
     * it is 06/03/Y, and on the 3rd of January it is 06/12 of the year before.
     */
    private void filtroPadrao() {
        cont = 0;

        Calendar cal=Calendar.getInstance();
        int anoActual = cal.get(Calendar.YEAR);
        int mesActual = cal.get(Calendar.MONTH);
        int diaActual = cal.get(Calendar.DAY_OF_MONTH);

        if (diaActual < diaAberturaPontoInt){
            if (mesActual == 0) {
                mDe.setText(String.format(Locale.getDefault(), "%s/%s/%s", diaAberturaPontoStr, String.format(Locale.getDefault(), "%02d", 12), anoActual-1));
            } else {
                mDe.setText(String.format(Locale.getDefault(), "%s/%s/%s", diaAberturaPontoStr, String.format(Locale.getDefault(), "%02d", mesActual), anoActual));
            }
        } else {
            mDe.setText(String.format(Locale.getDefault(), "%s/%s/%s", diaAberturaPontoStr, String.format(Locale.getDefault(), "%02d",mesActual+1), anoActual));
        }

        mAte.setText(String.format(Locale.getDefault(), "%s/%s/%s", String.format(Locale.getDefault(), "%02d",diaActual), String.format(Locale.getDefault(), "%02d",mesActual+1), anoActual));
    }

    private boolean ehAnoBissexto(int year) {
        // Gregorian rule: divisible by 4 and not by 100, or divisible by 400.
        return (((0 == year % 4) && (0 != year % 100)) || ((0 == year % 400)));
    }

    /**
     * contagem is a slot index matched to view tags. Slots 0 to 3 are on the first line, and slot
     * 4 is hidden until filled. Slots 5 to 9, 10 to 14 and 15 onward sit in linha2, linha3 and
     * linha4, and each line is shown when its first slot is filled. Example: "7" is written into
     * the tag "7" view inside linha2.
     */
    protected void preencheHora(String contagem, String hora, ConstraintLayout inflateMain) {
        if (Integer.parseInt(contagem) > 14) {
            LinearLayout layout = inflateMain.findViewById(R.id.mrcRegMP_lnl_linha4);
            if (Integer.parseInt(contagem) == 15) layout.setVisibility(View.VISIBLE);
            TextView ttv = layout.findViewWithTag(contagem);
            ttv.setText(ajustaHora(hora));

        } else if (Integer.parseInt(contagem) > 9) {
            LinearLayout layout = inflateMain.findViewById(R.id.mrcRegMP_lnl_linha3);
            if (Integer.parseInt(contagem) == 10) layout.setVisibility(View.VISIBLE);
            TextView ttv = layout.findViewWithTag(contagem);
            ttv.setText(ajustaHora(hora));

        } else if (Integer.parseInt(contagem) > 4) {
            LinearLayout layout = inflateMain.findViewById(R.id.mrcRegMP_lnl_linha2);
            if (Integer.parseInt(contagem) == 5) layout.setVisibility(View.VISIBLE);
            TextView ttv = layout.findViewWithTag(contagem);
            ttv.setText(ajustaHora(hora));

        } else if (Integer.parseInt(contagem) == 4) {
            TextView ttv = inflateMain.findViewWithTag(contagem);
            ttv.setVisibility(View.VISIBLE);
            ttv.setText(ajustaHora(hora));
        } else {
            TextView ttv = inflateMain.findViewWithTag(contagem);
            ttv.setText(ajustaHora(hora));
        }
    }

    /**
     * statusButton is the index of the last filled slot, or -1 for a day with no records. The view
     * is added through runOnUiThread because the task calls this from its background thread.
     */
    protected void montaLayout(String dPonto, LinearLayout layout, int statusButton, ConstraintLayout inflateMain) {

        if(statusButton != -1) {
            View vwStatusPonto = inflateMain.findViewById(R.id.mrcRegMP_view_status);
            // Checks whether the punch count is even. Example: four punches give index 3, and 3+1
            // is even, so ball_par is used.
            if((statusButton + 1) % 2 == 0)
                //Se PAR
                vwStatusPonto.setBackgroundResource(R.drawable.ball_par);
            else
                // Se ímpar
                vwStatusPonto.setBackgroundResource(R.drawable.ball_impar);
        }

        TextView ttvDataPonto = inflateMain.findViewById(R.id.mrcRegMP_ttv_dataPonto);
        LocalDate mDate = new LocalDate(dPonto);
        ttvDataPonto.setText(String.format("%s - %s", ajustaData2(dPonto), pegaDescDia(mDate.getDayOfWeek())));

        if(getActivity() != null)
            getActivity().runOnUiThread(() -> layout.addView(inflateMain));

    }

}
