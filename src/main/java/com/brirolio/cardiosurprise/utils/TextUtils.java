/*
 * Static text helpers with no shared state: a summary label for a list of workout items, ellipsis
 * truncation, two-digit padding, reading a whole stream into one string, and a salted SHA-1 hash
 * encoded as URL-safe Base64.
 */
package com.brirolio.cardiosurprise.utils;

import android.util.Base64;

import com.brirolio.cardiosurprise.model.ListItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class TextUtils {
    /**
     * Empty list gives "NONE", two or more give "MULTIPLE"; with exactly one element it is cast to
     * ListItem, so any other element type throws ClassCastException.
     */
    public static <T> String getWorkOutItemsText(ArrayList<T> items) {
        String result;

        if (items.size() == 0) {
            result = "NONE";
        } else if (items.size() == 1) {
            result = ((ListItem) items.get(0)).getText();
        } else {
            result = "MULTIPLE";
        }

        return result;
    }

    public static String ellipsize(String input, int maxLength) {
        String ellipsis = "\u2026";
        // Inputs shorter than maxLength pass through; otherwise the result is exactly maxLength
        // characters, e.g. maxLength 5 turns "abcdefg" and "abcde" both into "abcd…".
        input = input.length() < maxLength ? input :
                input.substring(0, maxLength - 1) + ellipsis;
        return input;
    }

    public static String val2txt(int val) {
        // Pads values below 10 with a leading zero: 7 gives "07", 10 gives "10".
        return (val < 10 ? "0" : "") + val;
    }

    /**
     * Generates a String from an InputStream
     *
     * @param inputStream The stream to use
     *
     * @return The text
     *
     * @throws IOException
     */
    public static String streamToText(InputStream inputStream) throws IOException {
        // Uses the platform default charset for decoding.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        String line;

        while ((line = bufferedReader.readLine()) != null) {
            // readLine strips line terminators, so lines are joined without separators: "a\nb"
            // becomes "ab".
            stringBuilder.append(line);
        }

        // Closes the caller's stream once reading reaches the end.
        inputStream.close();    // Close the stream

        return stringBuilder.toString();
    }

    /**
     * Generates a salted password
     *
     * @param plainTextPassword The plain text password
     * @param salt The salt
     *
     * @return The salted password
     */
    public static String saltedPassword(String plainTextPassword, String salt) {
        try {
            // The salt is prepended, so the same password with a different salt gives a different
            // hash.
            String saltPlusPlainTextPassword = salt + plainTextPassword;
            MessageDigest shaGenerator = MessageDigest.getInstance("SHA-1");
            shaGenerator.update(saltPlusPlainTextPassword.getBytes("UTF-8"));
            // The 20-byte SHA-1 digest encodes to 28 characters, using '-' and '_' instead of '+'
            // and '/', with no trailing newline.
            return  Base64.encodeToString(shaGenerator.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when UTF-8 or SHA-1 is unavailable; callers then get null.
        return null;
    }
}
