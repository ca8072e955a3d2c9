/*
 * Exercises MainActivity under Robolectric: starte builds the activity through setup, and the
 * tests find views by id, click them, feed activity results and then check both the UI and what
 * was written to the "AnrufLaut" preferences. Dialogs are reached through öffne, which clicks a
 * button, runs the main looper and returns the latest dialog shown. gespeicherteAnrufer parses the
 * stored caller JSON with Gson. KontaktProvider serves one contact row for the contact-pick flow.
 * The tests cover restored settings, permission gating of the master switch, the battery hint,
 * volume, editing callers, contact pick, ring tone choice and preview, and the help screen.
 */
package net.branotra.anruflaut;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;

import net.branotra.anruflaut.model.Anrufer;
import net.branotra.anruflaut.model.AnruferListe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private static final String CALL_LOG = Manifest.permission.READ_CALL_LOG;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AnrufLaut", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MediaPlayer player;

    private void starte() {
        // setup() runs create, start, postCreate, resume and visible, so prefs and permissions
        // must be set before calling starte.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static String text(TextView textView) {
        return textView.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking usually posts work to the main looper, so it is idled before the dialog is looked
     * up.
     */
    private Dialog öffne(int id) {
        view(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private AnruferListe gespeicherteAnrufer() {
        // Parses the "Anrufer" JSON; if the key is missing the empty default makes Gson return
        // null.
        return new Gson().fromJson(prefs.getString("Anrufer", ""), AnruferListe.class);
    }

    @Test
    public void startetMitHauptschirm() {
        starte();

        String about = text(view(R.id.textViewAbout));
        // The about text must show the version with its {VERSION} placeholder already replaced.
        assertTrue(about, about.contains("1.6") && !about.contains("{VERSION}"));
        // With no stored "Volume" the label shows 11.
        assertEquals("11", text(view(R.id.textViewLautstaerkeValue)));
    }

    @Test
    public void einstellungenKommenZurück() {
        // Both permissions are granted here, so the stored master switch stays on after start.
        shadowOf(app).grantPermissions(PHONE_STATE, CALL_LOG);
        prefs.edit().putBoolean("MasterSwitch", true).putInt("Volume", 7).putBoolean("EigenerKlingelton", true)
                .putString("Anrufer", "{\"anrufer\":[{\"name\":\"Anna\",\"nummer\":\"0664 123\",\"aktiv\":true},"
                        + "{\"name\":\"Bert\",\"nummer\":\"0699\",\"aktiv\":false,\"verzögert\":true}]}")
                .commit();
        starte();

        assertTrue(((SwitchCompat) view(R.id.switchMaster)).isChecked());
        assertEquals(7, ((SeekBar) view(R.id.seekBarVolume)).getProgress());
        assertEquals("7", text(view(R.id.textViewLautstaerkeValue)));
        LinearLayout container = view(R.id.anruferContainer);
        assertEquals(2, container.getChildCount());
        SwitchCompat anna = (SwitchCompat) container.getChildAt(0);
        SwitchCompat bert = (SwitchCompat) container.getChildAt(1);
        assertEquals("Anna (0664 123)", text(anna));
        assertTrue(anna.isChecked());
        // A delayed caller's label gets the " 2x" suffix, and an inactive caller's switch is
        // unchecked.
        assertEquals("Bert (0699) 2x", text(bert));
        assertFalse(bert.isChecked());
        assertEquals("Eigener Klingelton", text(view(R.id.textViewKlingelton)));
    }

    @Test
    public void hauptschalterBrauchtBerechtigungen() {
        prefs.edit().putBoolean("MasterSwitch", true).commit();
        starte();
        SwitchCompat schalter = view(R.id.switchMaster);
        TextView hinweis1 = view(R.id.textViewBerechtigung1);
        TextView hinweis2 = view(R.id.textViewBerechtigung2);
        // Without the permissions, a stored true is shown off and written back as false at start.
        assertFalse(schalter.isChecked());
        assertFalse(prefs.getBoolean("MasterSwitch", true));

        // The click is refused, and two hints appear naming the missing permissions.
        schalter.performClick();
        assertFalse(schalter.isChecked());
        assertFalse(prefs.getBoolean("MasterSwitch", true));
        assertEquals(View.VISIBLE, hinweis1.getVisibility());
        assertTrue(text(hinweis1).contains("READ_PHONE_STATE"));
        assertTrue(text(hinweis2).contains("READ_CALL_LOG"));

        // Tapping the second hint requests only READ_CALL_LOG.
        hinweis2.performClick();
        assertArrayEquals(new String[]{CALL_LOG}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(CALL_LOG);
        // Calls the result callback directly with request code 2; only the second hint hides,
        // while the first stays visible.
        activity.onRequestPermissionsResult(2, new String[]{CALL_LOG}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, hinweis2.getVisibility());
        assertEquals(View.VISIBLE, hinweis1.getVisibility());

        shadowOf(app).grantPermissions(PHONE_STATE);
        // Once both permissions are held, each toggle is saved to MasterSwitch at once.
        schalter.performClick();
        assertTrue(schalter.isChecked());
        assertTrue(prefs.getBoolean("MasterSwitch", false));
        schalter.performClick();
        assertFalse(prefs.getBoolean("MasterSwitch", true));
    }

    @Test
    public void akkuHinweisFührtZuDenEinstellungen() {
        starte();
        TextView hinweis = view(R.id.textViewAkkuoptimierung);
        assertEquals(View.VISIBLE, hinweis.getVisibility());

        hinweis.performClick();
        // Tapping the hint opens the battery-optimization settings screen.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Pause and resume make the activity check the state again, and the hint is hidden once
        // the app is exempt.
        controller.pause().resume();
        assertEquals(View.GONE, hinweis.getVisibility());
    }

    @Test
    public void lautstärkeWirdGespeichert() {
        starte();

        ((SeekBar) view(R.id.seekBarVolume)).setProgress(4);
        // setProgress fires the listener, which updates both the label and the stored Volume.
        assertEquals("4", text(view(R.id.textViewLautstaerkeValue)));
        assertEquals(4, prefs.getInt("Volume", 0));
    }

    @Test
    public void anruferHinzufügenBearbeitenEntfernen() {
        starte();
        LinearLayout container = view(R.id.anruferContainer);

        Dialog dialog = öffne(R.id.buttonNeu);
        // A new caller's dialog hides the remove button.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogEntfernenButton).getVisibility());
        ((EditText) dialog.findViewById(R.id.dialogNameEditText)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.dialogNummerEditText)).setText("0664 123");
        // Turns the delayed switch on, so the entry gets " 2x" and verzögert true.
        dialog.findViewById(R.id.dialogVerzoegertSwitch).performClick();
        dialog.findViewById(R.id.dialogOkButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Anna (0664 123) 2x", text((TextView) container.getChildAt(0)));
        Anrufer anna = gespeicherteAnrufer().anrufer.get(0);
        assertEquals("0664 123", anna.nummer);
        assertTrue(anna.verzögert);

        dialog = öffne(R.id.buttonNeu);
        ((EditText) dialog.findViewById(R.id.dialogNameEditText)).setText("Bert");
        // Cancel closes the dialog without adding Bert to the list or to prefs.
        dialog.findViewById(R.id.dialogAbbrechenButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, container.getChildCount());
        assertEquals(1, gespeicherteAnrufer().anrufer.size());

        // After a tap on the entry, the saved caller is active.
        container.getChildAt(0).performClick();
        assertTrue(gespeicherteAnrufer().anrufer.get(0).aktiv);

        // A long click opens the edit dialog filled with the stored name, number and delayed flag.
        container.getChildAt(0).performLongClick();
        dialog = ShadowDialog.getLatestDialog();
        EditText nummer = dialog.findViewById(R.id.dialogNummerEditText);
        assertEquals("Anna", text((EditText) dialog.findViewById(R.id.dialogNameEditText)));
        assertEquals("0664 123", text(nummer));
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.dialogVerzoegertSwitch)).isChecked());
        nummer.setText("0699");
        dialog.findViewById(R.id.dialogOkButton).performClick();
        assertEquals("0699", gespeicherteAnrufer().anrufer.get(0).nummer);

        container.getChildAt(0).performLongClick();
        // Remove deletes the entry from the layout and from the stored list.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogEntfernenButton).performClick();
        assertEquals(0, container.getChildCount());
        assertTrue(gespeicherteAnrufer().anrufer.isEmpty());
    }

    /** Liefert einen Telefoneintrag; unter /ohne fehlt die Nummer. */
    public static class KontaktProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"Anna", uri.getPath().equals("/ohne") ? null : "0664 123"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void kontaktFülltNameUndNummer() {
        // Registers the provider under the authority kontakte.test, which the result URIs below
        // use.
        Robolectric.setupContentProvider(KontaktProvider.class, "kontakte.test");
        starte();
        Dialog dialog = öffne(R.id.buttonNeu);
        EditText name = dialog.findViewById(R.id.dialogNameEditText);
        EditText nummer = dialog.findViewById(R.id.dialogNummerEditText);

        // The contact icon starts an ACTION_PICK for phone entries.
        dialog.findViewById(R.id.imageViewKontakt).performClick();
        Intent auswahl = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, auswahl.getAction());
        assertEquals(Phone.CONTENT_TYPE, auswahl.getType());

        // receiveResult routes to onActivityResult; a cancel and a contact without a number both
        // leave the fields empty.
        shadowOf(activity).receiveResult(auswahl, RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(auswahl, RESULT_OK, new Intent().setData(Uri.parse("content://kontakte.test/ohne")));
        assertEquals("", text(name));
        assertEquals("", text(nummer));

        shadowOf(activity).receiveResult(auswahl, RESULT_OK, new Intent().setData(Uri.parse("content://kontakte.test/1")));
        assertEquals("Anna", text(name));
        assertEquals("0664 123", text(nummer));
    }

    @Test
    public void klingeltonAuswählen() throws Exception {
        Uri dokument = Uri.parse("content://dokumente.test/ton.mp3");
        // The shadow content resolver serves these three bytes for the document URI.
        shadowOf(app.getContentResolver()).registerInputStream(dokument, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        starte();
        Dialog dialog = öffne(R.id.buttonKlingelton);
        RadioButton interner = dialog.findViewById(R.id.radioButtonInterner);
        View eigener = dialog.findViewById(R.id.radioButtonEigener);
        TextView auswahl = dialog.findViewById(R.id.textViewAuswahl);
        // With no stored choice, the bundled tone is preselected.
        assertTrue(interner.isChecked());

        // Choosing the custom tone opens an audio document picker.
        eigener.performClick();
        IntentForResult dokumentWahl = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, dokumentWahl.intent.getAction());
        assertEquals("audio/*", dokumentWahl.intent.getType());
        // Cancelling reverts the selection to the bundled tone and its label.
        shadowOf(activity).receiveResult(dokumentWahl.intent, RESULT_CANCELED, null);
        assertTrue(interner.isChecked());
        assertEquals("Mitgelieferter Klingelton", text(auswahl));

        eigener.performClick();
        // A chosen document is copied byte for byte into eigener_klingelton.mp3, and both the
        // dialog and the main screen show the custom label.
        shadowOf(activity).receiveResult(dokumentWahl.intent, RESULT_OK, new Intent().setData(dokument));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(app.getFileStreamPath("eigener_klingelton.mp3").toPath()));
        assertEquals("Eigener Klingelton", text(auswahl));
        assertEquals("Eigener Klingelton", text(view(R.id.textViewKlingelton)));

        // OK saves EigenerKlingelton, and reopening the dialog preselects the custom tone.
        dialog.findViewById(R.id.buttonOk).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("EigenerKlingelton", false));
        assertTrue(((RadioButton) öffne(R.id.buttonKlingelton).findViewById(R.id.radioButtonEigener)).isChecked());
    }

    @Test
    public void klingeltonProbehören() throws Exception {
        File kopie = app.getFileStreamPath("eigener_klingelton.mp3");
        Files.write(kopie.toPath(), new byte[]{1});
        // Both sources are registered so the shadow player can prepare whichever one the preview
        // uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kopie.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://net.branotra.anruflaut/" + R.raw.anruf),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        prefs.edit().putInt("Volume", 5).putBoolean("EigenerKlingelton", true).commit();
        starte();

        Dialog dialog = öffne(R.id.buttonKlingelton);
        ImageButton play = dialog.findViewById(R.id.imageButtonPlay);
        // Play starts the custom tone looping, sets STREAM_MUSIC to the stored 5 and switches the
        // icon to stop.
        play.performClick();
        MediaPlayer mp = player;
        assertTrue(mp.isPlaying() && mp.isLooping());
        assertEquals(DataSource.toDataSource(kopie.getPath()), shadowOf(mp).getDataSource());
        assertEquals(5, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_baseline_stop_circle_24, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A second click releases the player and restores the play icon.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertEquals(R.drawable.ic_baseline_play_circle_24, shadowOf(play.getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.radioButtonInterner).performClick();
        play.performClick();
        mp = player;
        assertTrue(mp.isPlaying());
        // Dismissing the dialog must release a running preview.
        dialog.dismiss();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        play = öffne(R.id.buttonKlingelton).findViewById(R.id.imageButtonPlay);
        play.performClick();
        mp = player;
        // Pausing the activity also releases the preview.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void hilfeZeigtDenHilfetext() {
        starte();

        // The help button starts HilfeActivity; building it from that intent shows a help text
        // that mentions "2x".
        view(R.id.buttonHilfe).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HilfeActivity.class.getName(), intent.getComponent().getClassName());
        HilfeActivity hilfe = Robolectric.buildActivity(HilfeActivity.class, intent).setup().get();
        assertTrue(text(hilfe.findViewById(R.id.textViewHilfe)).contains("2x"));
    }
}
