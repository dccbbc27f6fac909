/*
 * Lists races stored on the device that still have requested status, newest first. The progress
 * bar gives way to the list, or to the empty view when there are none.
 */
package com.gartara.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.adapters.LostRacesAdapter;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class LostRacesActivity extends MasterActivity {

    private ListView listView;
    private LostRacesAdapter raceAdapter;


    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Sets the content view directly rather than through setLayout, then sets up the action
        // bar.
        setContentView(R.layout.lostraces_activity);
        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setupActionBar();
        loadLostRaces();

    }

    private void loadLostRaces() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
        query.fromLocalDatastore();
        // Only races whose status still equals the requested value are listed.
        query.whereEqualTo(AppConstants.fieldStatus, RideStatus.getStatusRequested());
        query.orderByDescending("createdAt");
        // Only a successful result hides the progress bar and shows the list or the empty view.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    progressBar.setVisibility(View.GONE);
                    // The adapter is created only for a non-empty result. An empty result shows
                    // the layout's empty view instead.
                    if (list.size() != 0) {
                        raceAdapter = new LostRacesAdapter(getBaseContext(), list);
                        listView.setAdapter(raceAdapter);
                    } else {
                        listView.setEmptyView(findViewById(R.id.empty));
                    }
                }
            }
        });
    }

    @Override
    public int getSelectedMenuId() {
        // Returns 0 for MasterActivity's selected-menu hook.
        return 0;
    }

}
