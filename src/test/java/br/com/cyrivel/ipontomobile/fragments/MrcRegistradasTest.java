package br.com.cyrivel.ipontomobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import br.com.cyrivel.ipontomobile.AppTeste;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.MrcRegistradasActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.models.Apontamento;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MrcRegistradasTest extends AppTeste {

    private final LocalDate hoje = new LocalDate();

    private void marcacao(String id, LocalDate dia, String hora, String ocorrencia) throws Exception {
        Apontamento apontamento = new Apontamento();
        apontamento.setIdApontamento(id);
        apontamento.setCodPedestre("106");
        apontamento.setDataPonto(dia.toString());
        apontamento.setHoraPonto(hora);
        apontamento.setCoordenadas("-23.5505,-46.6333");
        apontamento.setEndereco("Praça da Sé, São Paulo - SP");
        apontamento.setCodOcorrencia(ocorrencia);
        apontamento.setNsr("7");
        apontamento.setStatusCode("200");
        new ApontamentoDAO(app).insere(apontamento);
    }

    private <T extends Fragment> T aba(MrcRegistradasActivity tela, Class<T> tipo) {
        for (Fragment fragment : tela.getSupportFragmentManager().getFragments()) {
            if (tipo.isInstance(fragment)) return tipo.cast(fragment);
        }
        throw new AssertionError(tipo.getSimpleName());
    }

    private static LocalDate data(TextView campo) {
        return DateTimeFormat.forPattern("dd/MM/yyyy").parseLocalDate(campo.getText().toString());
    }

    private static int dias(TextView de, TextView ate) {
        return Days.daysBetween(data(de), data(ate)).getDays() + 1;
    }

    private MrcRegistradasActivity abre() throws Exception {
        entraComo("a1b2c3", "106");
        marcacao("m1", hoje, "07:58:00", null);
        marcacao("m2", hoje, "12:01:00", null);
        marcacao("m3", hoje, "09:30:00", "2");
        return Robolectric.buildActivity(MrcRegistradasActivity.class).setup().get();
    }

    @Test
    public void tabelaMostraUmaLinhaPorDiaDesdeODiaDeAbertura() throws Exception {
        MrcReg_MeuPontoFragment tabela = aba(abre(), MrcReg_MeuPontoFragment.class);
        espera(() -> tabela.task == null && tabela.myLayout.getChildCount() == dias(tabela.mDe, tabela.mAte));

        assertEquals("06", tabela.mDe.getText().toString().substring(0, 2));
        assertEquals(hoje, data(tabela.mAte));
        assertTrue(!data(tabela.mDe).isAfter(hoje) && data(tabela.mDe).isAfter(hoje.minusMonths(1).minusDays(1)));
        ConstraintLayout linhaDeHoje = (ConstraintLayout) tabela.myLayout.getChildAt(tabela.myLayout.getChildCount() - 1);
        assertTrue(((TextView) linhaDeHoje.findViewById(R.id.mrcRegMP_ttv_dataPonto)).getText().toString().startsWith("Hoje - "));
        assertEquals("07:58", ((TextView) linhaDeHoje.findViewWithTag("0")).getText().toString());
        assertEquals("12:01", ((TextView) linhaDeHoje.findViewWithTag("1")).getText().toString());
        assertEquals(shadowOf(app.getDrawable(R.drawable.ball_par)).getCreatedFromResId(),
                shadowOf(linhaDeHoje.findViewById(R.id.mrcRegMP_view_status).getBackground()).getCreatedFromResId());

        // Ocorrências: a de hoje aparece na linha de ocorrências.
        tabela.mRdgTipo.check(R.id.mrcRegMP_rdb_ocorrencia);
        tabela.mBtnOK.performClick();
        espera(() -> tabela.task == null && tabela.myLayout.getChildCount() == dias(tabela.mDe, tabela.mAte));
        View ocorrenciasDeHoje = tabela.myLayout.getChildAt(tabela.myLayout.getChildCount() - 1);
        assertEquals("09:30  ", ((TextView) ocorrenciasDeHoje.findViewById(R.id.mrcRegMP_ttv_horaOcorrencias)).getText().toString());
    }

    @Test
    public void anteriorProximoEPadraoMudamOPeriodo() throws Exception {
        MrcReg_MeuPontoFragment tabela = aba(abre(), MrcReg_MeuPontoFragment.class);
        espera(() -> tabela.task == null);
        LocalDate inicio = data(tabela.mDe);

        for (int i = 1; i <= 4; i++) {
            tabela.mBtnAnterior.performClick();
            espera(() -> tabela.task == null && tabela.myLayout.getChildCount() == dias(tabela.mDe, tabela.mAte));
        }
        // No máximo três meses para trás; cada período vai do dia 6 ao dia 5 do mês seguinte.
        assertEquals(inicio.minusMonths(3), data(tabela.mDe));
        assertEquals(inicio.minusMonths(2).minusDays(1), data(tabela.mAte));

        tabela.mBtnProximo.performClick();
        espera(() -> tabela.task == null);
        assertEquals(inicio.minusMonths(2), data(tabela.mDe));

        tabela.mBtnPadrao.performClick();
        espera(() -> tabela.task == null);
        assertEquals(inicio, data(tabela.mDe));
        assertEquals(hoje, data(tabela.mAte));

        // No período atual, Próximo volta ao padrão.
        tabela.mBtnProximo.performClick();
        espera(() -> tabela.task == null);
        assertEquals(inicio, data(tabela.mDe));
    }

    @Test
    public void demonstrativosListamAsMarcacoesDoPeriodoEOTotal() throws Exception {
        MrcReg_ApontamentosFragment demonstrativos = aba(abre(), MrcReg_ApontamentosFragment.class);
        espera(() -> demonstrativos.task == null && demonstrativos.myLayout.getChildCount() == 2);
        assertEquals("Total de marcações encontradas: 2", demonstrativos.mTotal.getText().toString());
        View cartao = demonstrativos.myLayout.getChildAt(0);
        assertEquals("Hoje 12:01", ((TextView) cartao.findViewById(R.id.mrcRegAP_ttv_dataHora)).getText().toString());
        assertEquals("Praça da Sé, São Paulo - SP", ((TextView) cartao.findViewById(R.id.mrcRegAP_ttv_endereco)).getText().toString());
        assertEquals("Lat.: -23.5505\nLng.: -46.6333", ((TextView) cartao.findViewById(R.id.mrcRegAP_ttv_coordenadas)).getText().toString());

        demonstrativos.mRdgTipo.check(R.id.mrcRegAP_rdb_ocorrencia);
        demonstrativos.getView().findViewById(R.id.mrcRegAP_btn_ok).performClick();
        espera(() -> demonstrativos.task == null && demonstrativos.myLayout.getChildCount() == 1);
        assertTrue(((TextView) demonstrativos.myLayout.getChildAt(0).findViewById(R.id.mrcRegAP_ttv_endereco)).getText().toString().startsWith("Visita a cliente"));

        demonstrativos.mDe.setText("01/01/2020");
        demonstrativos.mAte.setText("31/01/2020");
        demonstrativos.getView().findViewById(R.id.mrcRegAP_btn_ok).performClick();
        espera(() -> demonstrativos.task == null && demonstrativos.myLayout.getChildCount() == 1);
        assertEquals(app.getString(R.string.marcacoes_nao_encontradas), ((TextView) demonstrativos.myLayout.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.total_marcacoes), demonstrativos.mTotal.getText().toString());
    }

    @Test
    public void semControleDeOcorrenciasNaoHaEscolhaDeTipo() throws Exception {
        entraComo("a1b2c3", "105");
        MrcRegistradasActivity tela = Robolectric.buildActivity(MrcRegistradasActivity.class).setup().get();
        assertEquals(View.GONE, aba(tela, MrcReg_MeuPontoFragment.class).mRdgTipo.getVisibility());
        assertEquals(View.GONE, aba(tela, MrcReg_ApontamentosFragment.class).mRdgTipo.getVisibility());
        assertEquals("01", aba(tela, MrcReg_MeuPontoFragment.class).mDe.getText().toString().substring(0, 2));
    }
}
