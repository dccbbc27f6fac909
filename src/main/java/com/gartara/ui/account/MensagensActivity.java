/*
 * Shows the messages stored in the local SnappyStorage database and marks them all as read. The
 * whole job runs once in onCreate: it reads every Message2, sets each one read and writes it back,
 * then either lists them in a RecyclerView or shows the empty view. Nothing reloads the list while
 * the screen stays open.
 */
package com.gartara.ui.account;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gartara.R;
import com.gartara.MasterActivity;
import com.gartara.adapters.MessageAdapter;
import com.gartara.data.Message2;
import com.gartara.data.SnappyStorage;

import java.util.ArrayList;

/**
 * # Caixa de Mensagens
 * # Lista as mensagens salvas no banco local e as marca como lidas
 */
public class MensagensActivity extends MasterActivity {

    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private SnappyStorage database;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.messages_activity);
        setupActionBar();

        database = SnappyStorage.getInstance(getBaseContext());
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(R.id.empty_view);

        // A null result is treated the same as an empty list, so both show the empty view.
        ArrayList<Message2> list = database.getAll(Message2.class);
        if (list != null && list.size() > 0) {
            // Mark all messages as read
            for (Message2 m : list) {
                m.setRead(true);
                // Each message is written back one by one before the list is shown, so the adapter
                // gets the already-updated objects.
                database.replace(m);
            }

            emptyView.setVisibility(View.GONE);
            adapter = new MessageAdapter(list);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getSelectedMenuId() {
        // Returns 0 rather than a menu view id, as the other account sub-screens do.
        return 0;
    }
}
