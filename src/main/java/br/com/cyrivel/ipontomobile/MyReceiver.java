/*
 * Handles three broadcast actions that arrive at this receiver. After a reboot it re-arms two
 * exact wake-up alarms, but only when the stored "primeiroAcesso" flag is false or absent. A sync
 * alarm starts Sincroniza.sincronizaGeral on a worker thread. A next-marking alarm hands its
 * intent to MyJobMarcacao. setAlarm builds each alarm's PendingIntent back to this same receiver
 * with the given action, so alarms return to onReceive. The "horario_ult_marcacao" time that
 * setAlarm stores in the shared preferences file is what the boot branch reads back.
 */
package br.com.cyrivel.ipontomobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import br.com.cyrivel.ipontomobile.syncronize.Sincroniza;

import java.util.Calendar;

import org.joda.time.LocalTime;

public class MyReceiver extends BroadcastReceiver {

    public static final String ACTION_SYNC = "RECEIVER_SINCRONIZAR";
    public static final String ACTION_PRX_MARCACAO = "RECEIVER_PROXIMA_MARCACAO";

    static String TAG = "minha";

    static MyApplication app = MyApplication.getInstance();


    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
        // An intent with no action matches no branch, and calling equals on it below would throw,
        // so it is dropped here.
        if (intent.getAction() == null ) {
            return;
        }
        ///// Não irá executar se for PRIMEIRO ACESSO!!!
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && !sharedPreferences.getBoolean("primeiroAcesso", false)) {
            try {
                // cal1 starts at the current date and time. Only the hour and minute are changed
                // below, so the alarm stays on today's date unless the hour overflows.
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis( System.currentTimeMillis() );
                LocalTime localTime = new LocalTime();  //time Instance

                ///// SINCRONIZAÇÃO
                int contador_4h_sinc = 4;
                //  Definir o próximo intervalo de 4h (e/ou 4em4h) a partir do horário atual
                while (localTime.getHourOfDay() >= contador_4h_sinc)
                    contador_4h_sinc += 4;
                //Setar o horário da próxima sincronização
                cal1.set(Calendar.HOUR_OF_DAY, contador_4h_sinc);
                // The loop picks the next multiple of 4 above the current hour. At 13:20 it goes
                // 4, 8, 12, 16 and stops, so the alarm is 16:00. At 21:xx it reaches 24, which the
                // lenient Calendar rolls over to 00:00 of the next day.
                cal1.set(Calendar.MINUTE, 0);

                // Request code 100 keeps the sync PendingIntent apart from the marking one (101).
                // Because of FLAG_CANCEL_CURRENT, re-arming with the same code cancels the earlier
                // PendingIntent.
                setAlarm(cal1.getTimeInMillis(), context, 100, ACTION_SYNC);
                Log.d(TAG, "Alarme para SINCRONIZAR ativado após reiniciar o celular!!!");
                ///// MARCAÇÃO COMPLEMENTAR
                if (sharedPreferences.contains("horario_ult_marcacao")) {
                    // Re-armed at the stored horario_ult_marcacao time.
                    setAlarm(sharedPreferences.getLong("horario_ult_marcacao", cal1.getTimeInMillis()), context, 101, ACTION_PRX_MARCACAO);
                    Log.d(TAG, "Alarme PRX. MARCAÇÃO ativado após reiniciar o celular!!!");
                }
            } catch (Exception e) {
                // Any exception ends the boot branch, so the marking alarm is skipped if the sync
                // alarm fails.
                Log.d(TAG, "[MyReceiver] > onReceive > T/C :: " + e.getMessage());
            }
        } else if (intent.getAction().equals(ACTION_SYNC)) {
            try {
                Log.d(TAG, "Context: "+context.getApplicationContext());
                Log.d(TAG, "[MyReceiver] onReceive " + "intent.getAction().equals(ACTION_SYNC)");

                Log.d(TAG, "     *** Passando para fazer uma das SINCRONIZAÇÕES AUTOMÁTICAS do dia! ***" );

                // Sincroniza is an activity object, so it is built here on the main thread.
                // Looper.prepare gives this worker thread a message queue. Looper.loop then
                // blocks, so the thread keeps running after sincronizaGeral returns.
                Sincroniza sincroniza = new Sincroniza(context, null,
                        sharedPreferences.getString("ChaveAcesso", "")
                        , sharedPreferences.getString("CodPedestre", "")
                        , false
                );
                new Thread(() -> {
                            Looper.prepare();
                            sincroniza.sincronizaGeral(new Object());
                            Looper.loop();
                        }
                ).start();

            }catch(Exception e){
            }
        } else if (intent.getAction().equals(ACTION_PRX_MARCACAO)) {
            try{
                // The original alarm intent is passed unchanged to the job that does the
                // complementary-marking work.
                MyJobMarcacao.enqueueWork(context, intent);
            }catch(Exception e){
            }
        }

    }

    /**
     * Agenda o alarme indicado por codAlarme (apenas o 101 é registrado em horario_ult_marcacao)
     */
    public static void setAlarm(long timeInMs, Context ctx, int codAlarme, String myAction){
        try {
            AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Without an AlarmManager nothing is scheduled and no time is stored.
            if(manager == null) return;

            // setExactAndAllowWhileIdle only exists from API 23 (M). It lets the wake-up alarm
            // fire during Doze, while older devices use setExact.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                manager.setExact(AlarmManager.RTC_WAKEUP, timeInMs, getPendingIntent(ctx, codAlarme, myAction));
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMs, getPendingIntent(ctx, codAlarme, myAction));
            }

            // Only code 101 stores its time.
            if(codAlarme == 101) {
                SharedPreferences pref = ctx.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putLong("horario_ult_marcacao", timeInMs);
                    // commit writes synchronously, so the stored time is on disk before the method
                    // returns, for example before a reboot reads it back.
                    editor.commit();
                }
            }
        }catch(Exception e){
            Log.d(TAG, "[MyReceiver] > setAlarm > T/C :: " + e.getMessage());
        }
    }

    ///// Intent apontando diretamente para a BroadcastReceiver MyReceiver
    private static PendingIntent getPendingIntent(Context context, int pendingId, String myAction) {
        Intent intent = new Intent(context, MyReceiver.class);
        intent.setAction(myAction);
        // The explicit component plus the action make the broadcast reach only this receiver's
        // matching branch.
        return PendingIntent.getBroadcast(context, pendingId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
