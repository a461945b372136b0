/*
 * Clickable link span around a LinkTag. The tag writes the opening markup and the span closes it
 * with </a>. A click opens the tag's href externally only when the span was built active and with
 * an activity.
 */
package com.renratix.helpers.span;

import android.text.style.ClickableSpan;
import android.view.View;

import com.renratix.activities.CommonActivity;
import com.renratix.helpers.Navigation;
import com.renratix.interfaces.AutoWriteSpan;
import com.renratix.interfaces.CopyableSpan;
import com.renratix.models.tag.LinkTag;

public class LinkSpan extends ClickableSpan implements AutoWriteSpan, CopyableSpan {

    public LinkTag linkTag;

    private boolean activeLink;
    private CommonActivity mCommonActivity;

    /**
     * Passive form: no activity is set and activeLink is false, so onClick does nothing.
     */
    public LinkSpan(LinkTag linkTag) {
        this.linkTag = linkTag;
        this.activeLink = false;
    }

    public LinkSpan(LinkTag linkTag, CommonActivity commonActivity, boolean activeLink) {
        this.linkTag = linkTag;
        this.mCommonActivity = commonActivity;
        this.activeLink = activeLink;
    }

    @Override
    public void writeOpeningTag(StringBuilder builder) {
        linkTag.writeOpeningTag(builder);
    }

    @Override
    public void writeClosingTag(StringBuilder builder) {
        builder.append("</a>");
    }

    @Override
    public void onClick(View widget) {
        if (activeLink) {
            if (mCommonActivity != null)
                Navigation.goToExternalLink(linkTag.getHref(), mCommonActivity);
        }
    }

    @Override
    public LinkSpan copy() {
        // The copy gets its own LinkTag copy but shares the same activity and active flag.
        return new LinkSpan(linkTag.copy(), mCommonActivity, activeLink);
    }
}
