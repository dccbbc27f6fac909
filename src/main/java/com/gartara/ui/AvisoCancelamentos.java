/*
 * Shows a notice screen that ignores the back button; its only exit, btOk, starts RadarActivity in
 * a fresh task and finishes itself.
 */
package com.gartara.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartara.MasterActivity;
import com.gartara.R;

public class AvisoCancelamentos extends MasterActivity {
    private TextView titleView, textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_exceeded_cancelaments);
        titleView = (TextView) findViewById(R.id.title);
        textView = (TextView) findViewById(R.id.text);
        setupActionBar();
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Takes a View so the layout can bind it as a click handler; NEW_TASK with CLEAR_TASK clears
     * the whole task before the radar starts.
     */
    public void btOk(View v) {
        startActivity(new Intent(this, RadarActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }
}
