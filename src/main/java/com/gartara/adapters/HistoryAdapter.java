/*
 * Shows a list of ride ParseObjects in a ListView, one row each with the creation date, origin,
 * the "total" amount as currency and a status text, and also sums those totals. Rows reuse views
 * through a holder stored as the view tag, so child views are looked up only when a row is first
 * inflated. The running sum lives in a field that calculateTotal adds to and only resetTotal
 * clears.
 */
package com.gartara.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartara.R;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ParseObject> items;
    /**
     * Running sum of ride totals, kept across calls until resetTotal.
     */
    private double total;

    private class HistoryViewHolder {
        TextView dateView;
        TextView addressView;
        TextView valueView;
        TextView statusView;
        SimpleDateFormat dateFormat;
        /**
         * Currency format of the device's default locale.
         */
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    }

    public HistoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        total = 0;
        items = new ArrayList<>();
    }

    public void resetTotal() {
        total = 0;
    }

    /**
     * A null value adds nothing, so rides without a "total" field are skipped.
     */
    private void addToTotal(Number value) {
        if (value != null) {
            Double temp = value.doubleValue();
            if (temp > 1 || temp < 50) {
                total += value.doubleValue();
            }
        }
    }

    /**
     * Adds every item's "total" onto the existing sum without clearing it, so call resetTotal
     * first; two calls in a row on rides totalling 30 return 30, then 60.
     */
    public double calculateTotal() {
        for (ParseObject race : items) {
            addToTotal(race.getNumber("total"));
        }

        return total;
    }

    /**
     * Keeps the given list itself rather than a copy, so clearItems later empties that same list.
     */
    public void setItems(List<ParseObject> races) {
        items = races;
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HistoryViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.item_historico, null);
            viewHolder = new HistoryViewHolder();
            viewHolder.dateView = (TextView) view.findViewById(R.id.dataCorrida);
            viewHolder.addressView = (TextView) view.findViewById(R.id.textEndereco);
            viewHolder.valueView = (TextView) view.findViewById(R.id.valorCorrida);
            viewHolder.statusView = (TextView) view.findViewById(R.id.textStatus);
            // HH is the 00-23 hour, so 00:05 shows as "00:05". Each holder keeps its own formatter
            // because SimpleDateFormat holds mutable state.
            viewHolder.dateFormat = new SimpleDateFormat("dd MMM HH:mm");
            viewHolder.dateFormat.setTimeZone(TimeZone.getDefault());
            view.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) view.getTag();
        }

        ParseObject race = items.get(position);
        viewHolder.dateView.setText(viewHolder.dateFormat.format(race.getCreatedAt()));
        viewHolder.addressView.setText(race.getString(AppConstants.fieldOrigin));

        // Visibility is set in both branches because rows are recycled; a reused row would
        // otherwise keep an earlier ride's amount.
        if (race.getNumber("total") != null) {
            viewHolder.valueView.setVisibility(View.VISIBLE);
            viewHolder.valueView.setText(viewHolder.currencyFormat.format(race
                    .getNumber("total")
                    .doubleValue()));
        } else {
            viewHolder.valueView.setVisibility(View.GONE);
        }

        // The status pointer is loaded if its data is not yet fetched, and its objectId is turned
        // into display text by AppHelper.describeRideStatus; a ParseException leaves the status
        // empty.
        try {
            viewHolder.statusView.setText(AppHelper.describeRideStatus(race
                    .getParseObject(AppConstants.fieldStatus)
                    .fetchIfNeeded()
                    .getObjectId()));
        } catch (ParseException e) {
            viewHolder.statusView.setText("");
            e.printStackTrace();
        }

        return view;
    }
}
