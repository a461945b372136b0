/*
 * Listener told that a bubble dialog was validated, receiving that DialogFragment.
 */
package com.renratix.interfaces;

import androidx.fragment.app.DialogFragment;

public interface BubbleDialogListener {

    void onBubbleDialogValidated(DialogFragment dialogFragment);
}
