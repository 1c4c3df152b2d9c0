package com.zaldetia.asis.libs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.zaldetia.asis.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small shared helpers: JSON lookups, date texts, status colours and type icons.
 */
public class Helper {
    // The date fields show this format; date_formatServer reads it back with the field's own format.
    private static final String DATE_DISPLAY = "dd MMM yyyy";
    /**
     * The format date_formatServer writes, e.g. 5 March 2024 becomes "2024-03-05".
     */
    private static final String DATE_SERVER = "yyyy-MM-dd";

    /**
     * Runs a page's UI work on the main thread while the page is still added, as
     * BottomFragmentHome.safeUi does: an answer that comes after the page was left is dropped.
     */
    public static void safeUi(Fragment fragment, Runnable r) {
        // Returning early here means nothing is posted for a page that is already gone.
        if (!fragment.isAdded()) {
            return;
        }
        // OkHttp callbacks arrive on a background thread, and views may only be touched on the
        // main thread, so the work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked again because the page can be removed between the post and the run.
            if (fragment.isAdded()) {
                r.run();
            }
        });
    }

    public static void ImagePiccaso(String url, ImageView imageView) {
        Picasso.get().load(url).into(imageView);
    }

    /**
     * True when the text is a JSON object or array, so an HTML error page is told apart from a
     * JSON error body.
     */
    public static boolean isJSONValid(String text) {
        // An object is tried first, then an array. Any other text, such as HTML or an empty body,
        // gives false.
        try {
            new JSONObject(text);
        } catch (JSONException ex) {
            try {
                new JSONArray(text);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * One field of a JSON object given as text. A JSON null comes back as the text "null"; a
     * missing key or a text that is not an object gives "".
     */
    public static String parse_from_object(String key, String json) {
        try {
            // getString turns a JSON null into the text "null", and a nested object or array into
            // its JSON text.
            return new JSONObject(json).getString(key);
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }

    /** A date in the given format, as the date fields show it, e.g. "05 Mar 2024". */
    public static String date_format(String date, String format) {
        return reformat(date, format, DATE_DISPLAY);
    }

    /** A date and time in the given format, e.g. "05 Mar 2024 14:30". */
    public static String date_time_format(String date, String format) {
        return reformat(date, format, DATE_DISPLAY + " HH:mm");
    }

    /** A date field's text, read with the field's own format, in the server's yyyy-MM-dd. */
    public static String date_formatServer(String date, DateFormat format) {
        try {
            // The text is read with the field's own DateFormat, e.g. "05 Mar 2024" read with "dd
            // MMM yyyy" gives "2024-03-05". Text that does not parse comes back unchanged.
            return new SimpleDateFormat(DATE_SERVER).format(format.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // Text that does not parse is shown as it came.
    private static String reformat(String date, String from, String to) {
        try {
            // Example: "2024-03-05" read as "yyyy-MM-dd" gives "05 Mar 2024".
            // SimpleDateFormat(pattern) uses the device's default locale, so month names follow
            // it.
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /** How long ago a "yyyy-MM-dd HH:mm:ss" time was, e.g. "5 menit yang lalu". */
    public static String covertTimeToText(String dataDate) {
        try {
            // The time is read in the device's default time zone.
            Date past = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataDate);
            // A time in the future gives negative seconds, which falls under 60 and shows "Baru
            // saja".
            long seconds = (new Date().getTime() - past.getTime()) / 1000;
            // Whole units are cut down, e.g. 90 minutes gives hours = 1, so the text is "1 jam
            // yang lalu".
            long minutes = seconds / 60, hours = minutes / 60, days = hours / 24;
            if (seconds < 60) {
                return "Baru saja";
            } else if (minutes < 60) {
                return minutes + " menit yang lalu";
            } else if (hours < 24) {
                return hours + " jam yang lalu";
            } else if (days < 7) {
                return days + " hari yang lalu";
            }
            // Seven days or more shows the date alone, without the time.
            return date_format(dataDate, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException | NullPointerException e) {
            return dataDate;
        }
    }

    public static String ucfirst(String text) {
        // Null and "" are returned as they are. Otherwise only the first character is upper-cased
        // and the rest stays unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static Drawable ic_type(Context context, String type) {
        // Any other type, null included, gets the maintenance icon.
        int icon = R.mipmap.i_maintenance;
        if ("install".equals(type)) {
            icon = R.mipmap.i_install;
        } else if ("trouble".equals(type)) {
            icon = R.mipmap.i_trouble;
        } else if ("calibrate".equals(type)) {
            icon = R.mipmap.i_kalibrasi;
        }
        return ContextCompat.getDrawable(context, icon);
    }

    /** Colour of a schedule's or remote job's shown status. */
    public static int status_color(Context context, String status) {
        // An unknown or null status stays blue. "on-progress" and "progress" share orange.
        int color = R.color.blue;
        if ("on-progress".equals(status) || "progress".equals(status)) {
            color = R.color.orange;
        } else if ("closed".equals(status)) {
            color = R.color.green;
        } else if ("request-cancel".equals(status)) {
            color = R.color.request_cancel;
        } else if ("cancel".equals(status)) {
            color = R.color.cancelled;
        }
        return ContextCompat.getColor(context, color);
    }

    /** Colour of an agenda row, from its schedule's status. */
    public static int status_color_schedule(Context context, String status) {
        // Uses the same mapping as status_color, so both colour a status alike.
        return status_color(context, status);
    }

    public static int status_unit_request(Context context, String status) {
        // Anything but "approve" or "reject", null included, is orange.
        int color = R.color.orange;
        if ("approve".equals(status)) {
            color = R.color.green;
        } else if ("reject".equals(status)) {
            color = R.color.red;
        }
        return ContextCompat.getColor(context, color);
    }

    public static int priority_color(Context context, String priority) {
        // A missing or unknown priority is green.
        int color = R.color.green;
        if ("urgent".equals(priority)) {
            color = R.color.orange;
        } else if ("very-urgent".equals(priority)) {
            color = R.color.red;
        }
        return ContextCompat.getColor(context, color);
    }
}
