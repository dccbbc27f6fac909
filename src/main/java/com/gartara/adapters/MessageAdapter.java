/*
 * Binds Message2 records to a RecyclerView, showing each one's title and body in a row; the holder
 * looks up the two text views once, when it is created.
 */
package com.gartara.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartara.R;
import com.gartara.data.Message2;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView messageView;

        public MessageViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            messageView = (TextView) view.findViewById(R.id.message);
        }
    }

    /**
     * Kept by reference, so the caller must notify the adapter after changing it.
     */
    private List<Message2> items;

    public MessageAdapter(List<Message2> list) {
        items = list;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false lets the row's layout params come from
        // the parent, while RecyclerView does the attaching itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_message, parent, false);

        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message2 item = items.get(position);
        holder.titleView.setText(item.title);
        holder.messageView.setText(item.body);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
