package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;

/**
 * Permet d'afficher un onglet, contenant le compte puis le lable
 */
public class TabView extends LinearLayout {

    private TextView countView;
    private TextView labelView;
    private View underline;

    public TabView(Context context) {
        super(context);
        initializeViews(context);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context
     *           the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_tab, this);
        this.countView = (TextView) findViewById(R.id.tab_count);
        this.labelView = (TextView) findViewById(R.id.tab_label);
        this.underline = findViewById(R.id.tab_underline);
    }

    /**
     * Permet de mettre à jour le contenu de l'onglet
     * @param count le compte du nombre
     * @param label le label
     */
    public void setContent(String count, String label) {
        // Both texts are set as given, so null or empty shows nothing in that part of the tab.
        countView.setText(count);
        labelView.setText(label);
    }

    /**
     * INVISIBLE rather than GONE keeps the underline's space, so a tab's height does not change
     * when it becomes active or inactive.
     */
    public void setActive(boolean active) {
        if (active) {
            underline.setVisibility(View.VISIBLE);
        } else {
            underline.setVisibility(View.INVISIBLE);
        }
    }
}
