package com.renleren.common.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * List adapter whose rows are views of type V: a row is made by instantiateView (or recycled) and
 * then filled by setupView, unless a subclass replaces getView. Works like ArrayAdapter (add,
 * addAll, set, sort, notify-on-change, a Filter) on its own copy of the given list, so that
 * changing the adapter never changes the caller's list; filterItem decides which items a filter
 * keeps.
 */
public abstract class CFArrayAdapter2<T, V extends View> extends BaseAdapter implements Filterable {

    /**
     * Guards the lists; a subclass holds it while changing state the filter reads.
     */
    protected final Object mLock = new Object();
    protected final LayoutInflater mInflater;

    private final Context mContext;
    private List<T> mObjects;
    /**
     * The full list while a filter is applied (mObjects then holds the kept items), null otherwise.
     */
    private List<T> mOriginalValues;
    private boolean mNotifyOnChange = true;
    private Filter mFilter;

    public CFArrayAdapter2(Context context, @Nullable List<T> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = objects != null ? new ArrayList<>(objects) : new ArrayList<T>();
    }

    /**
     * A new row view. Needed unless the subclass replaces getView.
     */
    protected V instantiateView(ViewGroup parent) {
        throw new UnsupportedOperationException(getClass().getName() + " must override instantiateView or getView");
    }

    /**
     * Shows the item on a new or recycled row view. Needed unless the subclass replaces getView.
     */
    protected void setupView(V itemView, T item) {
        throw new UnsupportedOperationException(getClass().getName() + " must override setupView or getView");
    }

    public Context getContext() {
        return mContext;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("unchecked")
        V view = convertView != null ? (V) convertView : instantiateView(parent);
        setupView(view, getItem(position));
        return view;
    }

    // region Changing the data

    public void add(T object) {
        synchronized (mLock) {
            allObjects().add(object);
        }
        changed();
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            allObjects().addAll(collection);
        }
        changed();
    }

    /**
     * Replaces the contents with the items of the list.
     */
    public void set(List<T> objects) {
        synchronized (mLock) {
            List<T> all = allObjects();
            if (all != objects) {
                all.clear();
                all.addAll(objects);
            }
        }
        changed();
    }

    public void clear() {
        synchronized (mLock) {
            allObjects().clear();
        }
        changed();
    }

    /**
     * Sorts the shown items (and the full list, while filtered).
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            if (mOriginalValues != null) Collections.sort(mOriginalValues, comparator);
            Collections.sort(mObjects, comparator);
        }
        changed();
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    private List<T> allObjects() {
        return mOriginalValues != null ? mOriginalValues : mObjects;
    }

    private void changed() {
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    // endregion

    // region Filtering

    /**
     * Whether a filter with this constraint keeps the item. By default, items whose text starts
     * with the constraint, ignoring case.
     */
    protected boolean filterItem(@NonNull T item, String constraint) {
        return item.toString().toLowerCase(Locale.getDefault()).startsWith(constraint.toLowerCase(Locale.getDefault()));
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<T> all;
            synchronized (mLock) {
                all = new ArrayList<>(allObjects());
            }

            if (constraint == null) {
                results.values = null;
                results.count = all.size();
            } else {
                String c = constraint.toString();
                ArrayList<T> kept = new ArrayList<>();
                for (T item : all) {
                    if (item != null && filterItem(item, c)) kept.add(item);
                }
                results.values = kept;
                results.count = kept.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (mLock) {
                if (results.values == null) {
                    // No constraint: back to the full list.
                    if (mOriginalValues != null) {
                        mObjects = mOriginalValues;
                        mOriginalValues = null;
                    }
                } else {
                    if (mOriginalValues == null) mOriginalValues = mObjects;
                    mObjects = (List<T>) results.values;
                }
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    // endregion
}
