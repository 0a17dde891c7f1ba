// Stands in for the design library's android.support.design.widget.Snackbar: the message is shown
// as an android.widget.Toast.
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public class Snackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;
    final Toast toast;

    Snackbar(Toast toast) { this.toast = toast; }

    public static Snackbar make(View view, CharSequence text, int duration) {
        // Other durations become short here, unlike Snackbar.
        return new Snackbar(Toast.makeText(view.getContext(), text, duration == LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
    }

    public void show() { toast.show(); }
}
