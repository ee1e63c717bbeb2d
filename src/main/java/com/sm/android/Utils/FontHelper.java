/*
 * Loads one of ten Open Sans typefaces from the app's assets by a TF_ constant and applies it to a
 * TextView with subpixel and anti-aliased rendering. initTypeFace reads the constant from a styled
 * XML attribute and uses regular when the attribute set or the value is absent.
 */
package com.sm.android.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontHelper {
    /**
     * Integer values read from the font attribute; any value outside 0 to 9 loads regular in
     * getOpenSansFont.
     */
    public static final int TF_BOLD = 0;
    public static final int TF_BOLD_ITALIC = 1;
    public static final int TF_EXTRA_BOLD = 2;
    public static final int TF_EXTRA_BOLD_ITALIC = 3;
    public static final int TF_ITALIC = 4;
    public static final int TF_LIGHT = 5;
    public static final int TF_LIGHT_ITALIC = 6;
    public static final int TF_REGULAR = 7;
    public static final int TF_SEMIBOLD = 8;
    public static final int TF_SEMIBOLD_ITALIC = 9;

    /**
     * Set attribute typeface into textView. If cannot find attribute => use default typeFace: TF_REGULAR
     */
    public static void initTypeFace(TextView textView, Context context, AttributeSet attrs, int[] attr, int attrValue) {
        Typeface typeface = null;

        if (attrs != null) {
            // attr is the attribute array to resolve, and attrValue is the index into the returned
            // TypedArray that holds the font value.
            TypedArray ta = context.obtainStyledAttributes(attrs, attr);
            if (ta.hasValue(attrValue)) {
                int font = ta.getInt(attrValue, TF_REGULAR);
                typeface = getOpenSansFont(context, font);
            }
            else {
                typeface = getOpenSansFont(context, TF_REGULAR);
            }

            // The TypedArray is recycled after its value is read, so it is not used after this
            // point.
            ta.recycle();
        }
        else {
            typeface = getOpenSansFont(context, TF_REGULAR);
        }

        setTypeface(textView, typeface);
    }

    public static void setTypeface(TextView textView, Typeface typeface) {
        // The flags are ORed into the existing ones, so flags already set on the view are kept.
        int paintFlags = textView.getPaintFlags();
        paintFlags |= Paint.SUBPIXEL_TEXT_FLAG;
        paintFlags |= Paint.ANTI_ALIAS_FLAG;
        textView.setPaintFlags(paintFlags);
        textView.setTypeface(typeface);
    }

    /**
     * Each call creates a new Typeface from the asset file; nothing is cached here.
     */
    public static Typeface getOpenSansFont(Context context, int font) {
        Typeface typeface;

        switch (font) {
            case TF_BOLD:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Bold.ttf");
                break;

            case TF_BOLD_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-BoldItalic.ttf");
                break;

            case TF_EXTRA_BOLD:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-ExtraBold.ttf");
                break;

            case TF_EXTRA_BOLD_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-ExtraBoldItalic.ttf");
                break;

            case TF_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Italic.ttf");
                break;

            case TF_LIGHT:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Light.ttf");
                break;

            case TF_LIGHT_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-LightItalic.ttf");
                break;

            case TF_REGULAR:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
                break;

            case TF_SEMIBOLD:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Semibold.ttf");
                break;

            case TF_SEMIBOLD_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-SemiboldItalic.ttf");
                break;

            // Unknown values such as 10 or -1 load the regular font.
            default://TF_REGULAR
                typeface = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
                break;
        }

        return typeface;
    }
}
