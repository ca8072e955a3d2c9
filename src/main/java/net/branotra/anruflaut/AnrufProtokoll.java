/*
 * Keeps a short log of incoming call numbers in one shared-preferences string, so that a number
 * can be recognized as having called within the last AnrufVerzögerungInMinuten minutes. Reading
 * drops entries older than that window. Each write rewrites the whole string with the still-valid
 * entries plus the new one, so stale entries disappear on the next call.
 */
package net.branotra.anruflaut;

import static net.branotra.anruflaut.Constants.AnrufVerzögerungInMinuten;
import static net.branotra.anruflaut.Constants.SharedPref_Anrufprotokoll;

import android.content.SharedPreferences;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class AnrufProtokoll {
    private final SharedPreferences sharedPrefs;

    public AnrufProtokoll(SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;
    }

    /**
     * Any failure while parsing the stored string is logged and treated as no match.
     */
    public boolean enthältNr(String nummer) {
        try {
            Map<String, String> gültigeEinträge = leseGültigeEinträge();
            return gültigeEinträge.containsValue(nummer);
        }
        catch (Throwable e) {
            Logger.log("AnrufProtokoll", "Fehlerhafter Eintrag!");
            return false;
        }
    }

    public void nrHinzufügen(String nummer) {
        /*
        Format:
        Zeitstempel,Anrufnummer;Zeitstempel,Anrufnummer....
         */

        String zeitstempel = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);

        // Starting from an empty map means that a corrupt log is discarded and replaced by just
        // the new entry.
        Map<String, String> gültigeEinträge = new HashMap<>();
        try {
            gültigeEinträge = leseGültigeEinträge();
        }
        catch (Throwable e) {
            Logger.log("AnrufProtokoll", "Fehlerhafter Eintrag!");
        }

        // The timestamp is the key, so two calls stamped with the identical string keep only the
        // later number.
        gültigeEinträge.put(zeitstempel, nummer);

        StringBuilder newValue = new StringBuilder();
        // HashMap order is unspecified, so entries are not written in time order, and reading does
        // not rely on order.
        for (Map.Entry<String, String> entry : gültigeEinträge.entrySet()) {
            newValue.append(entry.getKey());
            newValue.append(",");
            newValue.append(entry.getValue());
            newValue.append(";");
        }

        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(SharedPref_Anrufprotokoll, newValue.toString());
        prefsEditor.apply();
    }

    private Map<String, String> leseGültigeEinträge() {
        Map<String, String> gültigeEinträge = new HashMap<>();
        String value = sharedPrefs.getString(SharedPref_Anrufprotokoll, "");

        if (value.equals("")) {
            return gültigeEinträge;
        }

        // Example: with a window of 3 minutes, a read at 12:05 keeps only entries stamped after
        // 12:02.
        LocalDateTime älterAlsGrenze = LocalDateTime.now().minusMinutes(AnrufVerzögerungInMinuten);

        for (String entry : Utils.splitSemikolon(value)) {
            if (!entry.equals("")) {
                // An entry without a comma, or with an unparsable timestamp, throws here, and both
                // callers catch it.
                String[] parts = Utils.splitKomaArray(entry);
                LocalDateTime zeitpunkt = LocalDateTime.parse(parts[0], DateTimeFormatter.ISO_DATE_TIME);
                if (zeitpunkt.isAfter(älterAlsGrenze)) {
                    gültigeEinträge.put(parts[0], parts[1]);
                }
            }
        }
        return gültigeEinträge;
    }
}
