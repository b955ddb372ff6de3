package com.valvinex.utils;

import android.app.Activity;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing, Base64 and toast helpers used across the SDK.
 */
public class Utility {
    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits, so 0x0a gives "0a" and a negative byte such
                // as -1 gives "ff". The 16-byte digest becomes 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** Standard Base64 of the UTF-8 text on one line, as an Authorization header needs it. */
    public static String b64encode(String text) {
        // NO_WRAP leaves out line breaks, which would break the header value.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Decodes base64url text, padded or not, to a UTF-8 string. */
    public static String base64UrlDecode(String text) {
        // URL_SAFE decodes the '-' and '_' alphabet.
        return new String(Base64.decode(text, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /**
     * Shows a toast of the icon beside the text on the activity's UI thread, so it may be called
     * from network threads. The duration is in seconds; 3 or more shows it for the long time.
     */
    public static void showToast(final Activity activity, final int icon, final String text, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // duration is in seconds: 2 shows the short toast and 3 the long one.
                Toast toast = Toast.makeText(activity, text, duration >= 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                TextView view = new TextView(activity);
                view.setText(text);
                view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                view.setCompoundDrawablePadding(16);
                // The custom view replaces the toast's plain text so the icon can show.
                toast.setView(view);
                toast.show();
            }
        });
    }
}
