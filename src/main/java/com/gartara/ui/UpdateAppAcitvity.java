/*
 * Shows an update prompt whose single button tries the store app first and falls back to the
 * store's web page.
 */
package com.gartara.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.gartara.MasterActivity;
import com.gartara.R;

/**
 * Asks the driver to update the app; the button opens its store page.
 */
public class UpdateAppAcitvity extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_update_app);
        findViewById(R.id.btAtualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a store app the store's web page opens instead.
                try {
                    // startActivity throws ActivityNotFoundException when nothing handles the
                    // market scheme, and that is what reaches the catch.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }
}
