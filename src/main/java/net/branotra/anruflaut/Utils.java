/*
 * Static helpers that split strings on semicolons or commas and put the build's version name into
 * a text view's "{VERSION}" placeholder.
 */
package net.branotra.anruflaut;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

public class Utils {

    public static List<String> split(String s) {
        return splitSemikolon(s);
    }

    public static List<String> splitSemikolon(String s) {
        // String.split drops trailing empty parts, e.g. "a;b;" gives [a, b]; the list has fixed
        // size.
        return Arrays.asList(s.split(";"));
    }

    public static List<String> splitKoma(String s) {
        return Arrays.asList(s.split(","));
    }

    public static String[] splitKomaArray(String s) {
        return s.split(",");
    }

    public static void ersetzeVersion(int id, AppCompatActivity activity) {
        TextView about = activity.findViewById(id);
        about.setText(about.getText().toString().replace("{VERSION}", BuildConfig.VERSION_NAME));
    }

}
