/*
 * Settings screen that loads the master switch, volume, caller list (stored as Gson JSON) and
 * custom-ringtone flag from shared preferences, shows them, and writes each change back at once.
 * Each caller is shown as a switch whose tag is the Anrufer object itself, so toggling or editing
 * changes anruferListe in place and then the whole list is saved again. Permission and
 * battery-optimization checks show tappable hint texts, and turning the master switch on is undone
 * while either phone permission is missing. Contact and audio pickers run through actionPicker,
 * which receives every activity result. A Ringer previews the chosen tone at the current volume.
 */
package net.branotra.anruflaut;

import static net.branotra.anruflaut.Constants.SharedPref_Anrufer;
import static net.branotra.anruflaut.Constants.SharedPref_EigenerKlingelton;
import static net.branotra.anruflaut.Constants.SharedPref_ID;
import static net.branotra.anruflaut.Constants.SharedPref_MasterSwitch;
import static net.branotra.anruflaut.Constants.SharedPref_Volume;
import static net.branotra.anruflaut.Constants.VolumeDefault;
import static net.branotra.anruflaut.Constants.eigenerKlingeltonFilename;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import net.branotra.anruflaut.model.Anrufer;
import net.branotra.anruflaut.model.AnruferListe;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, SeekBar.OnSeekBarChangeListener {

    private final Gson gson = new Gson();
    private SharedPreferences sharedPrefs;
    /**
     * Stays null when no JSON was stored, because Gson returns null for an empty string; it is
     * created lazily when the first caller is added.
     */
    private AnruferListe anruferListe;
    /**
     * Mirrors the seek bar and is passed to Ringer as the music stream volume index.
     */
    private int volume;
    private ImageButton imageButtonPlay;
    /**
     * Non-null exactly while a preview is playing; the play button uses this to decide between
     * start and stop.
     */
    private Ringer ringer;

    /**
     * Request codes that tell actionPicker results and permission requests apart.
     */
    private final int RequestCodeKlingelton = 1;
    private final int RequestCodeBerechtigung = 2;
    private final int RequestCodeKontakt = 3;

    /**
     * Set when the battery settings screen is opened, so that onResume re-checks the hint once on
     * return.
     */
    private boolean akkuoptimierungAufgerufen = false;
    /**
     * Persisted only when the ringtone dialog is dismissed, not on each radio change.
     */
    private boolean eigenerKlingelton = false;
    private final ActionPicker actionPicker;

    public MainActivity() {
        actionPicker = new ActionPicker(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        sharedPrefs = getSharedPreferences(SharedPref_ID, Context.MODE_PRIVATE);

        // Any exception is logged and the rest of the setup, including the listeners, is skipped.
        try {

            if (sharedPrefs == null) {
                findSwitch(R.id.switchMaster).setChecked(false);
                findSeekBar(R.id.seekBarVolume).setProgress(VolumeDefault);
                findTextView(R.id.textViewLautstaerkeValue).setText(AsText(VolumeDefault));
                volume = VolumeDefault;
            } else {
                boolean aktiv = sharedPrefs.getBoolean(SharedPref_MasterSwitch, false);
                volume = sharedPrefs.getInt(SharedPref_Volume, VolumeDefault);
                String anruferString = sharedPrefs.getString(SharedPref_Anrufer, "");
                // An empty stored string yields a null list, which refreshAnruferView handles.
                anruferListe = gson.fromJson(anruferString, AnruferListe.class);

                // Values are restored before the listeners are attached further down, so restoring
                // them writes nothing back to preferences.
                findSwitch(R.id.switchMaster).setChecked(aktiv);
                findSeekBar(R.id.seekBarVolume).setProgress(volume);
                findTextView(R.id.textViewLautstaerkeValue).setText(AsText(volume));

                eigenerKlingelton = sharedPrefs.getBoolean(SharedPref_EigenerKlingelton, false);

            }

            refreshAnruferView();

            findSwitch(R.id.switchMaster).setOnCheckedChangeListener((buttonView, isChecked) -> onMasterSwitchCheckedChanged(isChecked));
            findSeekBar(R.id.seekBarVolume).setOnSeekBarChangeListener(this);
            findImageButton(R.id.buttonNeu).setOnClickListener(view -> bearbeiteAnrufer(null));
            findImageButton(R.id.buttonKlingelton).setOnClickListener(view -> wähleKlingelton());
            // Null means only the main screen label is updated.
            updateKlingeltonTextView(null);

            // The master listener is already attached here, so switching it off also stores false.
            if (!prüfeBerechtigungen()) {
                if (findSwitch(R.id.switchMaster).isChecked()) {
                    // Wenn die Berechtigungen nicht erteilt sind, den Switch wieder ausschalten.
                    findSwitch(R.id.switchMaster).setChecked(false);
                }

            }

            Utils.ersetzeVersion(R.id.textViewAbout, this);

        } catch (Exception ex) {
            Logger.log("MainActivity", "Exception in onCreate", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset first so the re-check runs once per visit to the battery settings.
        if (akkuoptimierungAufgerufen) {
            akkuoptimierungAufgerufen = false;
            prüfePowerManagement();
        }
    }

    private boolean prüfeBerechtigungen() {
        // Both checks are done before combining them, so each hint text is updated even if the
        // first permission is missing.
        boolean phoneState = prüfeBerechtigung(Manifest.permission.READ_PHONE_STATE, R.id.textViewBerechtigung1);
        boolean readCallLog = prüfeBerechtigung(Manifest.permission.READ_CALL_LOG, R.id.textViewBerechtigung2);
        // Battery optimization only affects its hint; it does not change the returned result.
        prüfePowerManagement();

        return phoneState && readCallLog;
    }

    private boolean prüfeBerechtigung(String berechtigung, int textViewId) {
        boolean berechtigungOk = ContextCompat.checkSelfPermission(this, berechtigung) == PackageManager.PERMISSION_GRANTED;
        TextView textView = findTextView(textViewId);
        if (berechtigungOk) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            // Strips the prefix for display, e.g. "android.permission.READ_CALL_LOG" becomes
            // "READ_CALL_LOG"; tapping requests just that permission, and
            // onRequestPermissionsResult re-runs the checks.
            textView.setText(getString(R.string.main_fehlende_berechtigung, berechtigung.replace("android.permission.", "")));
            textView.setOnClickListener(v -> ActivityCompat.requestPermissions(this, new String[]{berechtigung}, RequestCodeBerechtigung));
        }
        return berechtigungOk;
    }

    private void prüfePowerManagement() {
        TextView textView = findTextView(R.id.textViewAkkuoptimierung);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as no optimization, so the hint stays hidden.
        boolean powerManagerActive = pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName());
        if (!powerManagerActive) {
            // Wir können die Meldung weglassen.
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.main_akku_optimierung);
            textView.setOnClickListener(v -> {

                akkuoptimierungAufgerufen = true;
                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            });
        }
    }

    /**
     * With a dialog view, the dialog's label is updated as well as the main screen's.
     */
    private void updateKlingeltonTextView(View dialogView) {

        int textId = eigenerKlingelton ? R.string.main_eigener_klingelton : R.string.main_mitgelieferter_klingelton;
        findTextView(R.id.textViewKlingelton).setText(textId);
        if (dialogView != null) {
            ((TextView) dialogView.findViewById(R.id.textViewAuswahl)).setText(textId);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a looping preview so it does not keep playing after the screen leaves the
        // foreground.
        stopRinger();
    }

    private void refreshAnruferView() {
        LinearLayout container = findViewById(R.id.anruferContainer);
        // Rebuilds from scratch; without clearing, every refresh would append duplicate switches.
        container.removeAllViews();
        if (anruferListe == null || anruferListe.anrufer == null) {
            return;
        }
        for (Anrufer a : anruferListe.anrufer) {
            SwitchCompat sw = new SwitchCompat(this);

            sw.setText(a.getDisplayText());
            sw.setChecked(a.istAktiv());
            // The tag carries the list's own object, so the listeners below modify the entry
            // inside anruferListe.
            sw.setTag(a);
            sw.setTextAppearance(R.style.TextAppearance_AppCompat_Small);
            sw.setOnCheckedChangeListener(this::onAnruferCheckedChanged);
            sw.setLongClickable(true);
            sw.setOnLongClickListener(this::onAnruferLongClick);
            LinearLayout.LayoutParams llwp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not density-scaled.
            llwp.topMargin = 20;
            llwp.bottomMargin = 20;
            sw.setLayoutParams(llwp);

            container.addView(sw);
        }
    }

    private void onMasterSwitchCheckedChanged(boolean isChecked) {

        if (isChecked) {
            // setChecked(false) runs this listener again with false, which stores false; the
            // return keeps true from being saved.
            if (!prüfeBerechtigungen()) {
                findSwitch(R.id.switchMaster).setChecked(false);
                return;
            }
        }

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(SharedPref_MasterSwitch, isChecked);
        edit.apply();
    }

    /**
     * Serializes the entire list each time; apply writes asynchronously.
     */
    private void speichereAnruferListe() {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(SharedPref_Anrufer, gson.toJson(anruferListe));
        edit.apply();
    }

    private void onAnruferCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Anrufer anrufer = (Anrufer) buttonView.getTag();
        // Mutates the shared list entry through the tag, then saves the whole list.
        anrufer.aktiv = isChecked;
        speichereAnruferListe();
    }


    private boolean onAnruferLongClick(View view) {
        bearbeiteAnrufer((Anrufer) view.getTag());
        // Returning true consumes the long click.
        return true;
    }

    /**
     * A null caller opens the dialog in add mode; otherwise the fields are prefilled and the
     * remove button is shown.
     */
    public void bearbeiteAnrufer(Anrufer anrufer) {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.anrufer_edit_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(anrufer != null ? R.string.anrufer_edit_bearbeiten : R.string.anrufer_edit_hinzufügen);

        if (anrufer != null) {
            EditText nameEditText = dialogView.findViewById(R.id.dialogNameEditText);
            EditText nummerEditText = dialogView.findViewById(R.id.dialogNummerEditText);
            SwitchCompat verzoegertSwitch = dialogView.findViewById(R.id.dialogVerzoegertSwitch);
            nameEditText.setText(anrufer.name);
            nummerEditText.setText(anrufer.nummer);
            verzoegertSwitch.setChecked(anrufer.verzögert);
            dialogView.findViewById(R.id.dialogEntfernenButton).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.dialogEntfernenButton).setVisibility(View.GONE);
        }

        // The dialog uses buttons from the layout, not builder buttons, so each handler below
        // dismisses it itself.
        AlertDialog dialog = builder.show();

        dialogView.findViewById(R.id.dialogOkButton).setOnClickListener(v -> {
            // Copied to a local because the captured parameter cannot be reassigned inside the
            // lambda.
            Anrufer finaleAnrufer = anrufer;
            if (finaleAnrufer == null) {
                if (anruferListe == null) {
                    anruferListe = new AnruferListe();
                }
                if (anruferListe.anrufer == null) {
                    anruferListe.anrufer = new ArrayList<>();
                }
                finaleAnrufer = new Anrufer();
                // A new entry is appended before its fields are filled; fields are taken as typed.
                anruferListe.anrufer.add(finaleAnrufer);
            }
            finaleAnrufer.name = ((EditText)dialogView.findViewById(R.id.dialogNameEditText)).getText().toString();
            finaleAnrufer.nummer = ((EditText)dialogView.findViewById(R.id.dialogNummerEditText)).getText().toString();
            finaleAnrufer.verzögert = ((SwitchCompat)dialogView.findViewById(R.id.dialogVerzoegertSwitch)).isChecked();
            speichereAnruferListe();
            // Refresh needed because the display text of the switch may have changed.
            refreshAnruferView();
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.dialogAbbrechenButton).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.dialogEntfernenButton).setOnClickListener(v -> {
            // Reachable only for an existing caller, since the remove button is hidden in add
            // mode.
            anruferListe.anrufer.remove(anrufer);
            speichereAnruferListe();
            refreshAnruferView();
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.imageViewKontakt).setOnClickListener(v -> {

            Intent intent = new Intent(Intent.ACTION_PICK);
            // Picks a phone data row, so the returned row carries both name and number columns.
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

            actionPicker.start(intent, RequestCodeKontakt, (resultCode, data) -> {
                // Auswahl abgebrochen: keine Daten
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }
                Uri result = data.getData();
                Cursor c = getContentResolver().query(result, null, null, null, null);
                if (c.moveToFirst()) {
                    int nameColumnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int nummerColumnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String name = nameColumnIndex == -1 ? null : c.getString(nameColumnIndex);
                    String nummer = nummerColumnIndex == -1 ? null : c.getString(nummerColumnIndex);
                    // Both fields are replaced only if name and number are non-blank; otherwise
                    // the dialog keeps what was typed.
                    if (name != null && !name.trim().equals("") && nummer != null && !nummer.trim().equals("")) {
                        ((EditText) dialogView.findViewById(R.id.dialogNameEditText)).setText(name);
                        ((EditText) dialogView.findViewById(R.id.dialogNummerEditText)).setText(nummer);
                    }
                }
                c.close();
            });

        });

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the bar again rather than using progress; every step, including while dragging,
        // writes preferences.
        volume = findSeekBar(R.id.seekBarVolume).getProgress();
        findTextView(R.id.textViewLautstaerkeValue).setText(AsText(volume));
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt(SharedPref_Volume, volume);
        edit.apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Plain decimal text, e.g. 7 becomes "7".
     */
    private String AsText(int i) {
        return i + "";
    }

    private void wähleKlingelton() {

        View v = LayoutInflater.from(this).inflate(R.layout.audio_auswahl_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setTitle(R.string.edit_klingelton_klingelton)
                .show();

        v.findViewById(R.id.buttonOk).setOnClickListener(view -> dialog.dismiss());
        // Choosing the built-in tone only clears the flag; a previously copied file stays on disk.
        v.findViewById(R.id.radioButtonInterner).setOnClickListener(view -> {
            eigenerKlingelton = false;
            updateKlingeltonTextView(v);
        });
        v.findViewById(R.id.radioButtonEigener).setOnClickListener(view -> {

            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

            // On success the picked audio is copied into the app's private file, replacing any
            // earlier copy, so Ringer reads it without needing the document URI.
            actionPicker.start(intent, RequestCodeKlingelton, (resultCode, data) -> {
                if (resultCode == RESULT_OK) {
                    Uri result = data.getData();
                    try (InputStream in = getContentResolver().openInputStream(result);
                         FileOutputStream fos = openFileOutput(eigenerKlingeltonFilename, Context.MODE_PRIVATE)) {
                        int current;
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((current = in.read(buffer)) > 0) {
                            fos.write(buffer, 0, current);
                        }
                    } catch (Exception ex) {
                        Logger.log("MainActivity", "Exception beim Lesen des Files", ex);
                    }
                    // Set even when copying failed; Ringer then falls back to the built-in tone if
                    // the file cannot be played.
                    eigenerKlingelton = true;
                    updateKlingeltonTextView(v);
                } else {
                    // A cancelled pick returns the choice to the built-in tone and reselects its
                    // radio button.
                    eigenerKlingelton = false;
                    updateKlingeltonTextView(v);
                    ((RadioButton) v.findViewById(R.id.radioButtonInterner)).setChecked(true);
                }
            });


        });

        dialog.setOnDismissListener(dialogInterface -> {
            // Cleared first so stopRinger does not update a button of a closed dialog.
            imageButtonPlay = null;
            stopRinger();
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putBoolean(SharedPref_EigenerKlingelton, eigenerKlingelton);
            edit.apply();
        });
        // Preselects the radio matching the current flag each time the dialog opens.
        if (eigenerKlingelton) {
            ((RadioButton) v.findViewById(R.id.radioButtonEigener)).setChecked(true);
        } else {
            ((RadioButton) v.findViewById(R.id.radioButtonInterner)).setChecked(true);
        }
        updateKlingeltonTextView(v);

        imageButtonPlay = v.findViewById(R.id.imageButtonPlay);

        imageButtonPlay.setOnClickListener(view -> {
            if (ringer == null) {
                // Creating a Ringer starts playback immediately, with the volume and tone choice
                // current at that moment.
                ringer = new Ringer(this, volume, eigenerKlingelton);
                imageButtonPlay.setImageResource(R.drawable.ic_baseline_stop_circle_24);
            } else {
                stopRinger();
            }
        });
    }

    /**
     * Does nothing when no preview is playing, so onPause and dialog dismissal can call it
     * unconditionally.
     */
    private void stopRinger() {
        if (ringer != null) {
            ringer.stop();
            ringer = null;
        }

        if (imageButtonPlay != null) {
            imageButtonPlay.setImageResource(R.drawable.ic_baseline_play_circle_24);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result with its request code to actionPicker, which was given
        // the contact and ringtone callbacks.
        actionPicker.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-runs the checks so the hints reflect the user's answer; the master switch is not
        // turned on here.
        prüfeBerechtigungen();
    }

    public void hilfeButtonOnClick(View view) {
        startActivity(new Intent(this, HilfeActivity.class));
    }

    /**
     * The target type is inferred from the return type; an ID of another view type fails with a
     * ClassCastException.
     */
    private SwitchCompat findSwitch(int id) {
        return findViewById(id);
    }

    private SeekBar findSeekBar(int id) {
        return findViewById(id);
    }


    private TextView findTextView(int id) {
        return findViewById(id);
    }


    private ImageButton findImageButton(int id) {
        return findViewById(id);
    }

}
