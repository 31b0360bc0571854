/*
 * Looks up the app's resources by name and type through getIdentifier, and turns text into the
 * lower-case hex MD5 used to sign requests.
 */
package com.obriBex.sdk.f;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resources by name, and the MD5 that signs the requests.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return getId(context, name, "style");
    }

    public static int getDimenPixelSize(Context context, String name) {
        return context.getResources().getDimensionPixelSize(getId(context, name, "dimen"));
    }

    /**
     * getIdentifier returns 0 when the app's package has no resource of that name and type.
     * getDimenPixelSize passes that 0 to getDimensionPixelSize, which throws
     * Resources.NotFoundException.
     */
    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The MD5 of text's UTF-8 bytes, as lower-case hex. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255 so %02x always gives two
                // digits; for example, byte -1 becomes 255 and is written "ff", and 10 is written
                // "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must support, so this path is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
