/*
 * Builds a Gravatar image URL from an email address: the configured base URL, the MD5 of the
 * normalized address, the requested size and "d=404", which asks the service for a not-found
 * response instead of a default image when none exists.
 */
package com.melmelio.smart.control.util;

import android.net.Uri;

import com.melmelio.smart.control.BuildConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GravatarUtils {

    private static final String URL = BuildConfig.GRAVATAR_URL;

    public static String getProfilePhoto(String email, int size) {

        Uri.Builder builder = Uri.parse(URL).buildUpon();

        builder.appendPath(getHash(email));
        builder.appendQueryParameter("s", String.valueOf(size));
        builder.appendQueryParameter("d", "404");

        return builder.build().toString();
    }

    private static String getHash(String string) {

        // Trimming and lowercasing make differently typed forms of one address hash the same.
        String hash = string.trim().toLowerCase(Locale.US);

        try {

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(hash.getBytes());

            // The positive BigInteger drops leading zero digits, so the loop below pads the hex
            // string back to 32 characters.
            hash = new BigInteger(1, md5.digest()).toString(16);

            while (hash.length() < 32) {
                hash = "0" + hash;
            }

        } catch (NoSuchAlgorithmException e) {
            // Fall back to the normalized address
        }

        return hash;
    }

}
