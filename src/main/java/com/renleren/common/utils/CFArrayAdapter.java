/*
 * ArrayAdapter that lets subclasses choose each row's text: getView and getDropDownView let
 * ArrayAdapter make or reuse the row, then bindText sets its text from getItemText. The inflater
 * is kept for subclasses that build their own rows.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter whose rows show getItemText(item), by default the item's toString(). Without a
 * layout, rows are android.R.layout.simple_list_item_1.
 */
public class CFArrayAdapter<T> extends ArrayAdapter<T> {

    private final LayoutInflater mInflater;

    public CFArrayAdapter(Context context, List<T> objects) {
        this(context, android.R.layout.simple_list_item_1, objects);
    }

    public CFArrayAdapter(Context context, @LayoutRes int resource, List<T> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
    }

    public CFArrayAdapter(Context context, @LayoutRes int resource, T[] objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * The text a row shows for the item.
     */
    protected CharSequence getItemText(T item) {
        // String.valueOf turns a null item into the text "null" instead of throwing.
        return String.valueOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter has already set the text from toString; setting it again lets an overridden
        // getItemText win.
        View view = super.getView(position, convertView, parent);
        bindText(view, getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        bindText(view, getItem(position));
        return view;
    }

    private void bindText(View view, T item) {
        // Only a row whose root view is a TextView gets the text; any other row is returned
        // unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setText(getItemText(item));
        }
    }
}
