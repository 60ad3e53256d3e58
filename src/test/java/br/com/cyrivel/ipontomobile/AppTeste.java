package br.com.cyrivel.ipontomobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.cyrivel.ipontomobile.activities.MrcComplementarActivity;
import br.com.cyrivel.ipontomobile.activities.login.LoginActivity;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.models.Seguranca;
import br.com.cyrivel.ipontomobile.syncronize.Sincroniza;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorEmpresa;

/**
 * Base dos testes: cada um tem o seu servidor da empresa (stubs/server) numa porta livre, e o app
 * aponta para ele pelo endereço que o diálogo do login grava.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTeste {

    protected ServidorEmpresa servidor;
    protected MyApplication app;
    protected SharedPreferences sp;

    @Before
    public void iniciaServidor() throws Exception {
        servidor = new ServidorEmpresa(Paths.get("stubs/server"), 0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // As classes do app guardam a aplicação em campos estáticos; entre os testes ela muda.
        MrcComplementarActivity.app = app;
        Field login = LoginActivity.class.getDeclaredField("app");
        login.setAccessible(true);
        login.set(null, app);
        // O FileProvider guarda as pastas do app num cache estático; cada teste tem as suas.
        Field pastas = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        pastas.setAccessible(true);
        ((java.util.Map<?, ?>) pastas.get(null)).clear();
        sp = app.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
        sp.edit().putString("ip_address", "127.0.0.1:" + servidor.porta()).putBoolean("exibe_apresentacao", false).commit();
    }

    @After
    public void paraServidor() {
        servidor.para();
    }

    /** Roda a fila da tela até a condição valer (no máximo 20 s). */
    protected static void espera(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("A condição não foi atendida a tempo");
    }

    /** Toca num botão do último diálogo aberto e deixa a tela tratar o toque. */
    protected static void tocaNoDialogo(int botao) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sessão de um pedestre que já entrou e sincronizou, pelo próprio Sincroniza do app. */
    protected void entraComo(String chave, String codigo) {
        sp.edit().putBoolean("primeiroAcesso", false).putString("ChaveAcesso", chave).putString("CodPedestre", codigo)
                .putString("EmailPedestre", servidor.pedestre(chave, codigo).get("EMAIL")).commit();
        new Sincroniza(app, null, chave, codigo, false).sincronizaGeral(new Object());
        espera(() -> !app.sincronizando && sp.contains("sync"));
    }

    /** O aparelho já registrou o aceite dos termos deste pedestre. */
    protected void aceitouOsTermos(String codigo) {
        Seguranca seguranca = new Seguranca();
        seguranca.setCodigo_pedestre(codigo);
        seguranca.setData_hora_aceite("2024-01-10 08:00");
        seguranca.setBuild_versao("52");
        new SegurancaDAO(app).insere(seguranca, null);
    }

    /** As threads do OkHttp voltam ao pool depois de cada resposta: nenhuma fica presa num Looper.loop(). */
    protected static void esperaThreadsDoOkHttpLivres() {
        espera(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey().getName().startsWith("OkHttp")
                && Arrays.stream(thread.getValue()).anyMatch(quadro -> quadro.getClassName().equals("android.os.Looper"))));
    }

    protected static String ultimoToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Os textos visíveis de uma tela, na ordem da árvore. */
    public static String textos(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(textos(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
