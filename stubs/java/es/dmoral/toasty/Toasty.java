/*
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves: a plain
 * Android Toast whose text view is coloured by kind (error, warning, success) and takes the font
 * and size set once through Config. Only the members this app calls.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    private static final int ERROR = Color.parseColor("#D50000");
    private static final int WARNING = Color.parseColor("#B35900");
    private static final int SUCCESS = Color.parseColor("#2E7D32");

    private static Typeface typeface;
    private static int textSize = 16;

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, ERROR, withIcon ? "\u2716 " : "");
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return warning(context, message, duration, true);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, duration, WARNING, withIcon ? "\u26A0 " : "");
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return custom(context, message, duration, SUCCESS, "\u2714 ");
    }

    private static Toast custom(Context context, CharSequence message, int duration, int color, String icon) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView text = new TextView(context);
        // The icon here is a text character put before the message, whereas the Toasty library
        // shows a drawable icon in its own view beside the text; the background is also a flat
        // colour, not the library's tinted frame.
        text.setText(icon + message);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(color);
        text.setTextSize(textSize);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        if (typeface != null) {
            text.setTypeface(typeface);
        }
        toast.setView(text);
        return toast;
    }

    public static class Config {
        private Typeface typeface = Toasty.typeface;
        private int textSize = Toasty.textSize;

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.typeface = typeface;
            Toasty.textSize = textSize;
        }
    }
}
