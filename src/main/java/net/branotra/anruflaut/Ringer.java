/*
 * Plays a looping tone: the constructor sets the music stream volume, tries the app-private custom
 * file when asked, falls back to the bundled raw tone, and starts playback at once. stop releases
 * the player, so an instance cannot be restarted; callers create a new one.
 */
package net.branotra.anruflaut;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class Ringer {

    private MediaPlayer mp;

    public Ringer(Context context, int volume, boolean eigenerKlingelton) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Sets an absolute stream index with no flags, so no volume UI is shown.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        if (eigenerKlingelton) {
            try {
                mp = new MediaPlayer();
                mp.setDataSource(context.getFileStreamPath(Constants.eigenerKlingeltonFilename).getPath());
                mp.prepare();
            } catch (Throwable t) {
                Logger.log("Ringer", "Fehler beim Verwenden vom eigenen File.", t);
                // Releases a half-set-up player so the fallback below gets a fresh one.
                if (mp != null) mp.release();
                mp = null;
            }
        }

        if (mp == null) {
            mp = MediaPlayer.create(context, R.raw.anruf);
        }

        mp.setLooping(true);
        mp.start();
        Logger.log("CallReceiver", "Ringer Start (Vol: " + volume + ")");
    }

    public void stop() {
        mp.stop();
        mp.release();
        mp = null;
        Logger.log("CallReceiver", "Ringer Stop");
    }
}
