/*
 * Turns a string into a SpannableString with one ClickableSpan over the given range, which paints
 * that range in a colour without underline and passes taps to the range's listener. It then puts
 * the text on a TextView and sets LinkMovementMethod, so taps reach the span. ColorSpanRange only
 * carries the four values that apply reads.
 */
package com.netease.mobile.link.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Text with one coloured, tappable range.
 */
public final class SpannableHelper {
    private SpannableHelper() {
    }

    /**
     * Plain holder whose start is inclusive and end exclusive, as setSpan reads them. Both must
     * lie within the text, or setSpan throws.
     */
    public static class ColorSpanRange {
        final int start;
        final int end;
        final int color;
        final View.OnClickListener listener;

        public ColorSpanRange(int start, int end, int color, View.OnClickListener listener) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.listener = listener;
        }
    }

    public static void apply(TextView view, String text, final ColorSpanRange range) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The listener is called without a null check, so a range built with a null
                // listener fails on the first tap.
                range.listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(range.color);
                // ClickableSpan underlines by default; turning that off leaves the colour as the
                // only mark of the range.
                paint.setUnderlineText(false);
            }
        }, range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpan.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
