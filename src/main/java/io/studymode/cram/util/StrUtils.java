/*
 * String helpers: MD5 hex digests, pulling an error description out of a JSON error body with
 * Gson, email and non-empty checks, re-encoding a URL by rebuilding it through URI, joining arrays
 * with spaces, reading a stream into one string, and comparing two answers under optional
 * normalizations. Every method is static and keeps no state, so calls are independent and can come
 * in any order. Most report failure by returning null instead of throwing. convertStreamToString
 * is the exception: its read errors propagate to the caller.
 */
package io.studymode.cram.util;

import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.richtext.HtmlFormatHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class StrUtils {
    /**
     * Digests the UTF-8 bytes and writes each byte as two lowercase hex digits, so the result is
     * always 32 characters. Masking with 0xff turns a negative byte such as -1 into 255, which
     * prints as "ff". A null str throws NullPointerException.
     */
    public static String toMD5Str(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(str.getBytes("UTF-8"));
            StringBuilder hexStr = new StringBuilder(array.length * 2);
            for (byte a : array) {
                hexStr.append(String.format("%02x", a & 0xff));
            }
            return hexStr.toString();
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Returns null when the JSON is malformed, when Gson yields no object (for example on null
     * input), or when the parsed object has no error_description.
     */
    public static String getResultErrorDescription(String jsonStrRes) {
        ErrorResponse response = null;
        Gson gson = new GsonBuilder().create();
        try {
            response = gson.fromJson(jsonStrRes, ErrorResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
        return response == null ? null : response.error_description;
    }

    public static boolean isValidEmail(CharSequence target) {
        // The null check comes first because the Android email pattern needs a non-null sequence,
        // and matches() requires the whole input to be an address.
        return !(target == null) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValid(String string) {
        return !(string == null || string.isEmpty());
    }

    /**
     * Parses with URL, then rebuilds with the multi-argument URI constructor, which percent-quotes
     * characters that are illegal in each component. For example, a path "a b" comes back as
     * "a%20b". Unparseable input is logged and gives null.
     */
    public static String escapeUnsafeString(String s) {
        try {
            URL urlStr = new URL(s);
            URI uri = new URI(urlStr.getProtocol(), urlStr.getUserInfo(), urlStr.getHost(), urlStr.getPort(), urlStr.getPath(), urlStr.getQuery(), urlStr.getRef());
            urlStr = uri.toURL();
            return urlStr.toString();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        } catch (URISyntaxException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    public static String toStringOrEmpty(String str) {
        return (!(str == null)) ? str : "";
    }

    /**
     * Appends each value followed by one space, so {1, 2} becomes "1 2 " with a trailing space,
     * and an empty array gives "".
     */
    public static String arrayToString(int[] arr) {
        String str = "";
        for (int fValue : arr) {
            str += String.valueOf(fValue) + " ";
        }
        return str;
    }

    /**
     * Same joining rule as the int version, and a null element appears as the text "null".
     */
    public static String arrayToString(String[] arr) {
        String str = "";
        for (String fValue : arr) {
            str += fValue + " ";
        }
        return str;
    }

    /**
     * Same trailing-space joining as arrayToString.
     */
    public static String arrayListToString(ArrayList<String> list) {
        String str = "";
        for (String fValue : list) {
            str += fValue + " ";
        }
        return str;
    }

    /**
     * Reads line by line and appends without separators, so "a\nb" becomes "ab". The finally block
     * closes the reader and the stream even when reading fails, so the caller must not use the
     * stream afterwards.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A failure closing the reader is only logged, but an IOException thrown here while
            // closing the stream itself propagates.
            is.close();
        }
    }

    /**
     * Only s2 is passed through HTML decoding; s1 is compared as it is. When ignoreCase is true,
     * both sides are lowercased before they are compared.
     */
    public static boolean areStringsEqual(String s1, String s2, boolean ignoreCase, boolean ignorePunctuation, boolean ignoreWhitespace, boolean ignoreParentheses) {
        // A null s1 throws NullPointerException, at the latest in the final contentEquals.
        String s1Tmp = s1;

        String s2Tmp = HtmlFormatHandler.fromHtml(s2, false).toString();

        if (ignoreCase) {
            s1Tmp = s1Tmp.toLowerCase();
            s2Tmp = s2Tmp.toLowerCase();
        }

        if (ignoreWhitespace) {
            s1Tmp = s1Tmp.replaceAll("\\s", "");
            s2Tmp = s2Tmp.replaceAll("\\s", "");
        }

        // The steps run in a fixed order. With case, whitespace and parentheses ignored, "Paris
        // (France)" becomes "paris (france)", then "paris(france)", then "paris". The pattern
        // needs at least one character inside, so "()" survives this step.
        if (ignoreParentheses) {
            s1Tmp = s1Tmp.replaceAll("\\(.+?\\)", "");
            s2Tmp = s2Tmp.replaceAll("\\(.+?\\)", "");
        }

        if (ignorePunctuation) {
            // Removes every run of characters that is neither a letter in any script nor a decimal
            // digit, so "It's 3." becomes "Its3". This step also removes whitespace and
            // parentheses.
            s1Tmp = s1Tmp.replaceAll("[^\\p{L}\\p{Nd}]+", "");
            s2Tmp = s2Tmp.replaceAll("[^\\p{L}\\p{Nd}]+", "");
        }

        return s1Tmp.contentEquals(s2Tmp);
    }
}
