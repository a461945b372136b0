/*
 * Caps what an InputFilter lets into a field at mMax characters. Oversized input is cut down,
 * input with no room is rejected, and both cases call the abstract onMaxLengthReached.
 */
package com.renratix.helpers.filter;

import android.text.InputFilter;
import android.text.Spanned;

public abstract class MaxLengthFilter implements InputFilter {

    private final int mMax;

    public MaxLengthFilter(int max) {
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


        // Room left once the replaced range is freed. For example, with max 10, an 8-char dest and
        // 2 chars replaced, keep = 10 - 6 = 4.
        int keep = mMax - (dest.length() - (dend - dstart));

        if (keep <= 0) {
            onMaxLengthReached(mMax); // Callback
            return "";
        } else if (keep >= end - start) {
            return null; // keep original
        } else {
            onMaxLengthReached(mMax); // Callback

            int keepStart = keep + start;

            // Prevents an abandoned leading surrogate
            if (Character.isHighSurrogate(source.charAt(keepStart - 1))) {
                if (--keepStart == start) return "";
            }

            return source.subSequence(start, keepStart);
        }
    }

    public abstract void onMaxLengthReached(int maxLength);

}
