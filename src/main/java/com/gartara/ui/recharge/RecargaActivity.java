/*
 * Acts as the credits hub: it shows the account's credit balance and trial status, and lists links
 * to ride history, buying credits, recharge history and, when remote config enables it, the
 * promotional share screen. onCreate builds the menu from one of two string arrays and starts
 * loadAccountCredits. That method fetches the driver record in the background, caches the credits
 * and test flag in preferences and fills the balance views. The click listener maps menu positions
 * to screens, and each resume sends an analytics screen view.
 */
package com.gartara.ui.recharge;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.ui.historic.HistoricoActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class RecargaActivity extends MasterActivity {
    private ProgressBar progressBar;
    private TextView creditsNumberText, creditsText, trialText;
    private ListView rechargeList;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setLayout(R.layout.activity_recarga);
        tracker = getMotaxisApplication().getTracker();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        creditsNumberText = (TextView) findViewById(R.id.numberCredits);
        creditsText = (TextView) findViewById(R.id.textCredits);
        trialText = (TextView) findViewById(R.id.textAccountTrial);
        String[] items;
        // Which array is shown decides how many positions the click listener can receive.
        if (getMotaxisApplication().getRemoteConfig().getShareCodeEnabled())
        {
            items = getResources().getStringArray(R.array.menu_recharge_with_promo);
        }
        else {
            items = getResources().getStringArray(R.array.menu_recharge);
        }
        rechargeList = (ListView) findViewById(R.id.listRecharges);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, items);
        rechargeList.setAdapter(arrayAdapter);
        rechargeList.setOnItemClickListener(itemClickListener);
        setupActionBar();
        loadAccountCredits();
    }

    private void loadAccountCredits(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Taxista");
        query.include(AppConstants.fieldCredits);
        query.include(AppConstants.fieldTestAccount);
        // Looks up the record by the id saved in preferences; the callback runs on completion,
        // after success or failure.
        query.getInBackground(getMotaxisApplication().getPreferences().getTaxistaId(), new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                // Hidden first so the spinner goes away on every outcome, including errors.
                progressBar.setVisibility(View.GONE);
                if (e == null) {
                    // Preferences get the raw values, while the count shown below is computed
                    // separately with a null check that falls back to 0.
                    getMotaxisApplication().getPreferences().setCredits(object.getInt(AppConstants.fieldCredits));
                    getMotaxisApplication().getPreferences().setTestAccount(object.getBoolean(AppConstants.fieldTestAccount));
                    int credits = 0;
                    if(object.getNumber(AppConstants.fieldCredits) != null)
                        credits = object.getNumber(AppConstants.fieldCredits).intValue();

                    creditsNumberText.setText(String.valueOf(credits));
                    if (object.getBoolean(AppConstants.fieldTestAccount) )
                        trialText.setVisibility(View.VISIBLE);
                    // Thresholds: 0 shows the no-credits message, and any other value under 5
                    // shows the low-credits warning, for example 3 or even -2. A value of 5 or
                    // more leaves creditsText as the layout set it.
                    if (credits == 0) {
                        creditsText.setText(R.string.without_credits);
                        creditsText.setVisibility(View.VISIBLE);
                        creditsText.setTextColor(Color.RED);
                    } else if(credits < 5) {
                        creditsText.setText(getString(R.string.low_credits));
                        creditsText.setTextColor(Color.RED);
                        creditsText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Only a connection failure gets a dialog; other errors end with just the
                    // spinner hidden and the balance text unchanged.
                    if (e.getCode() == ParseException.CONNECTION_FAILED){
                        AppHelper.showDialog(RecargaActivity.this, RecargaActivity.this.getString(R.string.title_problem_with_internet)
                                ,RecargaActivity.this.getString(R.string.problem_with_internet), "Ok");
                    }
                }
            }
        });
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            // Each position opens its screen; position 3 is listed only with the promotion.
            switch (position) {
                case 0:
                    intent = new Intent(RecargaActivity.this, HistoricoActivity.class);
                    startActivity(intent);
                    break;
                case 1:
                    startActivity(new Intent(RecargaActivity.this, ComprarCreditos.class));
                    break;
                case 2:
                    startActivity(new Intent(RecargaActivity.this, HistoricoRecargas.class));
                    break;
                case 3:
                    startActivity(new Intent(RecargaActivity.this, PromotionalShareActivity.class));
                    break;
            }
        }
    };

    /**
     * The empty body means the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public int getSelectedMenuId() {
        // Returns the recharge button's id, where the other screens in this package return 0.
        return R.id.btRecharge;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so returning from any screen opened here counts as a new view.
        tracker.setScreenName("Image~" + "RecargaActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
