/*
 * Tells the user there are no credits and offers two ways on: the section text opens the recharge
 * hub and the buy button opens the purchase screen.
 */
package com.gartara.ui.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartara.MasterActivity;
import com.gartara.R;

public class SemCreditos extends MasterActivity {
    private TextView creditsSectionText;
    private Button buyButton;

    private View.OnClickListener rechargeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent rechargeIntent = new Intent(SemCreditos.this, RecargaActivity.class);
            // NEW_TASK with CLEAR_TASK finishes every activity in the task first, so the recharge
            // hub becomes the task's only screen and this one is gone.
            rechargeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity(rechargeIntent);
        }
    };
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent comprarIntent = new Intent(SemCreditos.this, ComprarCreditos.class);
            // Started on top without flags, so this screen stays underneath and shows again after
            // the purchase screen closes.
            startActivity(comprarIntent);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_sem_creditos);
        creditsSectionText = (TextView) findViewById(R.id.textSectionCredits);
        buyButton = (Button) findViewById(R.id.btBuyCredits);
        creditsSectionText.setOnClickListener(rechargeClickListener);
        buyButton.setOnClickListener(buyClickListener);
        setupActionBar();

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
