/*
 * Routes activity results back to per-request callbacks. start stores the callback under its
 * request code and then launches the intent. The host activity must pass its results to
 * handleResult, which calls the stored callback, if any.
 */
package net.branotra.anruflaut;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class ActionPicker {
    private final Activity activity;
    private final HashMap<Integer, IActionPickerCallback> callbacks = new HashMap<>();

    public ActionPicker(Activity activity) {
        this.activity = activity;
    }

    public void start(Intent intent, int requestCode, IActionPickerCallback cb) {
        // A later start with the same request code replaces the earlier callback, and entries are
        // never removed.
        callbacks.put(requestCode, cb);
        activity.startActivityForResult(intent, requestCode);
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        IActionPickerCallback cb = callbacks.get(requestCode);
        if (cb != null) {
            cb.onResult(resultCode, data);
        }
    }

    public interface IActionPickerCallback {
        void onResult(int resultCode, Intent data);
    }
}
