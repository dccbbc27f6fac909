/*
 * Shows the driver's four optional-equipment flags (cap, debit machine, credit machine, vouchers)
 * from the Parse Taxista row, plus a search distance kept in local preferences, and lets the
 * driver change them. onCreate binds the views, wires the help buttons and the seek bar, and
 * starts with every input disabled. onResume then calls loadSettings once, and its callback stores
 * settingsObject and fills the checkboxes. One button toggles the editing flag: the first press
 * enables the inputs, and the second calls saveSettings and disables them. saveSettings reads
 * editing and settingsObject, so it must run before the flag is cleared.
 */
package com.gartara.ui.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartara.R;
import com.gartara.MasterActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

/**
 * # Tela de Opcionais
 * # Contém os dados complementares do taxista e a distância de busca
 */
public class ConfiguracoesActivity extends MasterActivity {

    private ProgressBar progressBar;

    private Button updateInfoButton;

    /**
     * Null until loadSettings succeeds. onResume reloads while it is null, and saveSettings does
     * nothing while it is null.
     */
    private ParseObject settingsObject;

    /**
     * Each of the four checkboxes maps to one boolean field of the Taxista object, read in
     * populateFields and written in saveSettings.
     */
    private CheckBox capCheckBox, vouchersCheckBox, maquinaCreditoCheckBox, maquinaDebitoCheckBox;
    private ImageButton helpCapButton, helpMaquinaDebitoButton,
                        helpMaquinaCreditoButton, helpVouchersButton;

    private SeekBar distanceSeekBar;
    private TextView distanceText;

    /**
     * True between the Edit and Save presses. setFieldsEnabled copies it onto every input, and
     * saveSettings only writes while it is true.
     */
    private boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.opcionais_activity);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        updateInfoButton = (Button) findViewById(R.id.btUpdateInfo);

            /* Opcionais checkbox and help icons */
        capCheckBox = (CheckBox) findViewById(R.id.checkBoxCap);
        helpCapButton = (ImageButton) findViewById(R.id.helpCap);
        maquinaDebitoCheckBox = (CheckBox) findViewById(R.id.checkMaquinaDebito);
        helpMaquinaDebitoButton = (ImageButton) findViewById(R.id.helpMaquinaDebito);
        maquinaCreditoCheckBox = (CheckBox) findViewById(R.id.checkMaquinaCredito);
        helpMaquinaCreditoButton = (ImageButton) findViewById(R.id.helpMaquinaCredito);
        vouchersCheckBox = (CheckBox) findViewById(R.id.checkBoxVouchers);
        helpVouchersButton = (ImageButton) findViewById(R.id.helpVouchers);

        distanceSeekBar = (SeekBar) findViewById(R.id.seekBar);
        distanceText = (TextView) findViewById(R.id.textDistance);

        // Init click listeners - used for help dialogs
        helpCapButton.setOnClickListener(helpClickListener);
        helpMaquinaDebitoButton.setOnClickListener(helpClickListener);
        helpMaquinaCreditoButton.setOnClickListener(helpClickListener);
        helpVouchersButton.setOnClickListener(helpClickListener);

        setupActionBar();

        // Distance is kept in the local preferences, not in the Parse object
        int initialDistance = motaxisApp.getPreferences().getSearchDistance();
        // formatDistance turns a stored 15 into the label "15km".
        distanceText.setText(formatDistance(initialDistance));
        distanceSeekBar.setProgress(initialDistance);

        // The listener is attached after setProgress above, so showing the stored value does not
        // write it back to preferences.
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                distanceText.setText(formatDistance(progress));
                // The distance is stored on every move of the thumb, not by the save button, and
                // saveSettings never touches it.
                motaxisApp.getPreferences().setSearchDistance(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

            /* Edit / save button */
        updateInfoButton.setOnClickListener(updateClickListener);

        // Inputs are disabled while not editing, which is how every creation starts, a recreated
        // one too. setFieldsEnabled turns them on again when editing starts.
        if (!editing) {
            // Disable all views until data are loaded
            distanceSeekBar.setEnabled(false);
            capCheckBox.setEnabled(false);
            maquinaCreditoCheckBox.setEnabled(false);
            maquinaDebitoCheckBox.setEnabled(false);
            vouchersCheckBox.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once an object is held, coming back to this screen keeps the loaded and possibly edited
        // checkboxes instead of fetching again.
        if (settingsObject == null)
            loadSettings();
    }

    /**
     * Toggles between edit and view mode, and the button label shows the action the next press
     * will take.
     */
    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (editing) {
                // Called while editing is still true, because saveSettings returns at once when it
                // is false.
                saveSettings();
                updateInfoButton.setText(getString(R.string.bt_editar));
                editing = false;
                // Runs after the flag changes, since setFieldsEnabled reads editing to decide
                // whether the inputs are on or off.
                setFieldsEnabled();
            } else {
                updateInfoButton.setText(getString(R.string.bt_salvar));
                editing = true;
                setFieldsEnabled();
            }
        }
    };

    /**
     * Writes the four checkbox states onto the loaded Taxista object and saves it in the
     * background. With no loaded object it returns without a dialog or message, while the click
     * handler still switches back to view mode.
     */
    private void saveSettings() {

        if (!editing || settingsObject == null)
            return;

        // An indeterminate dialog, which the save callback dismisses on both success and failure.
        final ProgressDialog progress =
                ProgressDialog.show(ConfiguracoesActivity.this, "Aguarde",
                        "Salvando informações", true);

        // Put other values
        settingsObject.put(AppConstants.fieldDriverDisposableCap, capCheckBox.isChecked());
        settingsObject.put(AppConstants.fieldDebitMachine, maquinaDebitoCheckBox.isChecked());
        settingsObject.put(AppConstants.fieldCreditMachine, maquinaCreditoCheckBox.isChecked());
        settingsObject.put(AppConstants.fieldVouchers, vouchersCheckBox.isChecked());

        // The callback reports the outcome with a short toast.
        settingsObject.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                progress.dismiss();
                if (e != null) {
                    Toast.makeText(ConfiguracoesActivity.this,
                            "Ops, ocorreu algum problema" +
                                    " ao tentar salvar as informações", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(ConfiguracoesActivity.this,
                            "Informações atualizadas com sucesso!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Used for both directions of the toggle: true enables the four checkboxes and the seek bar,
     * and false disables them.
     */
    private void setFieldsEnabled() {
        capCheckBox.setEnabled(editing);
        maquinaDebitoCheckBox.setEnabled(editing);
        maquinaCreditoCheckBox.setEnabled(editing);
        vouchersCheckBox.setEnabled(editing);
        distanceSeekBar.setEnabled(editing);
    }

    /**
     * One listener serves all four help buttons. The clicked view's id picks the help text, and
     * any other id keeps the generic "Informação" message.
     */
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = "Informação";
            switch (v.getId()) {
                case R.id.helpCap:
                    message = getString(R.string.help_touca);
                    break;

                case R.id.helpMaquinaDebito:
                    message = getString(R.string.help_maquina_debito);
                    break;

                case R.id.helpMaquinaCredito:
                    message = getString(R.string.help_maquina_credito);
                    break;

                case R.id.helpVouchers:
                    message = getString(R.string.help_vouchers);
                    break;
            }

            // Present message
            AppHelper.showCancelableDialog(ConfiguracoesActivity.this,
                    "Ajuda",
                    message,
                    "Entendi");
        }
    };

    /**
     * Fetches the driver's Taxista row by the id kept in preferences, then fills the checkboxes.
     * The progress bar stays only while loading and after a connection failure.
     */
    public void loadSettings() {
        progressBar.setVisibility(View.VISIBLE);
        // Use custom preferences manager to get the taxistaId
        String taxistaId = getMotaxisApplication()
                .getPreferences().getTaxistaId();

        // Fetches a single Taxista row by object id, using the id saved in preferences.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classTaxista);
        query.include(AppConstants.fieldDriverDisposableCap);
        query.include(AppConstants.fieldDebitMachine);
        query.include(AppConstants.classCreditStatus);
        query.include(AppConstants.fieldVouchers);
        query.getInBackground(taxistaId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && parseObject != null) {
                    // Holding the object here is what stops further loads from onResume.
                    settingsObject = parseObject;
                    populateFields();
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Connection failures show a dialog, any other error a message. settingsObject
                    // stays null, so the next onResume retries.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        AppHelper.showDialog(ConfiguracoesActivity.this,
                                getString(R.string.title_problem_with_internet),
                                getString(R.string.problem_with_internet), "Ok");
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ConfiguracoesActivity.this,
                                "Ops, ocorreu algum problema ao carregar as informações", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void populateFields() {
        // getBoolean yields false for a field with no value, so an unset option shows unchecked.
        capCheckBox.setChecked(settingsObject.getBoolean(AppConstants.fieldDriverDisposableCap));
        maquinaDebitoCheckBox.setChecked(settingsObject.getBoolean(AppConstants.fieldDebitMachine));
        maquinaCreditoCheckBox.setChecked(settingsObject.getBoolean(AppConstants.fieldCreditMachine));
        vouchersCheckBox.setChecked(settingsObject.getBoolean(AppConstants.fieldVouchers));
    }

    @Override
    public int getSelectedMenuId() {
        // Returns 0 instead of a menu view id, unlike ContaActivity, which returns R.id.btConta.
        return 0;
    }

    /**
     * Appends "km" with no space, so a progress of 0 shows "0km".
     */
    private String formatDistance(int progress) {
        return String.valueOf(progress) + "km";
    }
}
