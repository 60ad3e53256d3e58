package br.com.cyrivel.ipontomobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import com.luxand.FSDK;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Estado compartilhado do aplicativo: log, endereço do servidor, fluxo da marcação e biblioteca facial.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * Indica que uma sincronização está em andamento.
     */
    public boolean sincronizando = false;

    ///// Fluxo da marcação
    public String ID_APONTAMENTO = "";
    public int MY_REQUEST_FACIAL = 0; // 200 = facial realizado
    public int MY_RESULT_FACIAL = 0;  // 201 = falhou, 202 = marcou

    ///// Biblioteca facial
    public boolean ativouBiblioteca_FSDK = false;
    public FSDK.HTracker mTracker_FSDK = null;
    public boolean carregouTracker_FSDK = false;
    public String templatePath_FSDK = "";

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // A biblioteca facial é ativada uma vez, com a chave da licença; a flag guarda a resposta.
        templatePath_FSDK = getApplicationInfo().dataDir + "/iPM.dat";
        int resposta = FSDK.ActivateLibrary(getString(R.string.chave_licenca_fsdk));
        ativouBiblioteca_FSDK = resposta == FSDK.FSDKE_OK;
        if (ativouBiblioteca_FSDK) {
            FSDK.Initialize();
        }
        myPrintLog("minha", "MyApplication", "onCreate", "ActivateLibrary [" + resposta + "]", true, this, true);
    }

    /**
     * Registra a mensagem no Logcat; as marcantes também vão para o arquivo de log compartilhado em Configurações.
     */
    public void myPrintLog(String tag, String classe, String metodo, String msg, boolean exibir, Context context, boolean marcante) {
        String linha = "[" + classe + "] > " + metodo + (msg != null ? " :: " + msg : "");
        if (exibir) {
            Log.d(tag, linha);
        }
        if (!marcante || context == null) {
            return;
        }
        try {
            File pasta = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (pasta == null) {
                return;
            }
            SharedPreferences sp = context.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
            String dataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
            try (FileWriter writer = new FileWriter(new File(pasta, pegaNomeArquivoLog(sp, context)), true)) {
                writer.write(dataHora + " " + linha + "\n");
            }
        } catch (Exception e) {
            Log.d(tag, "[MyApplication] > myPrintLog :: " + e.getMessage());
        }
    }

    /**
     * Nome do arquivo de log, na pasta Documents do app, do pedestre logado.
     */
    public String pegaNomeArquivoLog(SharedPreferences sp, Context context) {
        return context.getPackageName() + "_" + sp.getString("CodPedestre", "0") + ".txt";
    }

    /**
     * URL base do servidor, terminada em "/": a do endereço digitado no login (host:porta) ou a padrão.
     */
    public String getIP(SharedPreferences sp) {
        String endereco = sp.getString("ip_address", "");
        String base = (endereco == null || endereco.isEmpty()) ? getString(R.string.servidor_padrao) : "http://" + endereco + "/";
        return base + getString(R.string.servidor_pasta) + "/";
    }

    /**
     * Tempo limite de conexão e de leitura, em milissegundos.
     */
    public int getTimeout() {
        return getResources().getInteger(R.integer.timeout_servidor);
    }

    /**
     * 0 abre a marcação complementar; 1, a validação facial, para o pedestre com REC_FACIAL "S".
     */
    public int decideQualTela() {
        try (PedestreDAO pedestreDAO = new PedestreDAO(this)) {
            Pedestre pedestre = pedestreDAO.pegaDadosDB("MyApplication > decideQualTela");
            return (pedestre != null && "S".equals(pedestre.getRecFacial())) ? 1 : 0;
        }
    }

    /**
     * Texto exibido como "via %s" para a origem do apontamento.
     */
    public String setaOrigem(String origem) {
        return "P".equals(origem) ? getString(R.string.origem_aplicativo) : origem;
    }
}
