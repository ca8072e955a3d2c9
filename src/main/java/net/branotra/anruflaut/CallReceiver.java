/*
 * Reacts to phone-state broadcasts and starts a Ringer when a call is ringing from an active
 * listed number, the phone is silent or on vibrate, and the master switch is on. Each broadcast
 * reads the settings and the caller list from shared preferences, logs a ringing number into
 * AnrufProtokoll, and stops any previous Ringer before it may start a new one. The Ringer lives in
 * a static field, so it is shared across receiver instances and is stopped by the next state
 * change, such as the call being answered or ending.
 */
package net.branotra.anruflaut;

import static net.branotra.anruflaut.Constants.SharedPref_Anrufer;
import static net.branotra.anruflaut.Constants.SharedPref_EigenerKlingelton;
import static net.branotra.anruflaut.Constants.SharedPref_ID;
import static net.branotra.anruflaut.Constants.SharedPref_MasterSwitch;
import static net.branotra.anruflaut.Constants.SharedPref_Volume;
import static net.branotra.anruflaut.Constants.VolumeDefault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import net.branotra.anruflaut.model.Anrufer;
import net.branotra.anruflaut.model.AnruferListe;

public class CallReceiver extends BroadcastReceiver {
    private static Ringer ringer;
    private final Gson gson = new Gson();

    public CallReceiver() {
        Logger.log("CallReceiver", "constructor");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including one from a missing extras bundle, is logged instead of being
        // thrown out of the receiver.
        try {
            onReceiveInternal(context, intent);
        } catch (Throwable e) {
            Logger.log("CallReceiver", "Exception in onReceive: " + e.getMessage(), e);
        }
    }

    private void onReceiveInternal(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            Logger.log("CallReceiver", "onReceive, unerwartete Action: " + intent.getAction());
            return;
        }

        String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String nummer = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        Logger.log("CallReceiver", "onReceive: " + state + "/" + nummer);

        final SharedPreferences sharedPref = context.getSharedPreferences(SharedPref_ID, Context.MODE_PRIVATE);
        boolean masterSwitch = sharedPref.getBoolean(SharedPref_MasterSwitch, false);
        int volume = sharedPref.getInt(SharedPref_Volume, VolumeDefault);
        boolean eigenerKlingelton = sharedPref.getBoolean(SharedPref_EigenerKlingelton, false);

        AnrufProtokoll anrufProtokoll = new AnrufProtokoll(sharedPref);

        // This check runs before the current call is logged, so a first call from a non-immediate
        // number cannot count itself.
        boolean nrAktiv = istNummerAktiv(nummer, anrufProtokoll, sharedPref);

        boolean istLautlos = isLautlos(context);

        boolean ringt = TelephonyManager.EXTRA_STATE_RINGING.equals(state);

        Logger.log("CallReceiver", "So siehts aus: " + masterSwitch + "/" + nrAktiv + "/" + istLautlos);

        if (ringt && nummer != null) {
            anrufProtokoll.nrHinzufügen(nummer);
        }

        // This runs on every phone-state change, so a switch to off-hook or idle stops a Ringer
        // that is playing.
        killRinger(); // Stop previous ringer

        if (masterSwitch && nrAktiv && ringt && istLautlos) {
            ringer = new Ringer(context, volume, eigenerKlingelton);
        }
    }

    /**
     * A number counts when an active entry matches it and that entry is either marked immediate or
     * its number already called within the log window. A non-immediate caller therefore needs a
     * second call within that window.
     */
    private boolean istNummerAktiv(String nummer, AnrufProtokoll anrufProtokoll, SharedPreferences sharedPref) {
        if (nummer == null) return false;

        String json = sharedPref.getString(SharedPref_Anrufer, "");
        // An empty setting parses to null, which falls into the false branch below.
        AnruferListe anruferListe = gson.fromJson(json, AnruferListe.class);
        if (anruferListe == null || anruferListe.anrufer == null || anruferListe.anrufer.isEmpty()) {
            return false;
        }

        boolean enthält = anrufProtokoll.enthältNr(nummer);

        for (Anrufer anrufer : anruferListe.anrufer) {
            if (!anrufer.istAktiv()) continue;

            // Exact string comparison, so the same number written in another format does not
            // match.
            if (anrufer.getNummer().equals(nummer)) {
                if (anrufer.istSofort()) {
                    return true;
                } else if (enthält){
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isLautlos(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    private void killRinger() {
        if (ringer != null) {
            ringer.stop();
            ringer = null;
        }
    }
}
