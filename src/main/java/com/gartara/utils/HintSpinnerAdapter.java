/*
 * Wraps another spinner adapter and puts a hint row in front of its items. Position 0 is the hint,
 * and position n maps to item n - 1 of the wrapped adapter. Counts, items, ids and views all use
 * this one-position shift. Observer registration and the stable-id and empty checks pass straight
 * through, so changes to the wrapped data still reach the spinner.
 */
package com.gartara.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class HintSpinnerAdapter implements ListAdapter, SpinnerAdapter {

    protected SpinnerAdapter wrappedAdapter;
    protected Context context;
    protected int hintLayoutId;
    protected int dropDownHintLayoutId;
    protected static final int HINT_VIEW_TYPE = 1;
    protected LayoutInflater inflater;

    public HintSpinnerAdapter(SpinnerAdapter adapter, int hintLayoutId, Context ctx) {
        // -1 marks the absence of a drop-down hint layout, and getDropDownView then uses an empty
        // View for row 0.
        this(adapter, hintLayoutId, -1, ctx);
    }

    public HintSpinnerAdapter(SpinnerAdapter adapter, int hintLayoutId, int dropDownHintLayoutId, Context ctx) {
        wrappedAdapter = adapter;
        this.context = ctx;
        this.hintLayoutId = hintLayoutId;
        this.dropDownHintLayoutId = dropDownHintLayoutId;
        this.inflater = LayoutInflater.from(this.context);
    }


    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never passed on. With a single shared view type, the recycled view could
        // be the hint layout, so the wrapped adapter always builds a fresh view.
        return position == 0 ? createHintView(parent) : wrappedAdapter.getView(position - 1, null, parent);
    }

    protected View createHintView(ViewGroup parent) {
        return inflater.inflate(hintLayoutId, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return position == 0 ? (
                dropDownHintLayoutId == -1 ? new View(context) : createDropDownHintView(parent))
                : wrappedAdapter.getDropDownView(position - 1, null, parent);
    }

    protected View createDropDownHintView(ViewGroup parent) {
        return inflater.inflate(dropDownHintLayoutId, parent, false);
    }

    @Override
    public int getCount() {
        int size = wrappedAdapter.getCount();
        // An empty wrapped adapter gives 0 rather than 1, so a lone hint row is never shown. Three
        // items give 4.
        return size == 0 ? 0 : size + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : wrappedAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The hint row gets the id -1.
        return position >= 1 ? wrappedAdapter.getItemId(position - 1) : position - 1;
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Return false: we've got a mix of enabled and disabled items
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Don't allow the "hint item" to be selected
        return position != 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }
}
