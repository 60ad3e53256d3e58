/*
 * Tells whether a sync is due. It returns true only when the current minute is strictly later than
 * the given "dd/MM/yyyy HH:mm" time plus four hours. Input that cannot be parsed, or null, returns
 * false.
 */
package br.com.cyrivel.ipontomobile.Tests;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HomeValidator {
    public boolean precisaSincTest(String horaUltimaSinc) {
        try {
            // The current time is formatted and parsed again so it drops its seconds. With a last
            // sync at 08:00, 12:00 gives false and 12:01 gives true.
            String currentDateTimeString = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
            LocalDateTime dataAtual = dateTimeFormatter.parseLocalDateTime(currentDateTimeString);
            LocalDateTime dataOntem = dateTimeFormatter.parseLocalDateTime(horaUltimaSinc).plusHours(4);
            return dataAtual.isAfter(dataOntem);
        } catch (Exception ex) {
            return false;
        }
    }
}
