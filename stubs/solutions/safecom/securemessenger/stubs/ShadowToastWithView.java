/*
 * HOST STAND-IN for a device's toast: Robolectric's Toast.makeText gives a toast without a view,
 * where a device running the app (target SDK 22) gives one whose first child is the text view
 * that CashewnutApplication.showShortToast and showLongToast size. Used by the start
 * (@Config(shadows = ShadowToastWithView.class)).
 */
package solutions.safecom.securemessenger.stubs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        LinearLayout layout = new LinearLayout(context);
        // The text view gets no id here, unlike Android's toast layout, where it is
        // android.R.id.message.
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
