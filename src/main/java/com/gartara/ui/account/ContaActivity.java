/*
 * Account menu whose list rows come from the menu_account string array, with each tap routed
 * purely by the row's position. Positions 0 to 3 open the profile, settings, messages and fares
 * screens. Positions 4 to 6 and 9 open WebViewActivity with a title and URL as extras, 7 opens the
 * app's store page and 8 shows a version dialog. The order of the array must therefore match the
 * switch cases, and back presses are ignored on this screen.
 */
package com.gartara.ui.account;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartara.R;
import com.gartara.MasterActivity;
import com.gartara.ui.WebViewActivity;
import com.gartara.utils.AppConstants;

/**
 * # Tela principal para Conta do Mototaxista
 * # Contém um menu com todas as opções disponíveis
 */
public class ContaActivity extends MasterActivity {

    private ListView optionsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_conta);
        optionsList = (ListView) findViewById(R.id.listOptionsAccount);
        // The array order fixes each row's position, which the click listener maps to a
        // destination.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, getResources().getStringArray(R.array.menu_account));
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener(itemClickListener);
        setupActionBar();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Stays null for positions 7 and 8, which start their own activity or dialog, and for
            // any position with no case. The null check after the switch then starts nothing for
            // them.
            Intent intent = null;
            switch (position) {
                case 0:
                    intent = new Intent(ContaActivity.this, PerfilActivity.class);
                    break;

                case 1:
                    intent = new Intent(ContaActivity.this, ConfiguracoesActivity.class);
                    break;

                case 2:
                    intent = new Intent(ContaActivity.this, MensagensActivity.class);
                    break;

                case 3:
                    intent = new Intent(ContaActivity.this, TarifasActivity.class);
                    break;

                case 4:
                    intent = new Intent(ContaActivity.this, WebViewActivity.class);
                    // WebViewActivity receives the page title and the URL under the two
                    // AppConstants keys, and cases 5, 6 and 9 follow the same pattern.
                    intent.putExtra(AppConstants.keyTitleActivity,
                            getString(R.string.activity_manual_condut));
                    intent.putExtra(AppConstants.keyExtraUrl, AppConstants.urlConductManual);
                    break;

                case 5:
                    intent = new Intent(ContaActivity.this, WebViewActivity.class);
                    intent.putExtra(AppConstants.keyTitleActivity,
                            getString(R.string.activity_manual_used));
                    intent.putExtra(AppConstants.keyExtraUrl, AppConstants.urlUsageManual);
                    break;

                case 6:
                    intent = new Intent(ContaActivity.this, WebViewActivity.class);
                    intent.putExtra(AppConstants.keyTitleActivity, "Dúvidas Frequentes");
                    intent.putExtra(AppConstants.keyExtraUrl, AppConstants.urlFaq);
                    break;

                case 7:
                    // Get app on google store and to give a stars
                    final String appPackageName = getPackageName();
                    // The market: scheme needs an installed store app. Without one, startActivity
                    // throws ActivityNotFoundException and the https link below opens instead, for
                    // example in a browser.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + appPackageName)));
                    }
                    break;

                case 8:
                    showAboutDialog();
                    break;

                case 9:
                    intent = new Intent(ContaActivity.this, WebViewActivity.class);
                    intent.putExtra(AppConstants.keyTitleActivity,
                            getString(R.string.activity_contact));
                    intent.putExtra(AppConstants.keyExtraUrl, AppConstants.urlContactDriver);
                    break;
            }

            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    @Override
    public int getSelectedMenuId() {
        // Returns a real menu view id, while the other account screens here return 0.
        return R.id.btConta;
    }

    @Override
    public void onBackPressed() { }

    /**
     * Builds the message from the installed package's versionName. getPackageInfo can throw a
     * checked exception, which is caught below, and then no dialog appears.
     */
    private void showAboutDialog() {

        try {
            new AlertDialog.Builder(this)
                    .setTitle("Sobre o app")
                    .setMessage("Versão do aplicativo "
                            + getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
