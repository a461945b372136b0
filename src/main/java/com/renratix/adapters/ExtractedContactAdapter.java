/*
 * Backs a list widget with extracted contacts, one SelectContactView per row. The list starts
 * empty and is replaced as a whole by setData. setData also passes the new count to
 * ContactListActivity so it can show or hide its no-result state before the view refreshes.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.activities.ContactListActivity;
import com.renratix.models.ExtractedContact;
import com.renratix.view.SelectContactView;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter managing display of a list.
 */
public class ExtractedContactAdapter extends BaseAdapter {

    private ContactListActivity contactListActivity;

    private List<ExtractedContact> contacts;

    public ExtractedContactAdapter(ContactListActivity contactListActivity)
    {
        super();

        this.contactListActivity = contactListActivity;

        contacts = new ArrayList<>();
    }

    /**
     * Sets the internal data attribute.
     * Null list will result in no display.
     * @param filteredList The new data.
     */
    public void setData(List<ExtractedContact> filteredList)
    {
        // A null list becomes an empty one, so getCount and getView never meet null.
        if(filteredList != null) {
            contacts = filteredList;
        } else {
            contacts = new ArrayList<>();
        }

        // Handle no result at launch
        contactListActivity.autoShowHideNoResult(getCount());

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they are not stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectContactView item;

        // A recycled row is reused and only receives new data; a new view is created only when
        // none is offered.
        if (convertView == null) {
            item = new SelectContactView(contactListActivity);
        } else {
            item = (SelectContactView) convertView;
        }

        item.setData((ExtractedContact) getItem(position));

        return item;
    }
}
