/*
 * Placeholder panel with a main message, an optional second message that can open an external
 * link, and an optional button. Each setter controls one part on its own. An empty second message
 * hides that line, an empty link removes its click, and a null listener hides the button.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.Navigation;

public class MapBackgroundView extends RelativeLayout {
    private TextView message, secondMessage;
    private Button button;
    private CommonActivity commonActivity;

    public MapBackgroundView(Context context) {
        super(context);
        initializeViews(context);
    }

    public MapBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public MapBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }


    /**
     * Inflates through the system LayoutInflater into this layout. The context must be a
     * CommonActivity, since it is cast here and later used to open links.
     */
    protected void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_map_background, this);
        message = (TextView) findViewById(R.id.map_background_message);
        secondMessage = (TextView) findViewById(R.id.map_background_second_message);
        button = (Button) findViewById(R.id.map_background_button);
        commonActivity = (CommonActivity) context;
    }

    public void setMessage(String messageText) {
        message.setText(messageText);
    }

    public void setSecondMessage(String secondMessageText) {
        // A null or empty text hides the second line; its previous text stays set but is not
        // visible.
        if (secondMessageText == null || secondMessageText.isEmpty()) {
            secondMessage.setVisibility(View.GONE);
        } else {
            secondMessage.setText(secondMessageText);
            secondMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works apart from setSecondMessage, so a link can sit on a hidden line. A null or empty url
     * removes any earlier click handler.
     */
    public void setSecondMessageLink(final String url) {
        if (url == null || url.isEmpty()) {
            secondMessage.setOnClickListener(null);
        } else {
            secondMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Navigation.goToExternalLink(url, commonActivity);
                }
            });
        }
    }

    /**
     * Passing null both removes the previous listener and hides the button; any other listener
     * shows it.
     */
    public void setButton(OnClickListener onClickListener) {
        button.setOnClickListener(onClickListener);
        if (onClickListener == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
    }
}
