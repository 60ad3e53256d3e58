/*
 * Face recognition screen. It starts only after the face library is activated and a tracker memory
 * file loads. It then adds the camera Preview and the ProcessImageAndDrawResults overlay, sets the
 * tracker mode from the stored Pedestre, and starts frame processing. A 15-second timeout closes
 * it with app.MY_RESULT_FACIAL = 201, the same code used for every failure path.
 * chamaIntentMrcComplentar forwards facialID and tipo to MrcComplementarActivity. The tracker,
 * template path and result codes live in the shared app object, and the helpers app, TAG,
 * exibeToast and the frame controls are inherited from BaseActivity.
 */
package br.com.cyrivel.ipontomobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.helper.Facial.Preview;
import br.com.cyrivel.ipontomobile.helper.Facial.ProcessImageAndDrawResults;
import br.com.cyrivel.ipontomobile.models.Pedestre;

import com.luxand.FSDK;

public class FacialActivity extends BaseActivity {
    /**
     * This class only reads facialID, when forwarding it as an extra, and never assigns it.
     * Whatever it holds at that time, null included, is what MrcComplementarActivity receives.
     */
    public String facialID = null; //Guarda o facialID do pedestre
    ///// Geração dos previews da câmera
    public Preview mPreview;
    /**
     * mDraw and mPreview stay null when library validation fails, which is why onPause and
     * onResume check them.
     */
    public ProcessImageAndDrawResults mDraw;
    public ConstraintLayout mLayoutFacial;
    /// Tipo recebido pela Intent
    private int tipo = -1;

    ////// Runnable p/ controlar a thread do TIMEOUT da TELA
    private Handler handlerFecharTela;
    /**
     * The Runnable is kept in a field so onDestroy can pass it to removeCallbacks.
     */
    private Runnable runnableFecharTela;


    /**
     * Returns true only when the library was activated and a tracker memory file loaded. Each call
     * replaces app.mTracker_FSDK with a new HTracker.
     */
    private boolean validaBibliotecaFacial(){
        try {
            if (!app.ativouBiblioteca_FSDK) {
                exibeToast("Falha ao INICIALIZAR biblioteca facial!", this);
                return false;
            }else{
                app.mTracker_FSDK = new FSDK.HTracker();
                int err = FSDK.LoadTrackerMemoryFromFile(app.mTracker_FSDK, app.templatePath_FSDK);

                // The shared flag records whether the first path, app.templatePath_FSDK, loaded.
                app.carregouTracker_FSDK = (err == FSDK.FSDKE_OK);
                if(!app.carregouTracker_FSDK) {
                    // If the first path fails, it falls back to iPM.dat in the app data directory.
                    // That path stays in app.templatePath_FSDK for later users.
                    app.templatePath_FSDK = getApplicationInfo().dataDir + "/iPM.dat";
                    err = FSDK.LoadTrackerMemoryFromFile(app.mTracker_FSDK, app.templatePath_FSDK);
                    app.carregouTracker_FSDK = (err == FSDK.FSDKE_OK);
                    if (!app.carregouTracker_FSDK) {
                        exibeToast("Falha ao CARREGAR biblioteca facial! [" + err + "]", this);
                        app.myPrintLog(TAG, getClass().getSimpleName(), "validaBibliotecaFacial", "Falha ao CARREGAR biblioteca facial! [" + err + "]", true, this, false);
                        return false;
                    }
                }
                return true;
            }
        }catch(Exception ex){
            app.myPrintLog(TAG, getClass().getSimpleName(), "validaBibliotecaFacial", ex.getMessage(), true, this, false);
            exibeToast("Ocorreu uma falha desconhecida ao validar a biblioteca facial!\n\nFalha: "+ex.getMessage(), this);
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facial);

        ///// Validando se a tela foi aberta pela Notificação
        Intent i = getIntent();
        // When opened from a notification, validaQtdMarcacoes can close the screen before any
        // camera or library work starts.
        if ( i.getBooleanExtra("veio_da_notificacao", false)){
            Log.d(TAG, "[FacialActivity] > veio_da_notificacao");
            if(!validaQtdMarcacoes(FacialActivity.this)) {
                finish();
                return;
            }
        }

        ////Iniciando a câmera manualmente
        mLayoutFacial = findViewById(R.id.facial_csl_principal);


        try{
            if(validaBibliotecaFacial()) {
                // tipo stays -1 when the intent has no "tipo" extra.
                tipo = getIntent().getIntExtra("tipo", -1);
                mDraw = new ProcessImageAndDrawResults(this, this, getResources().getDisplayMetrics().scaledDensity);
                mPreview = new Preview(this, mDraw);
                mLayoutFacial.addView(mPreview);
                // The overlay is added after the preview, so it is drawn on top of the camera
                // image.
                mLayoutFacial.addView(mDraw, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

                ///// Passando o modo de verificação do FACIAL do usuário
                Pedestre pedestre = new PedestreDAO(FacialActivity.this).pegaDadosDB("FacialActivity > onCreate");
                // Only a stored mode of "1" selects mode 1. A null or any other value gives 0.
                boolean modoFacialComum = pedestre.getModoFacial() != null && pedestre.getModoFacial().equals("1");
                resetTrackerParameters(modoFacialComum ? 1 : 0);
                resumeProcessingFrames(mDraw);

                ////Iniciando o timeout
                ///Instancia apenas se handler estiver null
                if (handlerFecharTela == null) {
                    // The Handler is created on the main thread in onCreate, so the timeout runs
                    // there. It nulls the handler so onDestroy skips removal, and the isDestroyed
                    // check avoids finishing an already destroyed activity.
                    handlerFecharTela = new Handler();
                    runnableFecharTela = () -> {
                        if (!isDestroyed()) {
                            Log.d(TAG, "[FacialActivity] > EXECUTANDO runnableFecharTela");
                            handlerFecharTela = null;
                            app.MY_RESULT_FACIAL = 201;
                            finish();
                        }
                    };
                    Log.d(TAG, "[FacialActivity] > ATIVANDO handlerFecharTela");
                    // 15 * 1000 ms is 15 seconds from setup until the screen closes itself.
                    handlerFecharTela.postDelayed(runnableFecharTela, 15 * 1000);
                }
            }else{
                // A failed library check reports 201 through the shared app field and closes the
                // screen.
                app.MY_RESULT_FACIAL = 201;
                finish();
            }
        }catch(Exception ex){
            app.myPrintLog(TAG, getClass().getSimpleName(), "onCreate", ex.getMessage(), true, this, false);
            exibeToast("Falha inesperada ao abrir a tela de reconhecimento facial :: "+ex.getMessage(), this);
            app.MY_RESULT_FACIAL = 201;
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On pause the preview is hidden and processing is paused. invalidate makes the overlay
        // redraw in its paused state.
        if(mPreview != null) mPreview.setVisibility(View.INVISIBLE);
        if (mDraw != null) {
            pauseProcessingFrames(mDraw);
            mDraw.invalidate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the preview again and resumes frame processing when the activity is back in front.
        if(mPreview != null) mPreview.setVisibility(View.VISIBLE);
        if (mDraw != null) resumeProcessingFrames(mDraw);
    }

    // Intent de Marcação Complementar
    public void chamaIntentMrcComplentar() {
        try {
            /// Iniciando a MrcComplementarActivity
            Intent i = new Intent(FacialActivity.this, MrcComplementarActivity.class);
            i.putExtra("facialID", facialID);
            i.putExtra("tipo", tipo);
            // Request code 100 is used for the complementary-marking screen, and 200 is stored in
            // the shared app.MY_REQUEST_FACIAL just after.
            startActivityForResult(i, 100);
            app.MY_REQUEST_FACIAL = 200;

            finish();
        }catch(Exception ex){
            app.myPrintLog(TAG, getClass().getSimpleName(), "chamaIntentMrcComplentar", ex.getMessage(), true, this, false);
            exibeToast("Falha inesperada ao abrir a tela de marcação complementar :: "+ex.getMessage() , this);
            app.MY_RESULT_FACIAL = 201;
            finish();
        }

    }

    @Override
    public void onDestroy() {
        // The pending timeout is removed before super.onDestroy, so the Runnable cannot call
        // finish after the screen is gone.
        if(handlerFecharTela != null){
            try{
                Log.d(TAG, "[FacialActivity] > onDestroy > handlerFecharTela.removeCallbacks");
                handlerFecharTela.removeCallbacks(runnableFecharTela);
                handlerFecharTela = null;
                runnableFecharTela = null;
            }catch(Exception e){
                app.myPrintLog(TAG, getClass().getSimpleName(), "onDestroy", e.getMessage(), true, this, false);
            }
        }

        super.onDestroy();
    }

}
