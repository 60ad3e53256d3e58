/*
 * Lets the user set a new password. onCreate reads the chave, codigo and vemDoPerfil extras, then
 * wires the two password fields, the confirm button and two skip buttons. Confirm validates
 * through SenhaHelper and then posts to grava_senha.php at the address from app.getIP. The post
 * runs on a background thread and returns to the UI thread for toasts and finish. The caller
 * learns the outcome from the result code: 61 with the new password in "nova_senha" after the
 * server accepts it, 62 for skip always, 63 for skip now.
 */
package br.com.cyrivel.ipontomobile.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.helper.SenhaHelper;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.Objects;

import livroandroid.lib.utils.AndroidUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TrocaSenhaActivity extends BaseActivity {
    MyApplication app = MyApplication.getInstance();

    /**
     * _chave and _codigo come from the intent and are used only when the preferences lack
     * ChaveAcesso or CodPedestre; URL_GRV_SENHA is built in instanciaComponentes.
     */
    private String
            _chave      = null,
            _codigo     = null,
            URL_GRV_SENHA;

    /**
     * When true, both skip buttons are hidden; it must be read from the intent before
     * instanciaComponentes runs.
     */
    private boolean _vemDoPerfil = false;

    SenhaHelper senhaHelper;
    SharedPreferences sp;

    private Button btConfirma;
    private TextInputEditText tieSenhaNova, tieConfSenhaNova;

    private void instanciaComponentes() {
        senhaHelper = new SenhaHelper(this);

        sp = getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
        // Plain concatenation, so the result depends on whatever form app.getIP returns.
        URL_GRV_SENHA = app.getIP(sp) + "server/grava_senha.php";

        //Apresenta o texto alocado no .xml
        try {
            ((TextView) findViewById(R.id.actTrocaSenha_ttv_texto1)).setText(Html.fromHtml(getResources().getString(R.string.troca_senha_texto1)));
        } catch (Exception ignored){}

        //Apresenta a dica alocada no .xml
        try {
            ((TextView) findViewById(R.id.actTrocaSenha_ttv_dica)).setText(Html.fromHtml(getResources().getString(R.string.troca_senha_dica)));
        } catch (Exception ignored){}

        // Each view is wired in its own try, so one missing view does not stop the rest from being
        // set up.
        try {
            tieSenhaNova = findViewById(R.id.actTrocaSenha_tie_senhaNova);
            tieSenhaNova.setOnEditorActionListener( eaEditorSenhaNova() );
        } catch (Exception ignored){}

        try {
            tieConfSenhaNova = findViewById(R.id.actTrocaSenha_tie_confSenhaNova);
            tieConfSenhaNova.setOnEditorActionListener( eaEditorConfSenhaNova() );
        } catch (Exception ignored){}

        try {
            btConfirma = findViewById(R.id.actTrocaSenha_bt_confirmar);
            btConfirma.setOnClickListener(eaBotaoConfirma());
        } catch (Exception e ) { }

        //Botão Ignorar por agora
        try {
            Button btIgnorar = findViewById(R.id.actTrocaSenha_bt_ignorar);
            btIgnorar.setOnClickListener( eaBtIgnorar() );
            // Skipping is offered only when the screen is not opened from the profile.
            btIgnorar.setVisibility(_vemDoPerfil ? View.GONE : View.VISIBLE);
        } catch (Exception ignored){}

        //Botão Ignorar Sempre
        try {
            Button btIgnorarNKL = findViewById(R.id.actTrocaSenha_bt_ignorar_nao_lembrar);
            btIgnorarNKL.setOnClickListener( eaBtIgnorarSempre() );
            btIgnorarNKL.setVisibility(_vemDoPerfil ? View.GONE : View.VISIBLE);
        } catch (Exception ignored){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troca_senha);

        // Extras are read only from a non-empty bundle; otherwise the fields keep null and false.
        if ( getIntent().getExtras() != null && getIntent().getExtras().size() > 0 ) {
            _chave = getIntent().getStringExtra("chave");
            _codigo = getIntent().getStringExtra("codigo");
            _vemDoPerfil = getIntent().getBooleanExtra("vemDoPerfil", false);
        }

        instanciaComponentes();
    }

    /**
     * Stores true under a key equal to the codigo extra itself, so the flag belongs to that person
     * code, then returns 62.
     */
    private View.OnClickListener eaBtIgnorarSempre() {
        return view -> {
            try {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(_codigo, true);
                editor.commit();
                setResult(62); //Responde para a Activity chamadora com código correspondente
                finish();
            } catch (Exception e ) {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "eaBtIgnorarNaoLembrar", e.getMessage(), true, this, false);
            }
        };
    }

    /**
     * Stores "ignorou_agora" as true and returns 63 to the caller.
     */
    private View.OnClickListener eaBtIgnorar() {
        return view -> {
            try {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("ignorou_agora", true);
                editor.commit();
                setResult(63); //Responde para a Activity chamadora com código correspondente
                finish();
            } catch (Exception e ) {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "eaBtIgnorar", e.getMessage(), true, this, false);
            }
        };
    }

    /**
     * The keyboard's Go action on the confirmation field clicks confirm, so it gets exactly the
     * same checks as a tap.
     */
    private TextView.OnEditorActionListener eaEditorConfSenhaNova() {
        return (textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                btConfirma.performClick();
                return true;
            }
            return false;
        };
    }

    /**
     * On Next, submits when both fields are filled; otherwise it focuses the new-password field if
     * that is empty, else the confirmation. Next is always consumed, so the default focus move
     * never happens.
     */
    private TextView.OnEditorActionListener eaEditorSenhaNova() {
        return (textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if ( tieSenhaNova.getText() != null && !tieSenhaNova.getText().toString().isEmpty() ) {
                    if ( tieConfSenhaNova.getText() != null && !tieConfSenhaNova.getText().toString().isEmpty() ) {
                        btConfirma.performClick();
                        return true;
                    } else tieConfSenhaNova.requestFocus();
                } else tieSenhaNova.requestFocus();
                return true;
            }

            return false;
        };
    }

    /**
     * Checks connectivity first, so with no network the user sees a toast and no thread is
     * started.
     */
    private void tentaGravarNovaSenhaNaAmazon() {
        //Se não estiver conectado ...
        if ( !AndroidUtils.isNetworkAvailable(this) ) {
            runOnUiThread(() -> exibeToast(getResources().getString(R.string.error_conexao_internet), this));
            return;
        }

        //Se estiver conectado
        new Thread(() -> {
            try {
                //Cria o cliente para conexão e passagem de parâmetros
                OkHttpClient client;
                try {
                    // The app's timeout is passed for both arguments; if the client cannot be
                    // built, the method logs and returns without showing the user anything.
                    client = createMyClient(app.getTimeout(), app.getTimeout());
                } catch (Exception e) {
                    app.myPrintLog(TAG, this.getClass().getSimpleName(), "tentaGravarNovaSenhaNaAmazon > createMyClient", e.getMessage(), true, this, false);
                    return; //Finaliza aqui pois não teve sucesso na criação do cliente
                }

                //*****Verifica a validade das variáveis*****
                String cha = ( sp.contains("ChaveAcesso") ) ? sp.getString("ChaveAcesso", _chave) : _chave;
                // Stored preference values take priority; the intent extras fill in only when a
                // key is absent.
                String cod = ( sp.contains("CodPedestre") ) ? sp.getString("CodPedestre", _codigo) : _codigo;

                // All three values are required; any null skips the request and shows the "empty
                // data" toast.
                if (cha != null && cod != null && tieSenhaNova.getText() != null) {
                    //Gera o corpo para envio dos dados
                    FormBody body = new FormBody.Builder()
                            .add("chave_acesso", cha)
                            .add("codPedestre", cod)
                            .add("nova_senha", tieSenhaNova.getText().toString())
                            .build();

                    //Request para gravar a nova senha
                    Request request = new Request.Builder()
                            .url( URL_GRV_SENHA )
                            .post(body)
                            .build();

                    //Resposta da requisição
                    Response response = client.newCall(request).execute();
                    // The body is read once here only for logging; success below is judged by the
                    // HTTP status alone, not by what the body says.
                    app.myPrintLog(TAG, this.getClass().getSimpleName(), "tentaGravarNovaSenhaNaAmazon",
                            "Retorno do servidor: " + Objects.requireNonNull(response.body()).string(), true, this, false);

                    //Se a resposta for bem sucedida
                    if (response.isSuccessful()) {
                        //Thread principal para atualizar o UI
                        runOnUiThread(() -> {
                            //Esconde o teclado
                            showHideKeyboard(this, tieSenhaNova, false);

                            // The new password travels back only in the result intent; nothing
                            // here writes it to the preferences.
                            Intent dados = new Intent();
                            if ( tieSenhaNova.getText() != null ) {
                                //Devolve a NOVA senha para o acesso ao sistema, sem gravá-la nas preferências
                                dados.putExtra("nova_senha", tieSenhaNova.getText().toString());
                            }

                            // PerfilActivity treats 61 as success and logs the user off.
                            setResult(61, dados); //Responde para a Activity chamadora com código correspondente
                            finish();
                        });
                    } else { //Caso não seja successful ...
                        // A non-2xx status logs the code and keeps the screen open so the user can
                        // retry.
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "tentaGravarNovaSenhaNaAmazon",
                                "!isSuccessful [" + response.code() + "]", true, this, false);

                        runOnUiThread(() -> exibeToast("Não foi possível enviar sua nova senha!\n\nPor favor, tente novamente em alguns instantes.", this));
                    }
                } else {
                    app.myPrintLog(TAG, this.getClass().getSimpleName(), "tentaGravarNovaSenhaNaAmazon", "(cha == null || cod == null || tieSenhaNova.getText() == null)", true, this, false);
                    runOnUiThread(() -> exibeToast("Dados importantes chegaram vazios!.", this));
                }
            } catch (IOException e) {
                // Covers network failures from execute and from reading the body; the screen stays
                // open with a retry message.
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "tentaGravarNovaSenhaNaAmazon", e.getMessage(), true, this, false);
                runOnUiThread(() -> exibeToast("Não foi possível enviar sua nova senha!\n\nPor favor, tente novamente em alguns instantes.", this));
            }
        }).start();
    }

    /**
     * Both fields must be non-empty before SenhaHelper checks them; a validator result other than
     * 0, 102 or 103 does nothing.
     */
    private View.OnClickListener eaBotaoConfirma() {
        return view -> {
            //*****Verifica se a NOVA SENHA está preenchida*****
            if (TextUtils.isEmpty( tieSenhaNova.getText() )) {
                tieSenhaNova.setError(getString(R.string.error_field_required));
                tieSenhaNova.requestFocus();
                return;
            }

            //*****Verifica se a CONFIRMAÇÃO DE NOVA SENHA está preenchida*****
            if (TextUtils.isEmpty( tieConfSenhaNova.getText() )) {
                tieConfSenhaNova.setError(getString(R.string.error_field_required));
                tieConfSenhaNova.requestFocus();
                return;
            }

            //0 = senha válida, 102 = nova senha inválida, 103 = confirmação inválida
            switch( senhaHelper.validaTrocaDaSenha( Objects.requireNonNull(tieSenhaNova.getText()).toString(), Objects.requireNonNull(tieConfSenhaNova.getText()).toString() ) ) {
                case 0:
                    // Only code 0 sends the password; validation itself happens before any network
                    // check.
                    tentaGravarNovaSenhaNaAmazon();
                    break;
                case 102:
                    tieSenhaNova.setError(getString(R.string.error_invalid_password));
                    tieSenhaNova.requestFocus();
                    break;
                case 103:
                    tieConfSenhaNova.setError(getString(R.string.error_invalid_password));
                    tieConfSenhaNova.requestFocus();
                    break;
            }
        };
    }
}
