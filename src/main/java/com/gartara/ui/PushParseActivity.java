/*
 * Shows the alert text from a Parse push notification's payload, with a button back to
 * MainActivity.
 */
package com.gartara.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.gartara.MainActivity;
import com.gartara.MasterActivity;
import com.gartara.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParseActivity extends MasterActivity {

    private TextView pushTextView;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setLayout(R.layout.parse_push_notification);

        pushTextView = (TextView) findViewById(R.id.textPush);
        backButton = (Button) findViewById(R.id.btVoltar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PushParseActivity.this, MainActivity.class);
                // CLEAR_TOP removes activities above an existing MainActivity rather than stacking
                // another.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        Bundle extras = getIntent().getExtras();

        // The payload arrives as a JSON string under "com.parse.Data". Its "alert" field is shown.
        // Malformed JSON or a missing "alert" is logged and leaves the text unchanged.
        String extString = extras.getString("com.parse.Data");
        try {
            JSONObject json = new JSONObject(extString);
            String alert = json.getString("alert");
            pushTextView.setText(alert);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getSelectedMenuId() {
        // Returns 0 for MasterActivity's selected-menu hook.
        return 0;
    }


}
