/*
 * Shared-preference keys, the custom ringtone filename, the default volume and the call-log window
 * in minutes, used by the receiver and the call log.
 */
package net.branotra.anruflaut;

public class Constants {

    public static final String SharedPref_ID = "AnrufLaut";
    public static final String SharedPref_MasterSwitch = "MasterSwitch";
    public static final String SharedPref_Anrufer = "Anrufer";
    public static final String SharedPref_Anrufprotokoll = "Anrufprotokoll";
    public static final String SharedPref_Volume = "Volume";
    public static final String SharedPref_EigenerKlingelton = "EigenerKlingelton";

    public static final String eigenerKlingeltonFilename = "eigener_klingelton.mp3";

    public static final int VolumeDefault = 11;

    /**
     * Call-log entries older than this many minutes count as expired.
     */
    public static final int AnrufVerzögerungInMinuten = 3;
}
