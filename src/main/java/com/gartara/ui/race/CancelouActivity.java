/*
 * Collects why a ride was cancelled, writes it to the ride's record and then moves on to the
 * cancellation notice. onCreate builds a reference to the ride from the id passed in the intent.
 * The send button's listener picks the reason text, saves it in the background and opens the
 * notice. Without a usable reason it only shows a toast and the screen stays open.
 */
package com.gartara.ui.race;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.ui.AvisoCancelamentos;
import com.gartara.utils.AppConstants;
import com.parse.ParseObject;

public class CancelouActivity extends MasterActivity {

    private RadioGroup reasonGroup;
    private Button sendButton;
    /**
     * Reference built from the intent's ride id with no fields fetched, so saving it sends only
     * the reason field put on it.
     */
    private ParseObject ride;
    private EditText justificationInput;
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton reason = (RadioButton) findViewById(CancelouActivity.this.reasonGroup.getCheckedRadioButtonId());
            // Typed text wins over the radio choice: any non-empty justification is saved even
            // when a preset reason is also checked.
            if(!justificationInput.getText().toString().matches("")) {
                ride.put(AppConstants.fieldCancelReason, justificationInput.getText().toString());
                // The save is not awaited, so the notice opens at once whether or not the save
                // succeeds.
                ride.saveInBackground();
                openCancellationWarning();
            } else
                if (reason != null) {
                    // Reaching this branch means the text is empty, so choosing the other option
                    // only prompts for a justification and saves nothing.
                    if(reason.getId() == R.id.other_reason) {
                        if(justificationInput.getText().toString().matches("")) {
                            Toast toast = Toast.makeText(getBaseContext(),"Preencha a justificativa", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else {
                        ride.put(AppConstants.fieldCancelReason,reason.getText().toString());
                        ride.saveInBackground();
                        openCancellationWarning();
                    }
                } else {
                    Toast toast = Toast.makeText(getBaseContext(),"Selecione uma opção", Toast.LENGTH_SHORT);
                    toast.show();
                }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_cancelou_corrida);
        String rideId = getIntent().getStringExtra(AppConstants.keyRaceIdExtra);
        ride = ParseObject.createWithoutData("Corrida",rideId);
        reasonGroup = (RadioGroup) findViewById(R.id.radioGroupcancelou);
        sendButton = (Button) findViewById(R.id.btEnviar);
        justificationInput = (EditText) findViewById(R.id.editJustificativa);
        sendButton.setOnClickListener(sendClickListener);
        setupActionBar();
    }

    private void openCancellationWarning() {
        Intent aviso = new Intent(this,AvisoCancelamentos.class);
        // If the notice screen is already in the back stack, the screens above it are finished
        // instead of a new copy being stacked; this screen is one of those.
        aviso.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(aviso);
    }
    /**
     * The empty body means the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public int getSelectedMenuId() {
        return  0;
    }
}
