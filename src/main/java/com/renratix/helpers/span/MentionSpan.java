/*
 * Clickable mention span around a MentionTag. The tag writes the whole mention in writeOpeningTag,
 * so writeClosingTag adds nothing. A click opens the mentioned user's profile only when the span
 * is active and has an activity.
 */
package com.renratix.helpers.span;

import android.text.style.ClickableSpan;
import android.view.View;

import com.renratix.activities.CommonActivity;
import com.renratix.interfaces.AutoWriteSpan;
import com.renratix.interfaces.CopyableSpan;
import com.renratix.models.tag.MentionTag;

/**
 * ClickableSpan for mentions.
 */
public class MentionSpan extends ClickableSpan implements AutoWriteSpan, CopyableSpan {
    private MentionTag mentionTag;
    private CommonActivity commonActivity;
    private boolean activeLink;

    /**
     * Passive form: with no activity and activeLink false, clicks are ignored.
     */
    public MentionSpan(MentionTag mentionTag) {
        this.mentionTag = mentionTag;
        activeLink = false;
    }

    public MentionSpan(MentionTag mentionTag, CommonActivity commonActivity, boolean activeLink) {
        this.mentionTag = mentionTag;
        this.commonActivity = commonActivity;
        this.activeLink = activeLink;
    }

    @Override
    public void writeOpeningTag(StringBuilder builder) {
        mentionTag.write(builder);
    }

    @Override
    public void writeClosingTag(StringBuilder builder) {
        // the mention is fully written by writeOpeningTag
    }

    @Override
    public void onClick(View view) {
        if (activeLink && commonActivity != null) {
            commonActivity.goProfile(mentionTag.getUser(), true);
        }
    }

    @Override
    public MentionSpan copy() {
        // Copies the MentionTag but keeps the same activity and active flag, so the copy reacts to
        // clicks like the original.
        return new MentionSpan(mentionTag.copy(), commonActivity, activeLink);
    }
}
