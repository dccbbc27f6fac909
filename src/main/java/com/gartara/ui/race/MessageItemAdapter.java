/*
 * Turns a list of strings into dialog rows. Positions 0 and 4 are disabled bold headers, and
 * positions 1 to 3 are selectable entries with a call, email or edit icon. getView inflates a row
 * once, caches its two child views in a ViewHolder stored as the view's tag, and restyles recycled
 * rows on every call. isEnabled keeps the header rows from being clicked.
 */
package com.gartara.ui.race;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartara.R;

import java.util.List;

public class MessageItemAdapter extends ArrayAdapter<String> {
    LayoutInflater inflater;
    Context context;
    public MessageItemAdapter(Context context, int resource, List<String> objects) {
        super(context,resource,objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Holds the row's text and icon so recycled rows skip repeated findViewById lookups.
     */
    public class ViewHolder {
        TextView text;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dialog_msg, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.textItem);
            holder.icon = (ImageView) convertView.findViewById(R.id.iconItem);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        String rowItem = getItem(position);

        holder.text.setText(rowItem);
        // The icon is chosen by position, not by the string, so the list order must match: row 1
        // call, row 2 email, row 3 edit.
        if (position == 1){
            holder.icon.setImageResource(R.drawable.ic_call_black_24dp);
            holder.icon.setVisibility(View.VISIBLE);
        }
        if (position == 2){
            holder.icon.setImageResource(R.drawable.ic_email_black);
            holder.icon.setVisibility(View.VISIBLE);
        }
        if (position == 3){
            holder.icon.setImageResource(R.drawable.ic_mode_edit_black_24dp);
            holder.icon.setVisibility(View.VISIBLE);
        }
        // Both branches reset size, typeface and color because a recycled view may carry the other
        // style; for example, a header view reused for row 2 goes back to size 16 and normal
        // weight.
        if (position == 0  || position == 4){
            holder.text.setTextSize(18);
            holder.text.setTextColor(Color.BLACK);
            holder.text.setTypeface(Typeface.DEFAULT_BOLD);
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.text.setTextSize(16);
            holder.text.setTypeface(Typeface.DEFAULT);
            holder.text.setTextColor(context.getResources().getColor(R.color.black_principal));
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows 0 and 4 report disabled, so list clicks on them are ignored.
        if (position == 0 || position == 4)
            return false;
        else
            return true;
    }


}
