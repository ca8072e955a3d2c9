package net.branotra.anruflaut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startetMitHauptschirm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String about = ((TextView) activity.findViewById(R.id.textViewAbout)).getText().toString();
        assertTrue(about, about.contains("1.6") && !about.contains("{VERSION}"));
        assertEquals("11", ((TextView) activity.findViewById(R.id.textViewLautstaerkeValue)).getText().toString());
    }
}
