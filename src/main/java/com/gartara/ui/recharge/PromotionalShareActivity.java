/*
 * Shows the user's indication code with a remotely configured explanation, and lets the user copy
 * the code or share an invite text that carries it. The code is the stored taxista id, read once
 * in onCreate, so both actions use that value for the life of the screen.
 */
package com.gartara.ui.recharge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gartara.MasterActivity;
import com.gartara.R;

public class PromotionalShareActivity extends MasterActivity {
    private ClipboardManager clipboard;
    private TextView indicationCodeView;
    private TextView howWorksText;
    private String code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.promotion_share_activity);
        setupActionBar();
        howWorksText = (TextView) findViewById(R.id.howWorks);
        howWorksText.setText(getMotaxisApplication().getRemoteConfig().getShareMessage());
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        code = getMotaxisApplication().getPreferences().getTaxistaId();
        indicationCodeView = (TextView) findViewById(R.id.indicationCode);
        indicationCodeView.setText(code);
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }

    public void actionCopyCode(View v){
        // The label string is only a description of the clip; the code itself is what gets pasted.
        ClipData clip = ClipData.newPlainText("label", code);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getBaseContext(),"Copiado", Toast.LENGTH_SHORT).show();
    }

    public void sendInvite(View v) {
        // The code appears twice: once quoted in the text and once as the query value of the link.
        String msg = "Peça seu mototáxi de maneira rápida e segura pelo aplicativo RideApp. Cadastre-se utilizando meu código de indicação '" + code
                +"'. Aproveite! Detalhes: www.rideapp.example/invite?indcode="+ code;

        // An implicit ACTION_SEND with the text/plain type lets the system offer any app that
        // accepts shared text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }
}
