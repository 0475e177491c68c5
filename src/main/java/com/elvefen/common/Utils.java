/*
 * Static helpers with no state: regex checks for server addresses, integers and route prefixes,
 * plus conversions to styled text, bitmaps and UTF-8 bytes. The address checks build on one
 * another: isHostnameAndServerIpAddressInvalid and isPrefixValid both start from
 * isIpAddressInvalid.
 */
package com.elvefen.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Shared helpers for the dialogs, the activities and the service: input checks, text and bitmap
 * conversions.
 */
public final class Utils {
    /**
     * Dotted IPv4 address, four decimal octets of 0..255 each, e.g. "10.0.0.1".
     */
    private static final String IP_ADDRESS_REGEX =
            "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    /**
     * Host name of dot-separated labels (letters, digits, inner hyphens), e.g. "vpn.example.com".
     */
    private static final String HOSTNAME_REGEX =
            "(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])";

    private Utils() {
    }

    /**
     * @return The HTML text as styled text (legacy mode: paragraphs separated by blank lines)
     */
    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Draws a drawable resource (vector or bitmap) into a new bitmap of the given size.
     */
    public static Bitmap getBitmap(Context context, int drawableId, int width, int height) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable has an empty area by default and draws nothing; setting them
        // scales it to fill the whole bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @return The text of an edit box, "" when there is none. Never null.
     */
    public static String getEditboxString(Editable editable) {
        return editable == null ? "" : editable.toString();
    }

    /**
     * @return The pattern a whole dotted IPv4 address must match
     */
    public static String getServerIpValidationRegex() {
        return IP_ADDRESS_REGEX;
    }

    /**
     * A server address may be an IPv4 address or a host name. Only digits and dots must form a
     * valid IPv4 address, so "256.1.1.1" is refused.
     *
     * @return true when the address is neither
     */
    public static boolean isHostnameAndServerIpAddressInvalid(String address) {
        // A valid IPv4 address is accepted at once; only text that fails the IPv4 pattern is tried
        // as a host name.
        if (!isIpAddressInvalid(address)) {
            return false;
        }
        return address == null || address.matches("[0-9.]*") || !Pattern.matches(HOSTNAME_REGEX, address);
    }

    /**
     * @return true when the text is a decimal integer within min..max inclusive
     */
    public static boolean isIntegerInRange(String value, int min, int max) {
        int number;
        try {
            // For example "70000" with range 0..65535 parses and then fails the range check, while
            // "abc" or null throws here and is reported as false.
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        return isIntegerInRange(number, min, max);
    }

    /**
     * @return true when min <= value <= max
     */
    public static boolean isIntegerInRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    /**
     * @return true when the text is not a dotted IPv4 address (null included)
     */
    public static boolean isIpAddressInvalid(String address) {
        return address == null || !Pattern.matches(IP_ADDRESS_REGEX, address);
    }

    /**
     * A route address must be the network address of its prefix: no bit beyond the first prefix
     * bits may be set, e.g. 10.1.0.0/16 is valid, 10.1.0.1/16 is not.
     *
     * @param address Dotted IPv4 address
     * @param prefix  Network prefix length, 0..32
     * @return true when the prefix is in range and the address has no host bits set
     */
    public static boolean isPrefixValid(String address, int prefix) {
        // Passing the IPv4 check guarantees that the split below yields four octets of 0..255, so
        // parseInt cannot fail there.
        if (isIpAddressInvalid(address) || !isIntegerInRange(prefix, 0, 32)) {
            return false;
        }

        String[] octets = address.split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | Integer.parseInt(octets[i]);
        }

        long hostMask = (1L << (32 - prefix)) - 1;
        return (value & hostMask) == 0;
    }

    /**
     * @return The UTF-8 bytes of the text, null for null
     */
    public static byte[] toUtf8Bytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
