/*
 * Settings screen with an up-enabled toolbar. A switch writes the boolean
 * "config_swt_prxMarcComplementar" to the app's shared preferences. A button shares the app's log
 * file through a FileProvider content URI and a system chooser. When the share flow returns, the
 * launcher registered at construction shows a reminder toast whatever the result was.
 */
package br.com.cyrivel.ipontomobile.activities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;

import java.io.File;

public class ConfiguracoesActivity extends BaseActivity {

    MyApplication app = MyApplication.getInstance();

    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why it is a
     * field initializer. The callback ignores the result code and always shows the same toast.
     */
    private final ActivityResultLauncher<Intent> compartilharLogResultLaucher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> exibeToast("Verifique no recurso (e-mail, whatsapp etc) o sucesso do compartilhamento.\n\nEm caso de falha, tente novamente ou utilize um recurso diferente."
                                                                                                        , this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes);

        ///// Configura Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);

        ////// Switch Coordenadas para Marcação Complementar
        SwitchCompat swtPrxMarc = findViewById(R.id.config_swt_prxMarcComplementar);
        // When the key was never written, the switch shows as on (default true).
        swtPrxMarc.setChecked(sharedPreferences.getBoolean("config_swt_prxMarcComplementar", true));
        swtPrxMarc.setOnCheckedChangeListener((compoundButton, b) -> {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("config_swt_prxMarcComplementar", b); // value to store
                // commit stores each toggle synchronously as soon as it changes.
                editor.commit();
        });

        ///// botão para compartilhar arquivo de log
        Button button_cmpLog = findViewById(R.id.config_btn_cmpLog);
        button_cmpLog.setOnClickListener(eaButtonCmpLog(sharedPreferences));

    }

    /**
     * Exibe uma tela de escolha do recurso para compartilhar o arquivo de log
     */
    private View.OnClickListener eaButtonCmpLog(SharedPreferences sharedPreferences) {
        // The log file lives in the app-specific external Documents folder, and its name is chosen
        // by app.pegaNomeArquivoLog from the preferences.
        return view -> {
            // Caminho para a pasta Documents
            File file = new File(String.valueOf(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)),
                    app.pegaNomeArquivoLog(sharedPreferences, this));
            ///// Verificando a existencia e acesso de leitura ao arquivo de log
            if (!file.exists() || !file.canRead()) {
                // A missing or unreadable file stops here with a toast, before any intent is
                // built.
                exibeToast("Não foi encontrado um arquivo de log para ser compartilhado!",
                        this);
                return;
            }
            try {
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/txt");
                // getUriForFile needs the authority declared for the provider and a file inside
                // its configured paths. Otherwise it throws, and the catch below shows the failure
                // toast.
                intentShare.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(this
                                    , "br.com.cyrivel.ipontomobile.fileprovider"    //provider FULL
                                    , file));
                // recurso para compartilhar em celulares com versão até o Lollipop (API 21)
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and below the URI is also put in ClipData and the read/write grant
                    // flags are added, so the receiving app may open the content URI.
                    intentShare.setClipData(ClipData.newRawUri("", FileProvider.getUriForFile(this
                            , "br.com.cyrivel.ipontomobile.fileprovider"    //provider FULL
                            , file)));
                    intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                String dialogTitle = "Compartilhar arquivo de log com ...";
                // Abre uma janela de dialogo para o usuario escolher de qual aplicativo.
                Intent showIntent = Intent.createChooser(intentShare, dialogTitle);
                // Inicia uma nova activity esperando um resultado
                compartilharLogResultLaucher.launch(showIntent);
            }catch(Exception e){
                exibeToast("Falha ao acessar arquivo de log!", this);
            }
        };
    }

}
