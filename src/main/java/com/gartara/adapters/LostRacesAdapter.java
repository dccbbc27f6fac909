/*
 * Lists rides in a ListView, showing each one's creation date and origin address. Row views are
 * reused through a holder kept as the view tag, and the list passed to the constructor is kept by
 * reference.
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
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class LostRacesAdapter extends BaseAdapter {

    /**
     * The caller's list, not a copy; getCount and getView read it directly.
     */
    private List<ParseObject> items;
    private LayoutInflater inflater;

    /**
     * Cached child views and a per-row formatter, attached to the row through setTag.
     */
    private class LostRacesViewHolder {
        TextView dateView;
        TextView addressView;
        SimpleDateFormat dateFormat;
    }

    public LostRacesAdapter(Context context, List<ParseObject> objects) {
        inflater = LayoutInflater.from(context);
        items = objects;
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
        LostRacesViewHolder viewHolder;

        // The first use of a row inflates the layout and builds its holder; recycled rows take the
        // holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.items_list_lostraces, null);
            viewHolder = new LostRacesViewHolder();
            viewHolder.dateView = (TextView) view.findViewById(R.id.dataCorrida);
            viewHolder.addressView = (TextView) view.findViewById(R.id.textEndereco);
            // HH is the 00-23 hour, as in HistoryAdapter, so 13:05 and 01:05 stay apart.
            viewHolder.dateFormat = new SimpleDateFormat("dd MMM HH:mm");
            viewHolder.dateFormat.setTimeZone(TimeZone.getDefault());
            view.setTag(viewHolder);
        } else {
            viewHolder = (LostRacesViewHolder) view.getTag();
        }

        ParseObject lostRace = items.get(position);
        // The date is shown in the device's default time zone.
        viewHolder.dateView.setText(viewHolder.dateFormat.format(lostRace.getCreatedAt()));
        viewHolder.addressView.setText(lostRace.getString(AppConstants.fieldOrigin));

        return view;
    }
}
