/*
 * Debug logging entry points. dCard writes each non-empty text field of a Card and each of its
 * image URIs, and dJob and dRes send messages to their own tags. The base methods d and e and the
 * array and list dumps have empty bodies, so every call made through this class currently produces
 * no output.
 */
package io.studymode.cram.util;

import io.studymode.cram.model.Card;

import java.util.List;

public class AppLog {

    private static final String TAG = "cram.debug";
    private static final String TAG_RESPONSE = "cram.debug.response";
    private static final String TAG_JOB = "cram.debug.job";

    /**
     * The card must be non-null. Only fields that pass StrUtils.isValid are logged, and image_url
     * is labeled as the back image.
     */
    public static void dCard(Card card) {
        if (StrUtils.isValid(card.front)) {
            d("Front Str: " + card.front);
        }
        if (StrUtils.isValid(card.back)) {
            d("Back Str: " + card.back);
        }
        if (StrUtils.isValid(card.hint)) {
            d("Hint Str: " + card.hint);
        }
        if (StrUtils.isValid(card.image_front)) {
            d("Front Image Uri: " + card.image_front);
        }
        if (StrUtils.isValid(card.image_url)) {
            d("Back Image Uri: " + card.image_url);
        }
        if (StrUtils.isValid(card.image_hint)) {
            d("Hint Image Uri: " + card.image_hint);
        }
    }

    public static void dJob(String msg) {
        d(TAG_JOB, msg);
    }

    public static void dRes(String msg) {
        d(TAG_RESPONSE, msg);
    }

    public static void d(String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void dArray(String name, int[] array) {
    }

    public static void dList(String name, List<Integer> array) {
    }

    public static void dListStr(String name, List<String> array) {
    }

}
