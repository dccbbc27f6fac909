/*
 * Shows the credit purchase screen, reports crashes through Crashlytics and sends an analytics
 * screen view on each resume. Its one action opens the in-app web view on the recharge points
 * page.
 */
package com.gartara.ui.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.ui.WebViewActivity;
import com.gartara.utils.AppConstants;

public class ComprarCreditos extends MasterActivity {
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setLayout(R.layout.comprar_creditos_activity);
        setupActionBar();
        // The tracker is fetched once here and then used in onResume, which runs after onCreate.
        tracker = getMotaxisApplication().getTracker();
    }

    /**
     * The View parameter fits the signature that a layout onClick attribute needs; the extras give
     * the web view its URL and title.
     */
    public void openLocalRecharges(View v){
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(AppConstants.keyExtraUrl, AppConstants.urlChargingPoints);
        intent.putExtra(AppConstants.keyTitleActivity, "Pontos de Recarga");
        startActivity(intent);
    }

    @Override
    public int getSelectedMenuId() {
        return  0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("Image~" + "ComprarCreditos");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
