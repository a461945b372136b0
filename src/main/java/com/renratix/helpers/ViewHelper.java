package com.renratix.helpers;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;

public class ViewHelper {

    /**
     * Set an hint to the given text view, with a grey color
     * @param textView the text view which 's hint will be set
     * @param hint the new hint to set
     */
    public static void setHint(TextView textView, String hint) {
        textView.setHint(hint);
        textView.setHintTextColor(ContextCompat.getColor(textView.getContext(), R.color.grey));
    }

    public static void printDebugViewGroupContent(ViewGroup viewGroup) {

        Log.d("RenraTix", "---------- " + viewGroup.getClass().getSimpleName() + " (content) ---------");
        for (int i = 0; i < viewGroup.getChildCount(); ++i)
            Log.d("RenraTix", i + " -> " + viewGroup.getChildAt(i).getClass().getName());
        Log.d("RenraTix", "-------------------------------------------------");
    }

    public static void forceRightLeftMargins(View view, int margin) {

        // Changes the existing params in place without requesting layout, so the margins show on
        // the next layout pass. The params must be MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
    }

    public static void forceLeftMargin(View view, int margin) {

        // Same rule: edited in place, MarginLayoutParams only, other margins kept.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = margin;
    }
}
