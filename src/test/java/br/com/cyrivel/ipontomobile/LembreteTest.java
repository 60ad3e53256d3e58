/*
 * Robolectric tests of the next-mark reminder and of rescheduling at boot. Each test logs in
 * against the local server and then drives the app's own pieces in order: the Home dialog
 * schedules an alarm, the alarm's saved intent goes to MyReceiver and then to MyJobMarcacao, and
 * the notification that results opens the marking screen. A boot broadcast must schedule the
 * automatic sync again and restore the reminder time stored in shared preferences. The alarm
 * service's shadow is where every assertion reads times and pending intents.
 */
package br.com.cyrivel.ipontomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import br.com.cyrivel.ipontomobile.activities.MrcComplementarActivity;
import br.com.cyrivel.ipontomobile.activities.home.HomeActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class LembreteTest extends AppTeste {

    /**
     * The application's alarm service; its Robolectric shadow records each alarm the app
     * schedules, so tests can read back trigger times and pending intents.
     */
    private AlarmManager alarmes() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Depois de uma marcação aberta pela notificação, a Home abre o diálogo da próxima. */
    private AlertDialog dialogoDaProxima() {
        entraComo("a1b2c3", "106");
        // The flag tells Home that a mark was just opened from the notification; Home is expected
        // to reset it and offer the next reminder.
        sp.edit().putBoolean("veio_da_notificacao", true).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Reading with a default of true means the check passes only if Home wrote false; a
        // removed key would also fail it.
        assertTrue(!sp.getBoolean("veio_da_notificacao", true));
        // Relies on Home's reminder dialog being the last dialog shown during setup.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void lembreteAgendadoDisparaANotificacaoQueAbreAMarcacao() {
        AlertDialog dialogo = dialogoDaProxima();
        ((EditText) dialogo.findViewById(R.id.custom_edt_horas)).setText("3");
        // Captured before the click, so the expected time brackets the moment the app computes the
        // alarm.
        long antes = System.currentTimeMillis();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf(alarmes()).getNextScheduledAlarm();
        // Three hours ahead minus a five-minute lead: with antes = T, esperado = T + 10,800,000 -
        // 300,000 = T + 10,500,000 ms, which is 2 h 55 min.
        long esperado = antes + 3 * 3600_000L - 5 * 60_000L;
        // One minute of slack absorbs the time between taking antes and the click.
        assertTrue(Math.abs(alarme.triggerAtTime - esperado) < 60_000L);

        Intent disparo = shadowOf(alarme.operation).getSavedIntent();
        assertEquals(MyReceiver.ACTION_PRX_MARCACAO, disparo.getAction());
        // The intent is delivered by hand, first to the receiver and then straight into the job's
        // onHandleWork. The notification is therefore posted before it is looked up.
        new MyReceiver().onReceive(app, disparo);
        Robolectric.buildService(MyJobMarcacao.class).create().get().onHandleWork(disparo);

        NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by id 101; a notification posted under any other id gives null here, and the
        // next line throws.
        Notification notificacao = shadowOf(notificacoes).getNotification(101);
        assertEquals(app.getString(R.string.notificacao_titulo), notificacao.extras.getString(Notification.EXTRA_TITLE));
        Intent toque = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(MrcComplementarActivity.class.getName(), toque.getComponent().getClassName());
        // The extra lets the marking screen, and then Home, know that the flow began at the
        // notification.
        assertTrue(toque.getBooleanExtra("veio_da_notificacao", false));

        MrcComplementarActivity marcacao = Robolectric.buildActivity(MrcComplementarActivity.class, toque).setup().get();
        // Building the screen from the notification's intent must leave it open and ready for a
        // mark.
        assertTrue(!marcacao.isFinishing());
    }

    @Test
    public void lembreteNoDiaEHoraEscolhidosCincoMinutosAntes() {
        AlertDialog dialogo = dialogoDaProxima();
        ((RadioButton) dialogo.findViewById(R.id.custom_rdb_diaHora)).setChecked(true);
        // Using tomorrow keeps the chosen moment in the future whatever the clock says, so 08:02
        // can never have passed already.
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) dialogo.findViewById(R.id.custom_dtp_dia)).updateDate(amanha.get(Calendar.YEAR), amanha.get(Calendar.MONTH), amanha.get(Calendar.DAY_OF_MONTH));
        TimePicker hora = dialogo.findViewById(R.id.custom_tmp_hora);
        // 08:02 minus the five-minute lead gives 07:57, as asserted below; minute 2 makes the
        // subtraction cross the hour.
        hora.setHour(8);
        hora.setMinute(2);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Calendar alarme = Calendar.getInstance();
        alarme.setTimeInMillis(shadowOf(alarmes()).getNextScheduledAlarm().triggerAtTime);
        // Day of year is compared against tomorrow itself, so a year boundary between today and
        // tomorrow still matches.
        assertEquals(amanha.get(Calendar.DAY_OF_YEAR), alarme.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, alarme.get(Calendar.HOUR_OF_DAY));
        assertEquals(57, alarme.get(Calendar.MINUTE));
    }

    /**
     * Two boots in a row: the first shows the sync alarm alone, and the second shows a stored
     * reminder coming back.
     */
    @Test
    public void aoLigarOAparelhoReagendaASincronizacaoEOLembrete() {
        entraComo("a1b2c3", "106");
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A sincronização automática vai para o próximo horário múltiplo de 4 h.
        ShadowAlarmManager.ScheduledAlarm sincronizacao = shadowOf(alarmes()).getNextScheduledAlarm();
        // Only the alarm returned first is inspected; no reminder is stored yet, so it must be the
        // sync one.
        assertEquals(MyReceiver.ACTION_SYNC, shadowOf(sincronizacao.operation).getSavedIntent().getAction());
        Calendar quando = Calendar.getInstance();
        quando.setTimeInMillis(sincronizacao.triggerAtTime);
        // For example, a boot at 13:25 should give 16:00, and 16 % 4 == 0; a boot at 23:10 gives
        // 00:00 the next day, which also passes.
        assertEquals(0, quando.get(Calendar.HOUR_OF_DAY) % 4);
        assertEquals(0, quando.get(Calendar.MINUTE));
        assertTrue(sincronizacao.triggerAtTime > System.currentTimeMillis());

        // O lembrete guardado volta no horário que o usuário escolheu.
        long lembrete = System.currentTimeMillis() + 90 * 60_000L;
        // Ninety minutes ahead keeps the stored reminder in the future, so the receiver can reuse
        // it.
        sp.edit().putLong("horario_ult_marcacao", lembrete).commit();
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        boolean reagendado = false;
        for (ShadowAlarmManager.ScheduledAlarm alarme : shadowOf(alarmes()).getScheduledAlarms()) {
            // The |= collects over every scheduled alarm, so their order does not matter. The
            // trigger must equal the stored value exactly, with no tolerance.
            reagendado |= MyReceiver.ACTION_PRX_MARCACAO.equals(shadowOf(alarme.operation).getSavedIntent().getAction()) && alarme.triggerAtTime == lembrete;
        }
        assertTrue(reagendado);
        // Rescheduling must not rewrite the stored reminder time.
        assertEquals(lembrete, sp.getLong("horario_ult_marcacao", 0));
    }
}
