package org.telbenor.appusagestats;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a message either as a platform toast or, for long or multi-line text on Android 12 and
 * later, as a dialog closed by a timer. The context passed in must be an Activity, or show()
 * throws a ClassCastException.
 */
public class Toast {
    /**
     * Message and duration are static, so they are shared by every instance: calling makeText
     * again before an earlier show() runs makes that earlier toast show the newer text and
     * duration.
     */
    static String message;
    static int duration;
    /**
     * In the dialog path the duration is a delay in milliseconds; in the platform path
     * LENGTH_LONG or more shows a long toast, anything less a short one.
     */
    public static final int LENGTH_SHORT = 1000;
    public static final int LENGTH_LONG = 2000;

    Context context;
    public Toast(Context context) {
        this.context = context;
    }
    public void show() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Long or multi-line messages on Android 12+ are shown as a self-dismissing dialog
                if ((message.contains("\n") || message.length() > 50) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The dialog is dismissed on the timer thread, and the timer is then cancelled
                    // so that its thread ends.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            t.cancel();
                        }
                    }, duration);
                } else {
                    android.widget.Toast.makeText(context, message, duration >= LENGTH_LONG ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores m and d in the shared static fields rather than in the returned object, so only the
     * latest call's values are shown.
     */
    public static Toast makeText(Context context, String m, int d) {
        Toast t = new Toast(context);
        message = m;
        duration = d;
        return t;
    }
}
