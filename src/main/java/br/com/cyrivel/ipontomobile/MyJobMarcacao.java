/*
 * Runs in the background through JobIntentService, so work queued by enqueueWork ends in
 * onHandleWork. That method asks MyApplication.decideQualTela which marking screen to open, puts
 * tipo 0 in the Intent, shows it as a heads-up notification, then writes a marked log entry.
 */
package br.com.cyrivel.ipontomobile;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import br.com.cyrivel.ipontomobile.activities.FacialActivity;
import br.com.cyrivel.ipontomobile.activities.MrcComplementarActivity;

/**
 * Trabalho do alarme da próxima marcação: exibe a notificação que abre a marcação de ponto.
 */
public class MyJobMarcacao extends JobIntentService {

    /**
     * The same id must be passed on every enqueue of this class, as JobIntentService requires.
     */
    static final int JOB_ID = 101;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, MyJobMarcacao.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        MyApplication app = MyApplication.getInstance();
        Intent marcacao = new Intent(this, app.decideQualTela() == 0 ? MrcComplementarActivity.class : FacialActivity.class);
        marcacao.putExtra("tipo", 0);
        NotificationUtil.createHeadsUpNotification(this, marcacao, getString(R.string.notificacao_titulo), getString(R.string.notificacao_texto), 101);
        app.myPrintLog("minha", "MyJobMarcacao", "onHandleWork", "Notificação da próxima marcação exibida", true, this, true);
    }
}
