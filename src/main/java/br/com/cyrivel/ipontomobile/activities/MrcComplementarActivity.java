package br.com.cyrivel.ipontomobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import br.com.cyrivel.ipontomobile.MyApplication;
import br.com.cyrivel.ipontomobile.MyManagerFuseTimer;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.dao.ClassificacaoDAO;
import br.com.cyrivel.ipontomobile.dao.OcorrenciaDAO;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;
import br.com.cyrivel.ipontomobile.enums.FALHA_MARCACAO;
import br.com.cyrivel.ipontomobile.helper.MrcComplementar.MyFrameworkGPSHelper;
import br.com.cyrivel.ipontomobile.helper.MrcComplementar.MyGoogleAPIHelper;
import br.com.cyrivel.ipontomobile.helper.MrcComplementar.MyMrcComplementarHelper;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.models.Classificacao;
import br.com.cyrivel.ipontomobile.models.Ocorrencia;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import livroandroid.lib.utils.AndroidUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MrcComplementarActivity extends BaseActivity {

    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
    public static MyApplication app = MyApplication.getInstance();
    public String uniqueID, nomeFoto, localFoto, coordenadas, precisao, horaPonto, dataParaSubirNuvem, distanciaAtual, distanciasPermitidas;
    public LocationManager locationManager;
    public LocationListener locationListener;
    public GoogleApiClient googleApiClient;
    public LocationRequest locationRequest;
    public Handler handlerDemoraGoogleAPI;
    public Runnable runnableDemoraGoogleAPI;
    public Button mBtnConfirmar;
    public EditText mEdtSenha, mEdtObsOcorrencia;
    public SharedPreferences sp;
    public ImageView mImgFotoRegistro, mImgGif;
    public TextView mTtvStatus, mTtvCoordenadas, mTtvEndereco, mTtvPrecisao, mTtvDataHora, mTtvUtc;
    public int REQUEST_CHECK_SETTINGS = 1000, tentativasGRPCFAILED = 0, tentativasDemoraGPS = 1, heightDiffGlobal = 0;
    public AppCompatCheckBox mCkbLocalizacao, mCkbSenha, mCkbOcorrencia, mCkbClassificacao, mCkbFoto;
    public ConstraintLayout mCslSenha, mCslFoto, mCslOcorrencia, mCslClassificacao;
    public MyFrameworkGPSHelper myFrameworkGPSHelper;
    public MyGoogleAPIHelper myGoogleAPIHelper;
    public boolean jaParou = false, ehOcorrencia = false, vemDaFoto = false, online = false, hora_servidor = false, pegouEndereco;
    public AppCompatSpinner mSpinnerOcorrencia, mSpinnerClassificacao;
    public int[] codigosOcorrencias, codigosClassificacoes;
    private String fusoDeAcordoConfiguradoNoIponto, URL_PEGA_HORA_SERVIDOR;
    private Location myLocation;
    private LocalDateTime horaDeAcordoComFusoConfiguradoNoIponto;
    private MyMrcComplementarHelper myMrcComplementarHelper;
    private Handler handlerFecharTela, handlerDemoraGPS;
    private Runnable runnableFecharTela, runnableDemoraGPS;
    private AlertDialog confirmacaoDialog;
    private FloatingActionButton fab;

    /**
     * Faz o tratamento dos campos de acordo com o tipo de marcação complementar, de cada empresa.
     */
    private void ajustaLayout() {
        if (this.ehOcorrencia) {
            this.setTitle("Registrar Ocorrência");
        }

        Pedestre pedestre;
        try (PedestreDAO db = new PedestreDAO(this)) {
            pedestre = db.pegaDadosDB("MrcComplementarActivity > ajustaLayout");
        }

        // " * * * * * * * * * * * * * * *
        // CLASSIFICACAO
        // " * * * * * * * * * * * * * * *
        try {
            this.mCslClassificacao = this.findViewById(R.id.aptComp_csl_classificacao);
            this.mSpinnerClassificacao = this.findViewById(R.id.aptComp_spinner_classificacao);
            this.mCkbClassificacao = this.findViewById(R.id.aptComp_ckb_classificacao);
            // Como é somente um visual, foi disponibilizado para ilustrar o card de "Classificacao".
            this.mCkbClassificacao.setClickable(false);

            if ((pedestre != null && pedestre.getExigeClassificacao() != null && pedestre.getExigeClassificacao().equals("S")) || this.ehOcorrencia) {
                // " * * * * * * * * * * * * * * *
                // CLASSIFICACOES
                // " * * * * * * * * * * * * * * *
                if (this.ehOcorrencia) {
                    // Se for uma ocorrência, esconde o card de classificação.
                    this.mCslClassificacao.setVisibility(View.GONE);
                } else {
                    try (ClassificacaoDAO classificacaoDB = new ClassificacaoDAO(this)) {
                        ArrayList<Classificacao> listaClassificacao = classificacaoDB.pegaDadosDB();
                        if (listaClassificacao == null || listaClassificacao.size() == 0) {
                            this.mCslClassificacao.setVisibility(View.GONE);
                        } else {
                            List<String> arraySpinner = classificacaoDB.populaSpinner();

                            // Prepara o spinner para exibição dos dados. :)
                            this.codigosClassificacoes = new int[arraySpinner.size()];
                            String[] item = new String[arraySpinner.size()];
                            for (int i = 0; i < arraySpinner.size(); i++) {
                                String[] aux = arraySpinner.get(i).split("@");
                                this.codigosClassificacoes[i] = Integer.parseInt(aux[0]);
                                item[i] = aux[1].trim();
                            }

                            @SuppressLint("ResourceType") ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, item);
                            adapter.setDropDownViewResource(R.layout.spinner_classificacao);
                            this.mSpinnerClassificacao.setAdapter(adapter);
                            this.mSpinnerClassificacao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    // Recupera o item pelo position.
                                    ((TextView) parentView.getChildAt(0)).setTextSize(14);
                                    int i = codigosClassificacoes[mSpinnerClassificacao.getSelectedItemPosition()];

                                    // Primeiro item marca a cor do text como preto e o fundo como branco.
                                    if (i == -1) {
                                        ((TextView) parentView.getChildAt(0)).setTextColor(Color.BLACK);
                                        parentView.getChildAt(0).setBackgroundColor(Color.WHITE);
                                    } else {
                                        ((TextView) parentView.getChildAt(0)).setTextColor(Color.WHITE);
                                        parentView.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                    }

                                    mCkbClassificacao.setChecked(i != -1);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                    // Método obrigatório, porém não está sendo utilizado.
                                }
                            });

                            // Listener para atualizar o layout.
                            mCkbClassificacao.setOnCheckedChangeListener((buttonView, isChecked) -> verificaSeTudoOk());
                        }
                    }
                }
            } else {
                this.mCslClassificacao.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "ajustaLayout > mCslClassificacao", ex.getMessage(), true, this, false);
        }

        // " * * * * * * * * * * * * * * *
        // SENHA
        // " * * * * * * * * * * * * * * *
        try {
            this.mCslSenha = this.findViewById(R.id.aptComp_csl_senha);
            this.mEdtSenha = this.findViewById(R.id.aptComp_input_senha);
            this.mCkbSenha = this.findViewById(R.id.aptComp_ckb_senha);
            // Como é somente um visual, foi disponibilizado para ilustrar o card de "Senha".
            this.mCkbSenha.setClickable(false);

            // Esconde o card se o usuário possuir cadastro facial e não puder marcar sem a face,
            // ou se a senha não for exigida.
            if ((pedestre != null && pedestre.getRecFacial() != null && pedestre.getRecFacial().equals("S") && pedestre.getPermite_ponto_sem_face() != null && pedestre.getPermite_ponto_sem_face().equals("N")) ||
                    (pedestre != null && pedestre.getExigeSenha() != null && pedestre.getExigeSenha().equals("N"))) {
                this.mCslSenha.setVisibility(View.GONE);
            } else {
                this.mEdtSenha.requestFocus();
                this.mEdtSenha.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Método obrigatório, porém não está sendo utilizado */ }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (pedestre != null && pedestre.getSenha() != null) {
                            if (pedestre.getSenha().equals(mEdtSenha.getText().toString())) {
                                mCkbSenha.setChecked(true);

                                // Retirar o foco ajuda a evitar a invasão do campo ao pressionar o botão "OK" do teclado.
                                showHideKeyboard(MrcComplementarActivity.this, mEdtSenha,false);
                                new Handler().postDelayed(() -> {
                                    if (mEdtSenha != null) mEdtSenha.setFocusable(false);
                                }, 1000);

                            } else {
                                if (mCkbSenha.isChecked()) mCkbSenha.setChecked(false);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) { /* Método obrigatório, porém não está sendo utilizado */ }
                });

                // Listener para atualizar o layout.
                this.mCkbSenha.setOnCheckedChangeListener((buttonView, isChecked) -> verificaSeTudoOk());
            }
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "ajustaLayout > mCslSenha", ex.getMessage(), true, this, false);
        }
        // " *
        // " *
        // " * * * * * * * * * * * * * * *
        // FOTO
        // " * * * * * * * * * * * * * * *
        try {
            this.mCslFoto = this.findViewById(R.id.aptComp_csl_foto);
            this.mImgFotoRegistro = this.findViewById(R.id.aptComp_img_fotoRegistro);
            this.fab = this.findViewById(R.id.aptComp_fab);
            this.mCkbFoto = this.findViewById(R.id.aptComp_ckb_foto);
            // Como é somente um visual, foi disponibilizado para ilustrar o card de "Foto".
            this.mCkbFoto.setClickable(false);

            // EsconderCard na tela apenas se a empresa não exigir foto.
            if (pedestre != null && pedestre.getExigeFoto() != null && pedestre.getExigeFoto().equals("N")) {
                this.mCslFoto.setVisibility(View.GONE);
                if (app.MY_REQUEST_FACIAL == 200) exibeMsgSucesso();

            } else {
                if (app.MY_REQUEST_FACIAL == 200) {
                    exibeMsgSucesso();
                    try {

                        carregaFoto(this.mImgFotoRegistro, this.sp, this.uniqueID, this.localFoto, this.nomeFoto);
                        this.mCkbFoto.setChecked(true);
                        this.verificaSeTudoOk();
                    } catch (Exception ex) {
                        Log.d(TAG, " [MrcComplementarActivity] > ajustaLayout > carregaFoto > T/C :: " + ex.getMessage());
                        exibeToast("Desculpe! Ocorreu uma falha ao tentar aproveitar a foto do reconhecimento facial.\n\nPor favor, tire uma foto individualmente.", MrcComplementarActivity.this);
                    }
                }

                // Configura o botão com a ação de chamar o dispatchTakePictureIntent.
                this.fab.setOnClickListener(v -> dispatchTakePictureIntent());

                // Listener para atualizar o layout.
                this.mCkbFoto.setOnCheckedChangeListener((buttonView, isChecked) -> verificaSeTudoOk());
            }
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "ajustaLayout > mCslFoto", ex.getMessage(), true, this, false);
        }

        // " * * * * * * * * * * * * * * *
        // OCORRENCIA
        // " * * * * * * * * * * * * * * *
        try {
            if (!this.ehOcorrencia) {
                // Ocultar os objetos referentes à ocorrência.
                this.mCslOcorrencia = this.findViewById(R.id.aptComp_csl_ocorrencia);
                this.mCslOcorrencia.setVisibility(View.GONE);
            } else {
                this.mCslOcorrencia = this.findViewById(R.id.aptComp_csl_ocorrencia);
                this.mSpinnerOcorrencia = this.findViewById(R.id.aptComp_spinner_ocorrencia);
                this.mCkbOcorrencia = this.findViewById(R.id.aptComp_ckb_ocorrencia);
                // Como é somente um visual, foi disponibilizado para ilustrar o card de "Ocorrencias".
                this.mCkbOcorrencia.setClickable(false);
                this.mEdtObsOcorrencia = this.findViewById(R.id.aptComp_ttv_obsOcorrencia);

                try (OcorrenciaDAO ocorrenciaDB = new OcorrenciaDAO(this)) {
                    ArrayList<Ocorrencia> listaOcorrencia = ocorrenciaDB.pegaDadosDB();
                    if (listaOcorrencia == null || listaOcorrencia.size() == 0) {
                        // Emitir um alerta e finalizar a activity.
                        this.exibeToast("Não foram encontradas ocorrências!\n\nConsidere fazer uma sincronização dos dados.\n\nPara maiores informações, consulte o departamento pessoal de sua empresa.", null);
                        this.finish();

                    } else {
                        List<String> arraySpinner = ocorrenciaDB.populaSpinner();

                        // Prepara o spinner para exibição dos dados. :)
                        this.codigosOcorrencias = new int[arraySpinner.size()];
                        String[] item = new String[arraySpinner.size()];
                        for (int i = 0; i < arraySpinner.size(); i++) {
                            String[] aux = arraySpinner.get(i).split("@");
                            this.codigosOcorrencias[i] = Integer.parseInt(aux[0]);
                            item[i] = aux[1].trim();
                        }

                        @SuppressLint("ResourceType") ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, item);
                        adapter.setDropDownViewResource(R.layout.spinner_classificacao);
                        this.mSpinnerOcorrencia.setAdapter(adapter);
                        this.mSpinnerOcorrencia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                // Recupera o item pelo position.
                                ((TextView) parentView.getChildAt(0)).setTextSize(14);
                                int i = codigosOcorrencias[mSpinnerOcorrencia.getSelectedItemPosition()];

                                // Primeiro item marca a cor do text como preto e o fundo como branco.
                                if (i == -1) {
                                    ((TextView) parentView.getChildAt(0)).setTextColor(Color.BLACK);
                                    parentView.getChildAt(0).setBackgroundColor(Color.WHITE);
                                } else {
                                    ((TextView) parentView.getChildAt(0)).setTextColor(Color.WHITE);
                                    parentView.getChildAt(0).setBackgroundColor(!ehOcorrencia ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.barra_ocorrencia));
                                }

                                mCkbOcorrencia.setChecked(i != -1);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                                // Método obrigatório, porém não está sendo utilizado.
                            }
                        });

                        // Listener para atualizar o layout.
                        this.mCkbOcorrencia.setOnCheckedChangeListener((buttonView, isChecked) -> verificaSeTudoOk());
                    }
                }
            }
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "ajustaLayout > !ehOcorrencia", ex.getMessage(), true, this, false);
        }
    }

    /**
     * Chama o método ajustaLayout e instancia os componentes da tela.
     */
    private void instanciaComponentes() {

        // Instancia os TextViews
        this.mTtvStatus = this.findViewById(R.id.aptComp_ttv_status);
        this.mTtvCoordenadas = this.findViewById(R.id.aptComp_ttv_coordenadas);

        this.mTtvEndereco = this.findViewById(R.id.aptComp_ttv_localizacao);
        this.mTtvPrecisao = this.findViewById(R.id.aptComp_ttv_precisao);
        this.mTtvDataHora = this.findViewById(R.id.aptComp_ttv_dataHora);
        this.mTtvUtc = this.findViewById(R.id.aptComp_ttv_utc);

        // Instancia o ImageView e seta o gif a ele.
        this.mImgGif = this.findViewById(R.id.aptComp_gif);
        Glide.with(this).load(R.drawable.busca_localizacao).into(this.mImgGif);

        // Instancia o CheckBox para seguir a mesma sequencia da implementação do "ajustaLayouts()".
        this.mCkbLocalizacao = this.findViewById(R.id.aptComp_ckb_localizacao);
        // Como é somente um visual, foi disponibilizado para ilustrar o card de "Localizacao".
        this.mCkbLocalizacao.setClickable(false);

        // Implementa o listener para o Checkbox.
        this.mCkbLocalizacao.setOnCheckedChangeListener((buttonView, isChecked) -> verificaSeTudoOk());

        // Faz o tratamento para visual de acordo com os parâmetros adotados pela empresa.
        ajustaLayout();

        // Instancia o botão e aplica o lister.
        this.mBtnConfirmar = this.findViewById(R.id.aptComp_btn_confirmar);
        this.mBtnConfirmar.setBackgroundResource(!this.ehOcorrencia ? R.drawable.bt_conf_marcacao : R.drawable.bt_conf_ocorrencia);
        this.mBtnConfirmar.setOnClickListener(view -> {
            this.myMrcComplementarHelper = new MyMrcComplementarHelper(MrcComplementarActivity.this, this, sp);
            this.myMrcComplementarHelper.RealizaMarcacao();
        });
    }

    /**
     * Ajusta a cor dos componentes de acordo com o aplicado na implementação de layouts.
     *
     * @param myToolbar objeto da toolbar.
     */
    private void ajustaCorDosComponentes(Toolbar myToolbar) {
        if (this.ehOcorrencia && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Window window = this.getWindow();

                // Permite que a janela desenhe o fundo da barra de status.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(this.getResources().getColor(R.color.barra_ocorrencia, null));
            } catch (Exception ex) {
            }

            myToolbar.setBackgroundColor(this.getResources().getColor(R.color.barra_ocorrencia, null));
            this.mCkbLocalizacao.setButtonTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
            this.mCkbSenha.setButtonTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
            this.mCkbFoto.setButtonTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
            this.mCkbClassificacao.setButtonTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
            this.mCkbOcorrencia.setButtonTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
            TextInputLayout ttiSenha = this.findViewById(R.id.aptComp_tti_senha);
            ttiSenha.setHintTextColor(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
            this.mEdtSenha.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
            this.fab.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.barra_ocorrencia, null)));
        }
    }

    /**
     * Instancia o googleApiClient e, no segundo momento, faz a configuração para coleta das coordenadas.
     * Sendo:
     * 0 - Valida a permissão para uso da localização.
     * 1 - Inicia o uso do google client.
     */
    public void configuracaoParaColetaDasCoordenadas() {
        try {
            // 0 - Valida a permissão para uso da localização.
            requestPermission(PERMISSION_REQUEST_CODE_LOCATION, getApplicationContext(), this);

            // 1 - Inicia o uso do google client.
            this.myGoogleAPIHelper = new MyGoogleAPIHelper(this, this);
            this.myGoogleAPIHelper.configuracao();
        } catch (SecurityException se) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "configuracaoParaColetaDasCoordenadas", se.getMessage(), true, this, false);
        }
    }

    /* Chamado quando a atividade é iniciada pela primeira vez. Aqui é o local onde deve ser realizado todos
     * as configurações referente ao layout e os objetos donos da tela.  */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                Log.d(TAG, " Fechando MrcComplementarActivity...");
                this.finish();
                return;
            }
        }

        Intent intent = this.getIntent();
        if (intent.getBooleanExtra("veio_da_notificacao", false)) {
            Log.d(TAG, "[MrcComplementarActivity] > veio_da_notificacao");
            if (!this.validaQtdMarcacoes(this)) {
                this.finish();
                return;
            }
        }

        sp = getSharedPreferences("sharedPreferences_ipontomobile", MODE_PRIVATE);

        // Registra no log a criação da tela.
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onCreate", null, true, this, true);

        // Layout
        setContentView(R.layout.activity_mrc_complementar);

        // Instancia e ajusta na tela, a barra de ferramentas:
        Toolbar myToolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(myToolbar);
        if (this.getSupportActionBar() != null) this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.ehOcorrencia = intent.getIntExtra("tipo", -1) == 1;

        this.URL_PEGA_HORA_SERVIDOR = app.getIP(this.sp) + "hora_servidor3.php";

        String resultado = null;
        if (this.getIntent().getExtras() != null) {
            resultado = this.getIntent().getExtras().getString("facialID", null);
        }

        // Veio do reconhecimento facial; Portanto, preenche o UUID...
        if ((this.getIntent().getExtras() != null) && (!Objects.requireNonNull(this.getIntent().getExtras()).isEmpty()) && (resultado != null)) {
            this.localFoto = String.valueOf(this.getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            this.uniqueID = this.getIntent().getExtras().getString("facialID");
            app.ID_APONTAMENTO = this.uniqueID;
            this.nomeFoto = this.uniqueID + ".jpg";
        } else if (savedInstanceState == null) {
            this.uniqueID = UUID.randomUUID().toString();
            app.ID_APONTAMENTO = this.uniqueID;
        } else {
            // Como pode acontecer da activity ser finalizado pelo sistema e depois reiniciado, o
            // UUID é recuperado do estado salvo para não perder o valor.
            try {
                if (this.uniqueID == null || this.uniqueID.isEmpty()) {
                    this.uniqueID = savedInstanceState.getString("_id");
                    app.ID_APONTAMENTO = this.uniqueID;
                }

                this.localFoto = String.valueOf(this.getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                this.nomeFoto = this.uniqueID + ".jpg";
            } catch (Exception ex) {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "onCreate > uniqueID", ex.getMessage(), true, this, false);
            }
        }

        // Nesta linha, já é possível visualizar o UUID.
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onCreate :: '" + this.uniqueID + "'", null, true, this, false);

        // Instancia os componentes referentes a tela.
        this.instanciaComponentes();
        this.ajustaCorDosComponentes(myToolbar);

        // Instancia, configura e inicia a coletas das coordenadas.
        this.configuracaoParaColetaDasCoordenadas();

        // Listener para os objetos da tela.
        final View activityRootView = this.findViewById(R.id.aptComp_csl_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            //r will be populated with the coordinates of your view that area still visible.
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);

            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
            if (heightDiffGlobal == 0) {
                heightDiffGlobal = heightDiff;
            } else {
                if (heightDiff != heightDiffGlobal) {
                    if (heightDiff < heightDiffGlobal) {
                        // Restante dos códigos para quando o KeyBoard for ocultado, ...
                        if (!vemDaFoto &&
                                (((this.mCslSenha.getVisibility() == View.VISIBLE) && (this.mEdtSenha.hasFocus())) ||
                                        ((this.mCslOcorrencia.getVisibility() == View.VISIBLE) && (this.mEdtObsOcorrencia.hasFocus())))
                        ) this.verificaSeTudoOk();
                    } else {
                        // Restante dos códigos para quando o KeyBoard for exibido, ...
                        if (!vemDaFoto &&
                                (((this.mCslSenha.getVisibility() == View.VISIBLE) && (this.mEdtSenha.hasFocus())) ||
                                        ((this.mCslOcorrencia.getVisibility() == View.VISIBLE) && (this.mEdtObsOcorrencia.hasFocus())))) {
                            if (this.mBtnConfirmar != null && this.mBtnConfirmar.getVisibility() == View.VISIBLE)
                                this.mBtnConfirmar.setVisibility(View.GONE);
                        } else {
                            if (vemDaFoto) vemDaFoto = false;
                        }
                    }
                    heightDiffGlobal = heightDiff;
                }
            }
        });
    }

    /* Chamado antes da aplicação ser destruída para salvar o estado dos objetos da interface do usuário. */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onSaveInstanceState", null, true, this, false);

        // Salva as coordenadas atuais.
        if (this.myLocation != null) outState.putParcelable("loc", this.myLocation);

        outState.putString("_id", this.uniqueID);
        outState.putString("_localFoto", this.localFoto);
        outState.putString("_nomeFoto", this.nomeFoto);
    }

    /* Chamado logo após o método onStart(), e deve ser utilizador para restaurar o estado dos objetos da interface do usuário. */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onRestoreInstanceState", null, true, this, false);

        try {
            // Restaura as coordenadas e preenche os campos.
            this.preencheCamposComCoordenadas(Objects.requireNonNull((Location) savedInstanceState.getParcelable("loc")));
            this.verificaSeTudoOk();

            // Seta o uniqueID somente se o valor estiver vazio.
            if (this.uniqueID.isEmpty()) {
                this.uniqueID = savedInstanceState.getString("_id");
                app.ID_APONTAMENTO = this.uniqueID;
            }

            if (this.localFoto.isEmpty()) {
                this.localFoto = savedInstanceState.getString("_localFoto");
            }

            if (this.nomeFoto.isEmpty()) {
                this.nomeFoto = savedInstanceState.getString("_nomeFoto");
            }
        } catch (Exception ex) {
            Log.d(TAG, "onRestoreInstanceState :: " + ex.getMessage());
        }
    }

    /* Chamado logo após o método onPostCreate(), mas também após o app ter sido interrompido ou esteja sendo
     * executado no segundo plano. É importante destacar que este método sempre será chamado, mesmo em caso
     * a aplicação esteja iniciando pela primeira vez. */
    @Override
    public void onResume() {
        super.onResume();

        try {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "onResume", null, true, this, false);

            // Retorna somente se a locazação não estiver marcada!
            if (!this.mCkbLocalizacao.isChecked()) {
                if (this.googleApiClient == null) {
                    // Instancia o googleApiClient e inicia a coleta das coordenadas.
                    this.configuracaoParaColetaDasCoordenadas();
                }

                // Conecta o googleApiClient.
                this.googleApiClient.connect();
            }

            if (this.mCslSenha.getVisibility() == View.VISIBLE && this.mCkbSenha.getVisibility() == View.VISIBLE && !this.mCkbSenha.isChecked()) {
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else {
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "onResume", ex.getMessage(), true, this, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onStart", null, true, this, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onRestart", null, true, this, false);
    }

    /* Chamado quando a aplicação entra em repouso ou fica sendo executado em segundo plano. O método onPause deve ser
     * implementado com todas as responsabilidades de salvar o estado de uso dos objetos da interface do usuário. */
    @Override
    public void onPause() {
        super.onPause();
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onPause", null, true, this, false);

        // Para a coleta das coordenadas quando o App entra no segundo plano.
        this.stopLocationUpdates();
    }

    /* Chamado quando a atividade está prestes ser destruída pelo sistema. É possível alguns casos, que este método
     * não seja chamado, podendo o App ser eliminado pelo sistema sems executar o método onDestroy(). É possível
     * realizar a verificação para saber se activity está sendo encerrado utilizado o método isFinishing(). */
    @Override
    public void onDestroy() {
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "onDestroy", null, true, this, false);

        // Se a contagem para fechar a tela ainda estiver pendente, se faz necessário finalizá-la,
        // agora, garantindo a desalocação do objeto Handler.
        if (this.handlerFecharTela != null) {
            this.handlerFecharTela.removeCallbacks(this.runnableFecharTela);
            this.handlerFecharTela = null;
            this.runnableFecharTela = null;
        }

        if (this.handlerDemoraGPS != null) {
            this.handlerDemoraGPS.removeCallbacks(this.runnableDemoraGPS);
        }

        if (this.handlerDemoraGoogleAPI != null) {
            this.handlerDemoraGoogleAPI.removeCallbacks(this.runnableDemoraGoogleAPI);
        }

        super.onDestroy();
    }

    /**
     * Exibe uma mensagem de sucesso caso a foto seja aproveitada do reconhecimentio facial!
     */
    private void exibeMsgSucesso() {
        try {
            String nomePedestre = this.sp.getString("NomePedestre", "");
            if (nomePedestre != null && !nomePedestre.isEmpty()) {
                exibeToast("Olá, " + nomePedestre.split(" ")[0] + "!\nSua face foi validada!", this);
            }
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "exibeMsgSucesso", ex.getMessage(), true, this, false);
        }
    }

    /**
     * Me comprometo chamar o método SOMENTE se a permissão for ACCEPTED!
     */
    @SuppressLint("SetTextI18n")
    public void startLocationUpdates() {
        app.myPrintLog(TAG, this.getClass().getSimpleName(), "startLocationUpdates", null, true, this, false);

        this.limpaCampos();
        if (this.locationManager == null) return;

        // Continue verificando a permissão do GPS.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.myFrameworkGPSHelper.configuraComecaColeta();

            // Aguarda a resposta da localização por 20 segundos.
            this.handlerDemoraGPS = new Handler();
            this.runnableDemoraGPS = () -> {
                boolean isChecked = this.mCkbLocalizacao.isChecked();

                // Se as coordenadas ainda não foram preenchidas, tenta novamente ou para as tentativas de obter o local.
                if (!isChecked) {
                    if (this.tentativasDemoraGPS < 2) {
                        this.tentativasDemoraGPS += 1;
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "startLocationUpdates > Demora GPS :: tentativa " + this.tentativasDemoraGPS, null, true, this, false);

                        runOnUiThread(() -> exibeToast(String.format("O GPS ainda não retornou uma resposta!\n\nTentaremos por mais %s segundos ...", 20L), null));

                        if (this.handlerDemoraGPS == null) this.handlerDemoraGPS = new Handler();
                        this.handlerDemoraGPS.postDelayed(this.runnableDemoraGPS, 20000L);
                    } else {

                        // For repetida duas vezes e nada ainda foi retornado pelo GPS.
                        this.tentativasDemoraGPS = 1;
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "startLocationUpdates > Demora GPS :: Localização não encontrada!", null, true, this, false);
                        this.jaParou = false;

                        this.runnableDemoraGPS = null;
                        this.stopLocationUpdates();
                        this.mTtvEndereco.setText(R.string.endereco_nao_encontrado1);

                        // Solicita uma ação para seguir.
                        this.confirmacaoDialog = new AlertDialog.Builder(MrcComplementarActivity.this)
                                .setTitle("Localização não encontrada!")
                                .setMessage("O GPS não retornou sua localização em um tempo hábil.\n\nDeseja tentar novamente?\n\nObservação: Caso não esteja, recomendamos que vá para um local descoberto.")
                                .setPositiveButton("SIM", null) //Set to null. We override the onclick
                                .setNegativeButton("NÃO", null)
                                .setCancelable(false).show();

                        // Ajustes visuais:
                        Button negativeButton = this.confirmacaoDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        try {
                            if ((((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)) {
                                negativeButton.setTextColor(getResources().getColor(R.color.sincronizao_falha));
                            }
                        } catch (Exception ex) { }
                        negativeButton.setOnClickListener(v -> {
                            if (this.confirmacaoDialog != null && this.confirmacaoDialog.isShowing())
                                this.confirmacaoDialog.dismiss();
                            finish();
                        });

                        // Ajustes visuais:
                        Button positiveButton = this.confirmacaoDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        try {
                            if ((((getResources().getConfiguration().uiMode) & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)) {
                                positiveButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                            }
                        } catch (Exception ex) { }
                        positiveButton.setOnClickListener(v -> {
                            if (this.confirmacaoDialog != null && this.confirmacaoDialog.isShowing())
                                this.confirmacaoDialog.dismiss();
                            onResume(); // Se a pessoa resolver tentar de novo, reinicie TUDO!
                        });
                    }
                }
            };
            this.handlerDemoraGPS.postDelayed(this.runnableDemoraGPS, 20000L);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 30);
        } else {
            chamaAcaoRequestNegado(MrcComplementarActivity.this);
        }
    }

    /**
     * Verifica se o local da marcação está dentro do expecificado para a marcação.
     *
     * @param myLocation objeto com as coordenadas atuais.
     * @param pedestre   objeto que pode possuir a lista de coordenadas.
     */
    private boolean validaRestricaoGeografica(Location myLocation, Pedestre pedestre) {

        boolean dentro = true;

        try {
            DecimalFormat df0 = new DecimalFormat("0");

            if (pedestre.getCercaEletronica() != null) {
                // cercaEletronica: lat,lng:raio@lat,lng:raio@...
                String[] cercaEletronica_aux = pedestre.getCercaEletronica().split("@");
                for (String s : cercaEletronica_aux) {
                    // lat,lng:raio
                    String[] fenceAux = s.split(":");

                    // Lat e Lng     [0] => lat [1] => lng
                    String[] latLngFence = fenceAux[0].split(",");
                    int raio = Integer.parseInt(fenceAux[1]);

                    this.distanciasPermitidas = this.distanciasPermitidas != null && !this.distanciasPermitidas.isEmpty() ? this.distanciasPermitidas + " / " + raio : String.valueOf(raio);

                    // Calculando a distancia entre o ponto atual e do local pré-determinado.
                    Location myLocal = new Location("");
                    myLocal.setLatitude(Double.parseDouble(latLngFence[0]));
                    myLocal.setLongitude(Double.parseDouble(latLngFence[1]));
                    float tmpDist = myLocation.distanceTo(myLocal);

                    this.distanciaAtual = this.distanciaAtual != null && !this.distanciaAtual.isEmpty() ? this.distanciaAtual + " / " + df0.format(tmpDist) : df0.format(tmpDist);

                    Log.d(TAG, df0.format(tmpDist) + " Metros ::  Raio: " + raio);
                    dentro = (tmpDist <= raio);

                    if (dentro) break;
                }
            }
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "validaRestricaoGeografica", ex.getMessage(), true, this, false);
            dentro = true;
        }

        return dentro;
    }


    /**
     * Limpa os campos da marcação e avisa o motivo pelo qual a marcação não foi permitida,
     * finalizando a tela em seguida.
     *
     * @param falhaMarcacao   objeto qual consta o motivo da falha.
     */
    private void executaAcaoMarcacaoNaoPermitida(Enum<FALHA_MARCACAO> falhaMarcacao) {

        // Reseta os campos de marcação.
        this.mTtvDataHora.setText(this.getResources().getString(R.string.data_hora));

        this.mTtvStatus.setVisibility(View.GONE);
        this.mTtvCoordenadas.setVisibility(View.GONE);
        this.mTtvUtc.setText("");
        this.mTtvEndereco.setText(this.getResources().getString(R.string.marcacao_nao_permitida));

        this.mTtvPrecisao.setText(this.getResources().getString(R.string.precisao));

        // Alerta a do erro ocorrido. :|
        String titulo = "", msg = "";
        if (falhaMarcacao == FALHA_MARCACAO.RESTRICAO_GEOGRAFICA) {
            msg = "Fora do raio de ação permitido.\n\nDistâncias atuais: " + this.distanciaAtual + " mts.\nDistâncias permitidas: " + this.distanciasPermitidas + " mts.";
            titulo = "Marcação não realizada!";

        } else if (falhaMarcacao == FALHA_MARCACAO.DATA_AUTOMATICA) {
            titulo = "Configuração não permitida!";
            msg = "Identificamos que a data/hora automática nas configurações do seu dispositivo não está ativada.\n\nPor favor, faça os devidos ajustes e tente novamente.";

        } else if (falhaMarcacao == FALHA_MARCACAO.HORARIO_INCONSISTENTE) {
            titulo = "Horário não permitido!";
            msg = "Verificamos uma inconsistência no horário de seu dispositivo.\n\nPor favor, faça os devidos ajustes e tente novamente.";
        }

        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> this.finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Avisa que foi possível obter as coordenadas corretas e portanto, chama a função para preencher
     * as informações requeridas em tela.
     *
     * @param myLocation objeto com as coordenadas atuais.
     */
    public void preencheCamposComCoordenadas(final Location myLocation) {
        try (PedestreDAO pedestreDB = new PedestreDAO(this)) {
            Pedestre pedestre = pedestreDB.pegaDadosDB("MrcComplementarActivity > preencheCamposComCoordenadas");

            // Se não for uma ocorrência, valide se esta empresa possui restrição geográfica!
            if (!this.ehOcorrencia && pedestre != null && pedestre.getRes_geografica() != null && pedestre.getRes_geografica().equals("S")) {

                boolean validaLocal = this.validaRestricaoGeografica(myLocation, pedestre);

                // Se o ponto estiver distante da área, avise e finalize...
                if (!validaLocal) {
                    // Parando em primeiro plano os recursos do GPS para não atualizar a tela.
                    this.jaParou = false;
                    this.stopLocationUpdates();

                    // Retirar a máscara da tela e finalizar o aplicativo.
                    this.executaAcaoMarcacaoNaoPermitida(FALHA_MARCACAO.RESTRICAO_GEOGRAFICA);

                    return;
                }
            }
        }

        this.myLocation = myLocation;

        // Vibrar o celular... :p
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Animações
        final Animation anim_fadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        anim_fadein.setDuration(500);

        // 0 - Verifica se há internet antes de tudo.
        if (!AndroidUtils.isNetworkAvailable(this)) {

            // Para a captura das coordenadas.
            this.stopLocationUpdates();

            // Confere a validação do último apontamento.
            int validacaoApontamento = this.confereUltimoApontamento();

            // A validação do último apontamento está de acordo com a data e hora atual do dispositivo?
            if (validacaoApontamento == -1) {
                this.preencheDataHoraUtc(myLocation, anim_fadein);
                this.mTtvEndereco.setText(R.string.endereco_nao_encontrado1);
                if (vibrator != null) vibrator.vibrate(250L);
            } else {
                this.executaAcaoMarcacaoNaoPermitida(validacaoApontamento == 0 ? FALHA_MARCACAO.HORARIO_INCONSISTENTE : FALHA_MARCACAO.DATA_AUTOMATICA);
            }
        } else {
            new Thread(() -> {
                Call call;
                Response response;
                String dataHoraUtc;
                try {
                    if (this.jaParou) return;

                    // Se o geocoder não estiver presente, segue sem o endereço.
                    if (!Geocoder.isPresent())

                    {
                        // Para os recursos do GPS e preenche a tela sem o endereço.
                        this.jaParou = false;
                        this.stopLocationUpdates();

                        this.runOnUiThread(() -> executaAcaoCasoDerErro(myLocation, anim_fadein));

                        // Break...
                        return;
                    }

                    // Instancia a classe geocoder para obter as informações em texto.
                    Geocoder geocoder = new Geocoder(MrcComplementarActivity.this, Locale.getDefault());
                    List<Address> enderecos = geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);
                    if (enderecos == null || enderecos.size() == 0) {
                        this.jaParou = false;
                        this.stopLocationUpdates();
                        this.runOnUiThread(() -> executaAcaoCasoDerErro(myLocation, anim_fadein));

                        // Break...
                        return;
                    }

                    // Vibra o smartPhone, nem que seja por um tiquinho.
                    if (vibrator != null) vibrator.vibrate(250L);

                    // Solicita um aviso sonoro ao encontrar a localização; o player é liberado ao terminar.
                    final MediaPlayer mp = MediaPlayer.create(MrcComplementarActivity.this, R.raw.coordenadas_encontradas);
                    if (mp != null) {
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                    }

                    // Opa! Tudo certo até aqui por causa de uma conexão com a internet.
                    // Parando em primeiro plano os recursos do GPS para não atualizar a tela.
                    app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread :: Chamando stopLocationUpdates", null, true, this, false);
                    this.jaParou = false;
                    this.stopLocationUpdates();

                    // Coloca status, coordenadas, endereço e a precisão lá na tela.
                    this.runOnUiThread(() -> {
                        this.preencheStatusCoordenadasEPrecisao(myLocation, anim_fadein);
                        this.mTtvEndereco.setText(enderecos.get(0).getAddressLine(0));
                        this.mTtvDataHora.setText(this.getResources().getString(R.string.obtendo_horario));
                    });
                    this.pegouEndereco = true;

                    // Coleta Data-Hora de servidor.
                    OkHttpClient client;

                    MyManagerFuseTimer fuseTimer = new MyManagerFuseTimer();
                    String siglaEstado = fuseTimer.pegaSiglaEstado(enderecos.get(0).getAdminArea());
                    if (!siglaEstado.isEmpty()) {
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread :: Sigla estado: '" + siglaEstado + "' - Cidade: " + enderecos.get(0).getSubAdminArea(), null, true, this, false);
                        try {
                            client = this.createMyClient(2500, 2500);
                        } catch (Exception ex) {
                            app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread > createMyClient", ex.getMessage(), true, this, false);
                            this.runOnUiThread(() -> executaAcaoCasoDerErro(myLocation, anim_fadein));

                            // Break...
                            return;
                        }

                        final String urlHoraServidor = this.URL_PEGA_HORA_SERVIDOR + "?estado=" + siglaEstado + "&cidade=" + enderecos.get(0).getSubAdminArea();
                        Request request = new Request.Builder().url(urlHoraServidor).get().build();
                        Log.d(TAG, "    URL > " + request.url());
                        call = client.newCall(request);

                        // Tudo certo com a resposta ?
                        response = call.execute();
                        if (response.isSuccessful()) {
                            // Obtendo data e hora do servidor:
                            try {
                                dataHoraUtc = response.body().string();

                                // Coloca data, hora e utc lá na tela.
                                String aux[] = dataHoraUtc.split(" ");
                                final String _data2 = aux[0];
                                final String _hora2 = this.ajustaHora(aux[1]);
                                final String _utc = aux[2];
                                this.runOnUiThread(() -> {
                                    app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread", "Tudo certo com valores do servidor ...", true, this, false);
                                    this.mTtvDataHora.setText(String.format("%s %s", ajustaData(_data2, false), _hora2));
                                    this.dataParaSubirNuvem = _data2;
                                    this.horaPonto = _hora2;
                                    this.mTtvUtc.setText(String.format("%s", _utc));
                                    this.online = true;
                                    this.hora_servidor = true;

                                    // Marca a localização como obtida.
                                    this.mCkbLocalizacao.setChecked(true);
                                });
                            } catch (Exception ex) {
                                this.runOnUiThread(() -> {
                                    app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread > response.body()", ex.getMessage(), true, this, false);
                                    executaAcaoCasoDerErro(myLocation, anim_fadein);
                                });

                                // Break...
                                return;
                            }
                        } else {
                            response.close();
                            this.runOnUiThread(() -> executaAcaoCasoDerErro(myLocation, anim_fadein));

                            // Break...
                            return;
                        }
                    } else {
                        this.runOnUiThread(() -> executaAcaoCasoDerErro(myLocation, anim_fadein));
                    }
                } catch (final IOException ioe) {
                    // Connectivity Exception
                    if (Objects.requireNonNull(ioe.getMessage()).contains("grpc failed")) {
                        this.tentativasGRPCFAILED += 1;
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread > response.body()", "COM INTERNET: " + ioe.getMessage() + "   > Tentativa: " + this.tentativasGRPCFAILED, true, this, false);
                        if (this.tentativasGRPCFAILED == 3) {
                            app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread > grpc failed :: Chamando stopLocationUpdates", "COM INTERNET: " + ioe.getMessage() + "   > Tentativa: " + this.tentativasGRPCFAILED, true, this, false);
                            this.tentativasGRPCFAILED = 0;
                            this.jaParou = false;
                            this.stopLocationUpdates();
                            this.runOnUiThread(() -> executaAcaoCasoDerErro(myLocation, anim_fadein));

                        }
                    } else if (this.tentativasGRPCFAILED < 4) {
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheCamposComCoordenadas > Thread :: [#2 - " + ioe.getMessage() + " ]", null, true, this, false);
                        if (!this.jaParou) this.stopLocationUpdates();
                        this.tentativasGRPCFAILED = 0;
                        this.runOnUiThread(() -> executaAcaoCasoDerErro(myLocation, anim_fadein));
                    }
                }
            }).start();
        }
    }

    /**
     * Executa uma ação caso aconteça algum erro ou o icernet oscile bastante!
     *
     * @param myLocation  objeto de localização para permanecer alguns valores na tela.
     * @param anim_fadein objeto que armazena a animação.
     */
    private void executaAcaoCasoDerErro(Location myLocation, Animation anim_fadein) {

        //Retorna -1, 0 ou 1.
        int validacaoApontamento = this.confereUltimoApontamento();

        // A validação do último apontamento está de acordo com a data e hora atual do dispositivo?
        if (validacaoApontamento == -1) {
            this.preencheDataHoraUtc(myLocation, anim_fadein);

            // Se está validado e o endereço não foi preenchido!
            if (!this.pegouEndereco)
                this.mTtvEndereco.setText(this.getResources().getString(R.string.endereco_nao_encontrado1));
        } else {
            this.executaAcaoMarcacaoNaoPermitida(validacaoApontamento == 0 ? FALHA_MARCACAO.HORARIO_INCONSISTENTE : FALHA_MARCACAO.DATA_AUTOMATICA);
        }
    }

    /**
     * Confere e retorna -1, 0 ou 1 representando os seguintes aspectos:<br/>
     * -1 = dataHora do último apontamento é menor que a dataHora atual do dispositivo;<br/>
     * 0 = dataHora do último apontamento é maior que a dataHora atual do dispositivo;<br/>
     * 1 = a data/hora automática do dispositivo não está ativada.<br/><br/>
     *
     * @return um valor inteiro.
     */
    @SuppressLint("DefaultLocale")
    private int confereUltimoApontamento() {
        Date date = new Date();
        Log.d(TAG, "HORA DISPOSITIVO :: " + date);

        LocalDateTime dateTimeDispositivo = new LocalDateTime(date);
        int isAutomatico = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0);

        // Flegar veio como 1, a hora está configurada de modo automático.
        if (isAutomatico == 1) {

            // Se o pedestre tiver o fuso horário do Iponto como: 3 - Horários de Brasilia (Alguns estados não adotam o horário de verão)
            // Não posso confiar no sistema, pois se a pessoa configurar como: Horário Automatico (Brasil), o SO vai estar subtraindo o fuso do Iponto e reduzindo depois se for diferente de horario de Brasillia...
            try (PedestreDAO pedestreDB = new PedestreDAO(this)) {
                Pedestre pedestre = pedestreDB.pegaDadosDB("MrcComplementarActivity > confereUltimoApontamento");
                LocalDateTime dateTime;
                if (pedestre.getFuso_horario() != 3) {
                // Zerar a hora, para subtrair de acordo com o fuso atual.
                switch (formataData(date.getTime(), "ZZZZ")) {
                    // -2 horas:
                    case "GMT-02:00":
                        dateTime = dateTimeDispositivo.plusHours(2);
                        break;

                    // -4 horas:
                    case "GMT-04:00":
                        dateTime = dateTimeDispositivo.plusHours(4);
                        break;

                    // -5 horas:
                    case "GMT-05:00":
                        dateTime = dateTimeDispositivo.plusHours(5);
                        break;

                    // -3 horas:
                    default:
                        dateTime = dateTimeDispositivo.plusHours(3);
                        break;
                }
                Log.d(TAG, "HORA DISPOSITIVO ZERADA :: " + dateTime);

                this.horaDeAcordoComFusoConfiguradoNoIponto = dateTime.minusHours(pedestre.getFuso_horario());
                switch (pedestre.getFuso_horario()) {
                    // -2 horas:
                    case 2:
                        this.fusoDeAcordoConfiguradoNoIponto = "GMT-02:00";
                        break;

                    // -4 horas:
                    case 4:
                        this.fusoDeAcordoConfiguradoNoIponto = "GMT-04:00";
                        break;

                    // -5 horas:
                    case 5:
                        this.fusoDeAcordoConfiguradoNoIponto = "GMT-05:00";
                        break;

                    // -3 horas:
                    default:
                        this.fusoDeAcordoConfiguradoNoIponto = "GMT-03:00";
                        break;
                }

                Log.d(TAG, "FUSODOCARA :: " + this.fusoDeAcordoConfiguradoNoIponto);
                Log.d(TAG, "HORA RETORNADA :: " + this.horaDeAcordoComFusoConfiguradoNoIponto);

                // PASSAR O objeto DataTime que será retornado!
                dateTimeDispositivo = this.horaDeAcordoComFusoConfiguradoNoIponto;
            }
        }

            try (ApontamentoDAO apontamentoDB = new ApontamentoDAO(this)) {
                // Confere o último apontamento:
                Apontamento apontamento = apontamentoDB.pegaUltimoApontamento();
                if (apontamento == null) return -1;

                try {
                    // dataHora do ultimo apontamento > dataHora atual do dispositivo.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    return (dateTimeDispositivo.isAfter((formatter.parseLocalDateTime(apontamento.getDataPonto() + " " + apontamento.getHoraPonto())))) ? -1 : 0;
                } catch (Exception ex) {
                    try {
                        // dataHora do ultimo apontamento > dataHora atual do dispositivo.
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
                        return (dateTimeDispositivo.isAfter((formatter.parseLocalDateTime(apontamento.getDataPonto() + " " + apontamento.getHoraPonto())))) ? -1 : 0;
                    } catch (Exception ex1) {
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "confereUltimoApontamento", ex1.getMessage(), true, this, false);
                        return 0;
                    }
                }

            } catch (Exception ex) {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "confereUltimoApontamento", ex.getMessage(), true, this, false);
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Preenche a data e hora local (caso o usuário não possua internet) e o UTC
     *
     * @param myLocation  objeto com as coordenadas atuais.
     * @param anim_fadein objeto atual da animação.
     */
    private void preencheDataHoraUtc(Location myLocation, Animation anim_fadein) {
        try {
            long instante = new Date().getTime();

            // Preenchida somente quando a "Data Automatica" do Android está ativa e o fuso do Iponto não é o 3.
            if (this.horaDeAcordoComFusoConfiguradoNoIponto != null) {
                Log.d(TAG, "preencheDataHoraUtc :: " + this.horaDeAcordoComFusoConfiguradoNoIponto.toDateTime());
                instante = this.horaDeAcordoComFusoConfiguradoNoIponto.toDate().getTime();
            }
            this.mTtvDataHora.setText(formataData(instante, "dd/MM/yyyy HH:mm"));
            this.dataParaSubirNuvem = formataData(instante, "yyyy-MM-dd");
            this.horaPonto = formataData(instante, "HH:mm");

            this.mTtvUtc.setText((this.fusoDeAcordoConfiguradoNoIponto == null) ? formataData(instante, "ZZZZ") : this.fusoDeAcordoConfiguradoNoIponto);

            // Marca a localização como obtida.
            this.mCkbLocalizacao.setChecked(true);
            this.preencheStatusCoordenadasEPrecisao(myLocation, anim_fadein);
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheDataHoraUtc", ex.getMessage(), true, this, false);
        }
    }

    /**
     * Preenche o status das coordenadas e a precisão.
     *
     * @param myLocation  objeto de localização para permanecer alguns valores na tela.
     * @param anim_fadein objeto que armazena a animação.
     */
    @SuppressLint("SetTextI18n")
    private void preencheStatusCoordenadasEPrecisao(Location myLocation, Animation anim_fadein) {
        try {
            this.mTtvStatus.setText(this.getResources().getString(R.string.geolocalizacao_confirmada));
            this.mTtvStatus.setVisibility(View.VISIBLE);
            this.mTtvStatus.startAnimation(anim_fadein);

            // Lat: -1.2345678, Lng: -92.3819208
            this.mTtvCoordenadas.setText(String.format("Lat: %s, Lng: %s", myLocation.getLatitude(), myLocation.getLongitude()));
            this.mTtvCoordenadas.setVisibility(View.VISIBLE);
            this.mTtvCoordenadas.startAnimation(anim_fadein);

            this.coordenadas = myLocation.getLatitude() + "," + myLocation.getLongitude();
            this.precisao = String.valueOf((int) myLocation.getAccuracy());
            this.mTtvPrecisao.setText(MessageFormat.format("Precisão de {0} metros.", this.precisao));

        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "preencheStatusCoordenadasEPrecisao", ex.getMessage(), true, this, false);
        }
    }

    /**
     * Requer a permissão para usar algum recurso do G.P.S.
     *
     * @param requestCode Se for positivo, trará o resultado solicitado!
     * @param context     Contexto que está chamando, no caso, este.
     * @param activity    Activity que vai ser levada para o método onRequestPermissionsResult.
     */
    public static void requestPermission(int requestCode, Context context, Activity activity) {

        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                Toast.makeText(context, "Precisamos de sua permissão para termos acesso aos dados essenciais de sua localização.", Toast.LENGTH_LONG).show();

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
        }
    }

    /**
     * Trás o resultado solicitado pela permissão.
     *
     * @param requestCode  Com este número, será realizado o tratamento para saber qual objeto está relacionado a resposta.
     * @param permissions  Array de String com os objetos que foram solicidatos a permissão.
     * @param grantResults Array de int com o resultado. Sendo:
     *                     <b>-1</b> PERMISSION_DENIED
     *                     <b>0</b> PERMISSION_GRANTED
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // Se o usuário negar a solicitação da permissão de acesso ao GPS.
            case PERMISSION_REQUEST_CODE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Alerta que a localizacao não será coletada!
                    this.limpaCampos();
                }
                break;
            }

            // REQUEST CAMERA ;)
            case 20: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.dispatchTakePictureIntent();
                } else {
                    this.finish();
                }
            }
        }
    }

    /**
     * Requer o recurso de câmera do smartPhone pedindo-o ao SO e inicia a activity de tratar a resposta.
     */
    public void dispatchTakePictureIntent() {

        CONSENTIMENTO consentimento = CONSENTIMENTO.FOTO;
        try (SegurancaDAO db = new SegurancaDAO(this)) {
            if (!db.concordou(this.sp.getString("CodPedestre", ""), consentimento)) {
                this.exibeDialogParaConsentir(null, consentimento, MrcComplementarActivity.this, this);
                return;
            }
        }

        // Chama o check Permission uma vez verificado que a permissão já liberada anteriormente, chama o método.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 20);
        else {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "dispatchTakePictureIntent", "Permissão para usar câmera já concedida, abrindo a tela para tirar foto", true, this, false);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                    // Este caminho deve está setado no file.xml do proprio app.
                    this.localFoto = String.valueOf(this.getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    if (this.localFoto.equals("null")) {
                        this.localFoto = String.valueOf(this.getBaseContext().getFilesDir());
                        if (this.localFoto.equals("null")) {
                            exibeToast("Libere espaço para continuar!", null);
                            return;
                        }
                    }

                    this.nomeFoto = this.uniqueID + ".jpg";
                    File _photoFile = new File(this.localFoto, this.nomeFoto);

                    // Criando a URI do arquivo da foto
                    Uri photoURI = FileProvider.getUriForFile(this, "br.com.cyrivel.ipontomobile.fileprovider", _photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) { // -> API <= 21
                        takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // -> API >= 29
                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, "720000");

                    this.vemDaFoto = true;
                    this.startActivityForResult(takePictureIntent, 10);
                } catch (Exception ex) {
                    app.myPrintLog(TAG, this.getClass().getSimpleName(), "dispatchTakePictureIntent", ex.getMessage(), true, this, false);
                }
            } else {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "dispatchTakePictureIntent :: takePictureIntent.resolveActivity == null", null, true, this, false);
            }
        }
    }

    /**
     * Obtem o resultado da activity que foi chamada.
     *
     * @param requestCode Código requisitado para a activity chamada.
     * @param resultCode  Resultado da chamada:<br/>
     *                    - RESULT_OK<br/>
     *                    - RESULT_CANCELED<br/>
     *                    - RESULT_FIRST_USER<br/>
     * @param data        Dados que foram passados via intent.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) if (data.getData() != null) Log.d(TAG, String.valueOf(data.getData().getPath()));

        if ((requestCode == 10) && ((resultCode != RESULT_OK) && (resultCode != RESULT_CANCELED))) {
            this.exibeToast("Não foi possível capturar a foto no momento.\nPor favor, tente novamente.\n\nCaso o problema persista, contate o administrador de sua empresa.", this);
        } else if ((requestCode == 10) && (resultCode == RESULT_OK)) {
            try {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "onActivityResult", null, true, this, false);
                // Carrega e seta a imagem na imageView.
                carregaFoto(this.mImgFotoRegistro, this.sp, this.uniqueID, this.localFoto, this.nomeFoto);
                this.mCkbFoto.setChecked(true);
            } catch (Exception ex) {
                app.myPrintLog(TAG, this.getClass().getSimpleName(), "onActivityResult", ex.getMessage(), true, this, false);
            }
        } else if ((requestCode == this.REQUEST_CHECK_SETTINGS) && (resultCode == RESULT_CANCELED)) {
            this.finish();
        }
    }

    /**
     * Verifica se se todos os pré-requisitos da marcação complementar foram atendidos e se não,
     * esconde o botão.
     */
    public void verificaSeTudoOk() {
        boolean ok = true;

        // Localização...
        if (this.mCkbLocalizacao != null && !this.mCkbLocalizacao.isChecked()) ok = false;

        if (!this.ehOcorrencia) {
            // Classificação...
            if (this.mCslClassificacao != null && (this.mCslClassificacao.getVisibility() == View.VISIBLE) && !this.mCkbClassificacao.isChecked())
                ok = false;
        } else {
            // Ocorrência...
            if (this.mCslOcorrencia != null && (this.mCslOcorrencia.getVisibility() == View.VISIBLE) && !this.mCkbOcorrencia.isChecked())
                ok = false;
        }

        // Senha...
        if (this.mCslSenha != null && (this.mCslSenha.getVisibility() == View.VISIBLE) && !this.mCkbSenha.isChecked())
            ok = false;

        // Foto...
        if (this.mCslFoto != null && (this.mCslFoto.getVisibility() == View.VISIBLE) && !this.mCkbFoto.isChecked())
            ok = false;

        if (ok) {
            AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.slide_up);
            this.mBtnConfirmar.setVisibility(View.VISIBLE);
            this.mBtnConfirmar.setAnimation(animation);

            // Validade corretamente, abra a contagem regressiva para uma possível ocorrência de tela travada.
            if (this.handlerFecharTela == null) {
                this.handlerFecharTela = new Handler();
                this.runnableFecharTela = () -> {
                    // Se não tenha sido fechada manualmente.
                    if (!MrcComplementarActivity.this.isDestroyed()) {
                        app.myPrintLog(TAG, this.getClass().getSimpleName(), "verificaSeTudoOk :: EXECUTANDO runnableFecharTela", null, true, this, false);
                        this.handlerFecharTela = null;
                        finish();
                    }
                };
                this.handlerFecharTela.postDelayed(this.runnableFecharTela, (!this.ehOcorrencia ? 60000 : 150000));
            }
        } else {
            if ((this.mBtnConfirmar != null) && (this.mBtnConfirmar.getVisibility() == View.VISIBLE)) {
                AnimationSet anim = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.slide_down);
                this.mBtnConfirmar.setVisibility(View.GONE);
                this.mBtnConfirmar.setAnimation(anim);
            }
        }
    }

    /**
     * Executa a limpeza de todos os campos da activity...
     */
    public void limpaCampos() {
        try {
            this.mImgGif.setVisibility(View.VISIBLE);
            this.mTtvStatus.setVisibility(View.GONE);
            this.mTtvCoordenadas.setVisibility(View.GONE);
            this.mTtvDataHora.setText(R.string.data_hora);
            this.mTtvUtc.setText("");
            this.mTtvEndereco.setText(R.string.coletando_informacoes);
            this.mTtvPrecisao.setText(R.string.precisao);
            this.mCkbLocalizacao.setChecked(false);
        } catch (Exception ex) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "limpaCampos", null, true, this, false);
        }
    }

    /**
     * Com este método, eu posso identificar e remover as requisições do GPS.
     */
    private void stopLocationUpdates() {
        if (!this.jaParou) {
            // Remove a imagem do ícone quando para de buscar as coordenadas.
            this.runOnUiThread(() -> this.mImgGif.setVisibility(View.GONE));

            if (this.googleApiClient != null) {
                if (this.googleApiClient.isConnected()) this.myGoogleAPIHelper.myRemoveLocationUpdates();
                if (this.handlerDemoraGoogleAPI != null) {
                    this.handlerDemoraGoogleAPI.removeCallbacks(this.runnableDemoraGoogleAPI);
                    this.handlerDemoraGoogleAPI = null;
                }
            } else {
                if (this.locationManager != null) this.myFrameworkGPSHelper.myRemoveUpdates();
                if (this.handlerDemoraGPS != null) {
                    this.handlerDemoraGPS.removeCallbacks(this.runnableDemoraGPS);
                    this.handlerDemoraGPS = null;
                }
            }
            this.jaParou = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_marcacao_complementar, menu);
        return true;
    }

    /**
     * Evento para escutar a seleção de um item do menu de opções.
     *
     * @param item objeto do item da seleção.
     * @return um valor booleano.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_mrcCom_ajuda) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_ajuda, null);
            TextView tvAjuda = view.findViewById(R.id.AptComp_ttv_ajuda);
            tvAjuda.setText(Html.fromHtml(this.getResources().getString(R.string.texto_ajuda)));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true).setView(view).setNeutralButton("OK", null);
            // Cria e exibe o diálogo de ajuda.
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }
}
