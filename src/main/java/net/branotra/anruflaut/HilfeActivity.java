package net.branotra.anruflaut;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help screen: explains the main screen's switch, volume, ring tone, callers and "2x".
 */
public class HilfeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The help text lives only in the layout; this screen reads no preferences or state.
        setContentView(R.layout.activity_hilfe);
    }
}
