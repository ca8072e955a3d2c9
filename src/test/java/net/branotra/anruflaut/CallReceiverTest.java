/*
 * Drives the app's phone-state broadcast handling under Robolectric: each test sets the ringer
 * mode and the "AnrufLaut" preferences, sends ACTION_PHONE_STATE_CHANGED intents through anruf,
 * then inspects the MediaPlayer caught by the create listener. The fields player and vorheriger
 * hold the newest created player and the one before it, and sende clears player before every
 * broadcast, so null afterwards means that broadcast created no player. Setup turns the master
 * switch on, sets volume 9 and stores three callers (active, inactive, active with "verzögert"),
 * and the after hook sends IDLE between tests. The last test checks LoggerDebug's file output.
 */
package net.branotra.anruflaut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    /**
     * Data source of the bundled tone, built from its raw resource id; vorbereiten registers it
     * with a 1000 ms duration so the shadow player can prepare it.
     */
    private static final DataSource MITGELIEFERT =
            DataSource.toDataSource("android.resource://net.branotra.anruflaut/" + R.raw.anruf);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the app reads; the tests write its keys directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("AnrufLaut", Context.MODE_PRIVATE);
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private MediaPlayer player;
    private MediaPlayer vorheriger;

    @Before
    public void vorbereiten() {
        ShadowMediaPlayer.addMediaInfo(MITGELIEFERT, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each new player pushes the previous one into vorheriger, which lets
        // eigenerKlingeltonUndRückfall check that the failed first player was released.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            vorheriger = player;
            player = mp;
        });
        // Starts silent, because keinLauterAnruf shows that RINGER_MODE_NORMAL produces no player.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Anna is stored as "0664 123" while the tests ring with "0664123", so a match is expected
        // despite the space; Bert is inactive and Carl is delayed.
        prefs.edit().putBoolean("MasterSwitch", true).putInt("Volume", 9)
                .putString("Anrufer", "{\"anrufer\":[{\"name\":\"Anna\",\"nummer\":\"0664 123\",\"aktiv\":true},"
                        + "{\"name\":\"Bert\",\"nummer\":\"0699\",\"aktiv\":false},"
                        + "{\"name\":\"Carl\",\"nummer\":\"0676\",\"aktiv\":true,\"verzögert\":true}]}")
                .commit();
    }

    @After
    public void auflegen() {
        // Sends IDLE after each test so a player left running is stopped.
        anruf(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private void sende(Intent intent) {
        player = null;
        app.sendBroadcast(intent);
        // Runs the main looper so the receiver has handled the broadcast before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void anruf(String state, String nummer) {
        sende(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, nummer));
    }

    private boolean klingelt() {
        return player != null && player.isPlaying() && player.isLooping();
    }

    @Test
    public void erlaubterAnruferKlingeltLaut() {
        // Vibrate mode must also lead to a loud ring, not only silent mode.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0664123");
        assertTrue(klingelt());
        assertEquals(MITGELIEFERT, shadowOf(player).getDataSource());
        // The ring plays on STREAM_MUSIC, whose volume is set to the stored value 9.
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        MediaPlayer laufend = player;
        // Going off hook must release the running player, which the shadow reports as State.END.
        anruf(TelephonyManager.EXTRA_STATE_OFFHOOK, "0664123");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(laufend).getState());
    }

    @Test
    public void eigenerKlingeltonUndRückfall() throws IOException {
        // The custom tone is read from this file in the app's private files dir.
        File kopie = app.getFileStreamPath(Constants.eigenerKlingeltonFilename);
        Files.write(kopie.toPath(), new byte[]{1});
        DataSource eigener = DataSource.toDataSource(kopie.getPath());
        ShadowMediaPlayer.addMediaInfo(eigener, new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs.edit().putBoolean("EigenerKlingelton", true).commit();

        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0664123");
        assertTrue(klingelt());
        assertEquals(eigener, shadowOf(player).getDataSource());

        // Makes setting this source throw; the ring must then fall back to the bundled tone, and
        // the failed player must end up released.
        ShadowMediaPlayer.addException(eigener, new IOException("kaputt"));
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0664123");
        assertTrue(klingelt());
        assertEquals(MITGELIEFERT, shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(vorheriger).getState());
    }

    @Test
    public void keinLauterAnruf() {
        // An inactive caller, an unknown number and a missing number each create no player.
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0699");
        assertNull(player);
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0800");
        assertNull(player);
        anruf(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertNull(player);

        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0664123");
        assertNull(player);

        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        prefs.edit().putBoolean("MasterSwitch", false).commit();
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0664123");
        assertNull(player);
    }

    @Test
    public void zweimalKlingeltErstBeimZweitenAnruf() {
        // A delayed caller stays quiet on the first call and rings on a second call; the log holds
        // "timestamp,number;" entries.
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0676");
        assertNull(player);
        anruf(TelephonyManager.EXTRA_STATE_IDLE, null);
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0676");
        assertTrue(klingelt());
        anruf(TelephonyManager.EXTRA_STATE_IDLE, null);

        // An entry four minutes old no longer counts: no ring, and the old entry is removed.
        String vorVierMinuten = LocalDateTime.now().minusMinutes(4).toString();
        prefs.edit().putString("Anrufprotokoll", vorVierMinuten + ",0676;").commit();
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0676");
        assertNull(player);
        assertFalse(prefs.getString("Anrufprotokoll", "").contains(vorVierMinuten));

        // An unparsable entry is dropped, leaving exactly one new entry for 0676.
        prefs.edit().putString("Anrufprotokoll", "unlesbar;").commit();
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0676");
        assertNull(player);
        String protokoll = prefs.getString("Anrufprotokoll", "");
        assertTrue(protokoll, protokoll.matches("[^;]+,0676;"));
    }

    @Test
    public void andereBroadcastsWerdenIgnoriert() {
        anruf(TelephonyManager.EXTRA_STATE_RINGING, "0664123");
        MediaPlayer laufend = player;

        // A phone-state intent without a state extra, and another action that carries an IDLE
        // state, must both leave the player running.
        sende(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        sende(new Intent(Intent.ACTION_SCREEN_ON).putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(laufend.isPlaying());

        anruf(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(laufend).getState());
    }

    @Test
    public void debugLogSchreibtErstNachInit() throws IOException {
        File logfile = new File(app.getFilesDir(), "logfile.txt");
        // A null pfad means not initialized, so nothing may be written.
        LoggerDebug.pfad = null;
        LoggerDebug.log("Test", "vorher");
        assertFalse(logfile.exists());

        LoggerDebug.init(app);
        LoggerDebug.log("Test", "info");
        LoggerDebug.log("Test", "fehler", new IllegalStateException("kaputt"));
        String inhalt = new String(Files.readAllBytes(logfile.toPath()));
        assertTrue(inhalt, inhalt.startsWith("INFO: Test info\n\nERROR: Test fehler\nkaputt\n"));
        // The error entry includes the stack trace, which names this test method.
        assertTrue(inhalt, inhalt.contains("debugLogSchreibtErstNachInit"));

        // A full disk: the failed write must not leave the file open.
        Path voll = Paths.get("/dev/full");
        // On Linux, writing to /dev/full fails with a no-space error.
        LoggerDebug.pfad = voll.toString();
        int offen = offeneDateien(voll);
        LoggerDebug.log("Test", "x".repeat(9000));
        // The count of descriptors pointing at /dev/full must match the count before the failed
        // write.
        assertEquals(offen, offeneDateien(voll));
    }

    private static int offeneDateien(Path datei) throws IOException {
        int anzahl = 0;
        // On Linux each entry in /proc/self/fd is a symbolic link to the file that descriptor has
        // open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(datei)) anzahl++;
                } catch (IOException geschlossen) {
                    // Closed meanwhile by another thread.
                }
            }
        }
        return anzahl;
    }
}
