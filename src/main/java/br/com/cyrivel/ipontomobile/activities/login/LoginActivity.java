/*
 * Runs the login screen: it builds the server URLs from app.getIP(sp), fills in the saved access
 * key and e-mail, checks the fields and starts background tasks for login and password recovery.
 * Login goes through attemptLogin. It reads the three fields into shared protected fields, checks
 * them with validaCampos and, when the network is up, runs UserLoginTask with objLiberaLogin; a
 * non-null mAuthTask blocks further attempts. Password recovery goes through a confirmation dialog
 * and then RecuperarSenhaTask, which reads chave_acesso, email and URL_RECSENHA from this activity
 * and calls back exibeEsconde_Progress and falha. A long press on the logo opens a dialog that
 * stores a server address and rebuilds all three URLs, a QR scan fills in the access key, and a
 * result launcher logs in again when a started screen returns result code 61, 62 or 63.
 */
package br.com.cyrivel.ipontomobile.activities.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.ApresentacaoActivity;
import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.helper.SenhaHelper;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Locale;
import java.util.Objects;

import livroandroid.lib.utils.AndroidUtils;

/**
 * Classe reponsável por gerenciar a autenticação do usuário.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Shared application object. Its getIP, timeout and logging helpers are used here and, through
     * this field, by RecuperarSenhaTask.
     */
    static MyApplication app = MyApplication.getInstance();
    /**
     * Form values captured by attemptLogin or by the recovery button. The background tasks read
     * them from here, so they must be set before a task starts.
     */
    protected String chave_acesso;
    protected String email;
    protected String password;
    /**
     * Built in onCreate and rebuilt by the address dialog as app.getIP(sp) followed by a script
     * name. A changed address takes effect only after one of those two places runs.
     */
    protected String URL_LOGIN;
    protected String URL_RECSENHA;
    protected String URL_GRAVA_ACEITE;
    private final String COMPLEMENTO_URL_LOGIN = "login_2100.php";
    protected ConstraintLayout mLayout;
    protected SenhaHelper senhaHelper;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    public AlertDialog alertDialogLogin;
    public ProgressDialog loginProgressDialog;
    ProgressBar mProgress;
    Button mBtnRecSenha;
    EditText edtIp;
    /**
     * Non-null once a login task has been started. attemptLogin returns at once while it is set,
     * and in this class only the result launcher clears it.
     */
    protected UserLoginTask mAuthTask = null;
    private EditText mChaveAcessoView;
    private AutoCompleteTextView mEmailView;
    private TextInputEditText mPasswordView;
    /**
     * Lock object handed to each UserLoginTask. The same instance is reused across attempts.
     */
    Object objLiberaLogin = new Object();
    /**
     * Version text shown by instanciaComponentes; it is read nowhere else in this class.
     */
    protected String versao = "2.2.00";

    /**
     * Code 61 refills the password from the "nova_senha" extra and logs in again. Code 63 logs in
     * again with the current password, 62 logs in again without touching the keyboard, and any
     * other code is ignored. For 61 the second if/else chain matches neither 63 nor 62, so exactly
     * one attempt runs. Clearing mAuthTask first lets attemptLogin proceed, since it returns early
     * while a task reference is held; for 62 it is not cleared, so that attempt runs only when no
     * reference is held.
     */
    public ActivityResultLauncher<Intent> trocaSenhaResultLaucher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == 61) {
            if (mAuthTask != null) {
                mAuthTask = null;
            }
            // The new password comes back in the result, not in the preferences. A missing
            // "nova_senha" clears the field, and the login attempt then fails validation as an
            // empty password.
            mPasswordView.setText(result.getData() != null ? result.getData().getStringExtra("nova_senha") : null);
            showHideKeyboard(this, mPasswordView, false);
            attemptLogin();
        }
        if (result.getResultCode() == 63) {
            if (mAuthTask != null) {
                mAuthTask = null;
            }
            showHideKeyboard(this, mPasswordView, false);
            attemptLogin();
        } else if (result.getResultCode() == 62) {
            attemptLogin();
        }
    });

    /**
     * A non-null scan content becomes the access key and focus moves to the e-mail field. A
     * cancelled scan gives null contents and changes nothing.
     */
    private final ActivityResultLauncher<ScanOptions> qrCodeResultLaucher = registerForActivityResult(
            new ScanContract(),
            result -> {
                if (result.getContents() != null) {
                    mChaveAcessoView.setText(result.getContents());
                    mEmailView.requestFocus();
                }
            }
    );

    /**
     * Metodo que instancia objetos de controle da tela e verifica dados salvos para preenchimento automatico
     */
    private void instanciaComponentes() {
        senhaHelper = new SenhaHelper(this);

        // Each lookup below sits in its own try, so a failure leaves only that view without its
        // listener or text. The exception is dropped without logging.
        try {
            TextView ttvVersao = findViewById(R.id.login_ttv_versao);
            // Formats "v", then versao, a space and 52, e.g. "v2.2.00 52".
            ttvVersao.setText(String.format(Locale.getDefault(), "v%s %s", versao, 52));
        } catch (Exception ignored) {
        }

        mChaveAcessoView = findViewById(R.id.login_edt_chaveAcesso);

        try {
            mEmailView = findViewById(R.id.login_act_email);
            mEmailView.setOnEditorActionListener(eaEditorEmail());
        } catch (Exception ignored) {
        }

        try {
            mPasswordView = findViewById(R.id.login_tie_senha);
            mPasswordView.setOnEditorActionListener(eaEditorPassword());
        } catch (Exception ignored) {
        }

        mProgress = findViewById(R.id.login_pgb_recSenha);

        Button mBtnQrCode;
        try {
            mBtnQrCode = findViewById(R.id.login_btn_qrCode);
            mBtnQrCode.setOnClickListener(eaButtonQrCode());
        } catch (Exception ignored) {
        }

        // Preenche automaticamente a chave de acesso e o e-mail salvos, se existirem.
        try {
            // Relies on sp being set in onCreate before this method runs. An empty saved key
            // counts as no key and leaves the field as it is.
            if (sp.contains("ChaveAcesso") && !Objects.requireNonNull(sp.getString("ChaveAcesso", "")).isEmpty()) {
                mChaveAcessoView.setText(sp.getString("ChaveAcesso", ""));
            }
        } catch (Exception ignored) {
        }

        try {
            // With a saved e-mail, focus moves straight to the password field, so the user can
            // type the password next.
            if (sp.contains("EmailPedestre") && !Objects.requireNonNull(sp.getString("EmailPedestre", "")).isEmpty()) {
                mEmailView.setText(sp.getString("EmailPedestre", ""));
                mPasswordView.requestFocus();
            }
        } catch (Exception ignored) {
        }

        try {
            mBtnRecSenha = findViewById(R.id.login_btn_recSenha);
            mBtnRecSenha.setOnClickListener(eaButtonRecSenha());
        } catch (Exception ignored) {
        }

        mLayout = findViewById(R.id.login_cnl_principal);
        // In the code shown, a long press on the logo is the only way into the server-address
        // dialog.
        findViewById(R.id.login_img_logo).setOnLongClickListener(eaLongClickImgLogo());
    }

    /**
     * Metodo que valida permissoes solicitadas
     *
     * @return Valor booleano referente a validacao
     */
    private boolean validaPermissao() {
        // Valida as permissões de camera (necessária para o QR CODE), telefone e localização.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // When any of the three permissions is missing, all three are requested together with
        // request code 99 and false is returned at once. The user's answer arrives later through
        // the permission callback, not through this return value.
        String[] permissoes = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(this, permissoes, 99);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before instanciaComponentes looks up its views.
        setContentView(R.layout.activity_login);

        // sp is opened first because the URLs and the prefilling in instanciaComponentes both read
        // it.
        sp = getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);

        // Tenta ler IP na memória do usuário
        URL_LOGIN = app.getIP(sp) + COMPLEMENTO_URL_LOGIN;
        URL_RECSENHA = app.getIP(sp) + "recsenha.php";
        URL_GRAVA_ACEITE = app.getIP(sp) + "grava_aceite.php";

        editor = sp.edit();
        instanciaComponentes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sp != null) {
            // A missing key marks the first run. It is written with commit before the presentation
            // screen starts, so coming back here later does not open that screen again. Its stored
            // value, false, is not read in this class.
            if (!sp.contains("exibe_apresentacao")) {
                try {
                    if (editor == null) {
                        editor = sp.edit();
                    }
                    editor.putBoolean("exibe_apresentacao", false);
                    editor.commit();

                    Intent intent = new Intent(this, ApresentacaoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } catch (Exception e) {
                    app.myPrintLog(TAG, getClass().getSimpleName(), "onResume", e.getMessage(), true, this, false);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // "ignorou_agora" is removed each time the activity stops, so it does not outlast the
            // activity's time on screen.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("ignorou_agora");
            editor.commit();
        } catch (Exception e) {
            app.myPrintLog(TAG, getClass().getSimpleName(), "onStop", e.getMessage(), true, this, false);
        }
    }

    /**
     * Método chamado no botao LOGAR
     *
     * @param view que enviou chamada
     */
    public void logar(View view) {
        // Shares attemptLogin with the keyboard GO action and the result launcher.
        attemptLogin();
    }

    /**
     * Método chamado no botao REC. SENHA
     *
     * @param view que enviou chamada
     */
    public void recuperarSenha(View view) {
        // Each call uses a new task and a new lock object, so a retry from the Snackbar does not
        // share the monitor of the failed run. No field check or confirmation happens here; the
        // button path does those before calling.
        RecuperarSenhaTask recuperarSenhaTask = new RecuperarSenhaTask(this);
        recuperarSenhaTask.execute(new Object());
    }

    /**
     * Metodo que valida preenchimento dos campos de login digitados pelo usuario
     *
     * @param chave_acesso   chave de acesso informada no campo
     * @param emailDigitado  email digitado no campo
     * @param senhaDigitada: senha digitada no campo
     * @param attemptLogin:  tipo de tentativa (0 = Rec. senha ; 1 = Logar)
     * @return resultado da validação (-1 = válido ; 0 = não válido)
     */
    private int validaCampos(String chave_acesso, String emailDigitado, String senhaDigitada, int attemptLogin) {
        // Starts as invalid (0). Each check that passes sets -1 and each failure sets 0 again, so
        // the first failing field keeps the error and the focus. Example: an empty key gives 0 and
        // the e-mail is never checked. A key "x", a valid e-mail and the password "abc" with
        // attemptLogin 1 give 0 with the password error, while attemptLogin 0 would return -1.
        int resposta_valida = 0;

        // Valida chave_acesso de acesso.
        if (TextUtils.isEmpty(chave_acesso)) {
            mChaveAcessoView.setError(getString(R.string.error_field_required));
            mChaveAcessoView.requestFocus();
        } else {
            resposta_valida = -1;
        }

        if (resposta_valida == -1) {
            // Valida email digitado.
            if (TextUtils.isEmpty(emailDigitado)) {
                mEmailView.setError(getString(R.string.error_field_required));
                mEmailView.requestFocus();
                resposta_valida = 0;
            } else {
                if (isEmailValid(emailDigitado)) {
                    resposta_valida = -1;
                } else {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    mEmailView.requestFocus();
                    resposta_valida = 0;
                }
            }
        }


        // Recovery (0) needs no password, so only a login attempt checks it. Fewer than 4
        // characters is rejected; 4 or more passes.
        if (attemptLogin == 1) {
            if (resposta_valida == -1) {
                // Valida tamanho minimo da senha digitada
                if (senhaDigitada != null && !TextUtils.isEmpty(senhaDigitada)) {
                    if (senhaDigitada.length() < 4) {
                        mPasswordView.setError(getString(R.string.error_invalid_password));
                        mPasswordView.requestFocus();
                        resposta_valida = 0;
                    }
                } else {
                    mPasswordView.setError(getString(R.string.error_field_required));
                    mPasswordView.requestFocus();
                    resposta_valida = 0;
                }
            }
        }

        return resposta_valida;
    }

    /**
     * Used by every login path. It returns silently while a task reference is held. Otherwise it
     * clears old field errors, captures the values, checks them and starts UserLoginTask only when
     * they are valid and the network is up. With no network only a toast is shown and mAuthTask
     * stays null, so the next attempt is not blocked.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mChaveAcessoView.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        chave_acesso = mChaveAcessoView.getText().toString().toLowerCase().trim();
        email = mEmailView.getText().toString();
        password = Objects.requireNonNull(mPasswordView.getText()).toString();

        int cancel = validaCampos(chave_acesso, email, password, 1);

        if (cancel == -1) {
            // Verifica se existe conexão
            if (!AndroidUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();
            } else {
                showHideKeyboard(this, mPasswordView, false);
                // Instancia uma tarefa assíncrona para realizar a requisição de login
                mAuthTask = new UserLoginTask(this);
                // Chama a execução da tarefa assíncrona
                mAuthTask.execute(objLiberaLogin);
            }
        }
    }

    /**
     * Swaps the recovery button for the spinner. RecuperarSenhaTask calls it with true before its
     * request and with false when it finishes, so the button stays hidden while a recovery runs.
     */
    protected void exibeEsconde_Progress(boolean show) {
        mBtnRecSenha.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Error path of RecuperarSenhaTask. The notify wakes its background thread, which is waiting
     * on this same object, and the Snackbar offers a retry that runs recuperarSenha again. notify
     * needs the monitor, hence the synchronized block, and a null object throws before anything
     * happens.
     */
    protected void falha(Object lib_objeto) {
        synchronized (Objects.requireNonNull(lib_objeto)) {
            lib_objeto.notify();
        }
        Snackbar.make(mLayout, "Não foi possível recuperar a senha. Deseja tentar novamente?",
                Snackbar.LENGTH_LONG).setAction("SIM", eaSnackRecSenha()).show();
    }

    /**
     * The dialog is not cancelable, so it closes only through its buttons; CANCELAR keeps the
     * default dismiss. The positive listener is set on the button after show() and replaces the
     * default handling, so CONFIRMAR closes the dialog only through the explicit dismiss in
     * eaPositiveButton.
     */
    private View.OnLongClickListener eaLongClickImgLogo() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                View dialogLayout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_ip, null);

                alertDialogLogin = new AlertDialog.Builder(LoginActivity.this)
                        .setCancelable(false)
                        .setPositiveButton("CONFIRMAR", null)
                        .setNegativeButton("CANCELAR", null)
                        .setView(dialogLayout)
                        .show();

                Button negative = alertDialogLogin.getButton(DialogInterface.BUTTON_NEGATIVE);
                try {
                    // In night mode both buttons get theme colours. Any exception here is ignored,
                    // and the default colours stay.
                    if (((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                        negative.setTextColor(getResources().getColor(R.color.sincronizao_falha));
                    }
                } catch (Exception e) {

                }

                Button positive = alertDialogLogin.getButton(DialogInterface.BUTTON_POSITIVE);
                try {
                    if (((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                        positive.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                } catch (Exception e) {

                }

                positive.setOnClickListener(eaPositiveButton());

                // edtIp is a field because eaPositiveButton reads it later. Each long press
                // replaces it with the view of the new dialog.
                edtIp = dialogLayout.findViewById(R.id.dlgIP_edt_ip);

                if (sp.contains("ip_address")) {
                    edtIp.setText(sp.getString("ip_address", ""));
                }

                // DONE on the keyboard acts as a tap on CONFIRMAR.
                edtIp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView campo, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            positive.performClick();
                            return true;
                        }
                        return false;
                    }
                });

                // Returning false leaves the long press unconsumed.
                return false;
            }
        };
    }

    private View.OnClickListener eaPositiveButton() {
        return new View.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View view) {
                editor = sp.edit();
                if (Objects.requireNonNull(edtIp.getText()).toString().equals("")) {
                    if (sp.contains("ip_address")) {
                        editor.remove("ip_address");
                        editor.commit();
                    }
                    showHideKeyboard(LoginActivity.this, mChaveAcessoView, false);
                    URL_LOGIN = app.getIP(sp) + COMPLEMENTO_URL_LOGIN;
                    URL_RECSENHA = app.getIP(sp) + "recsenha.php";
                    URL_GRAVA_ACEITE = app.getIP(sp) + "grava_aceite.php";
                    alertDialogLogin.dismiss();
                } else {
                    // The text is stored without trimming or format checks. commit finishes before
                    // app.getIP(sp) reads the preferences below.
                    editor.putString("ip_address", edtIp.getText().toString());
                    editor.commit();
                    URL_LOGIN = app.getIP(sp) + COMPLEMENTO_URL_LOGIN;
                    URL_RECSENHA = app.getIP(sp) + "recsenha.php";
                    URL_GRAVA_ACEITE = app.getIP(sp) + "grava_aceite.php";
                    alertDialogLogin.dismiss();
                }
            }
        };
    }

    /**
     * Returning true consumes the action, so the keyboard's default NEXT handling does not also
     * run.
     */
    private TextView.OnEditorActionListener eaEditorEmail() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView campo, int actionId, KeyEvent keyEvent) {
                // IME_ACTION_NEXT moves focus from the e-mail field to the password.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mPasswordView.requestFocus();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Scans QR codes only, with camera 0, a beep and no saved barcode image. The result goes to
     * qrCodeResultLaucher, which fills in the access key.
     */
    private View.OnClickListener eaButtonQrCode() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "eaButtonQrCode");
                ScanOptions options = new ScanOptions();
                options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                options.setPrompt("Faça a leitura do QRCode!");
                options.setCameraId(0);
                options.setBeepEnabled(true);
                options.setBarcodeImageEnabled(false);
                qrCodeResultLaucher.launch(options);
            }
        };
    }

    /**
     * The custom R.id.login action or GO submits the form; returning true consumes the event.
     */
    private TextView.OnEditorActionListener eaEditorPassword() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Confirmation handler for the recovery dialog. The dialog is passed in because this listener
     * replaces the default dismiss, so it must close the dialog itself before starting recovery.
     */
    private View.OnClickListener eaPositiveButton(final AlertDialog alertDialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                recuperarSenha(view);
            }
        };
    }

    /**
     * Checks only the key and the e-mail (mode 0) and then the network before asking for
     * confirmation. The task itself starts from the dialog's SIM button.
     */
    private View.OnClickListener eaButtonRecSenha() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These fields are captured here for RecuperarSenhaTask. Unlike attemptLogin, the
                // key is taken as typed, without lowercasing or trimming.
                chave_acesso = mChaveAcessoView.getText().toString();
                email = mEmailView.getText().toString();

                if (validaCampos(chave_acesso, email, "", 0) == -1) {
                    // Verifica se tem conexão com a internet
                    if (!AndroidUtils.isNetworkAvailable(LoginActivity.this)) {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.error_conexao_internet), Toast.LENGTH_LONG).show();
                    } else {
                        // Cria um alerta para confirmar a intenção de recuperar a senha
                        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("Confirmação")
                                .setMessage("Realmente deseja tentar recuperar sua senha?")
                                .setPositiveButton("SIM", null)
                                .setNegativeButton("NÃO", null)
                                .show();

                        // Ajusta a cor dos botoes do alerta no modo noturno
                        Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        try {
                            if (((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                                negative.setTextColor(getResources().getColor(R.color.sincronizao_falha));
                            }
                        } catch (Exception e) {
                        }

                        Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        try {
                            if (((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                                positive.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            }
                        } catch (Exception e) {
                        }

                        // Set after show() so that SIM closes the dialog only through the dismiss
                        // inside that listener.
                        positive.setOnClickListener(eaPositiveButton(alertDialog));
                    }
                }
            }
        };
    }

    /**
     * Retry offered by the Snackbar in falha. It runs a new recovery with the fields captured
     * earlier, with no new check or confirmation.
     */
    private View.OnClickListener eaSnackRecSenha() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recuperarSenha(mBtnRecSenha);
            }
        };
    }
}
