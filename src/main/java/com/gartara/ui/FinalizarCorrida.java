/*
 * Closes a finished race. It shows either an automatic fare from a cloud function or a manual fare
 * field, then saves an optional rating, the final fare and the finished status. After that it
 * returns to the radar. Control runs onCreate → requestAutomaticPrice → showAutomaticPrice or
 * showManualPrice, then the button → confirmPrice or saveEvaluation → fillEvaluation when rated →
 * saveFinalPrice → finishRace. Each step starts only after the previous background save succeeds.
 * automaticPriceShown decides both which view is visible and which fare is saved. raceObject is
 * loaded from the local datastore in the background and may still be null when saving, so the
 * saves fall back to a pointer built from raceId.
 */
package com.gartara.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.data.NamedAmount;
import com.gartara.data.SnappyStorage;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.gartara.utils.RideStatus;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.NumberFormat;
import java.util.HashMap;

public class FinalizarCorrida extends MasterActivity {


    /**
     * Race id from the launching intent. It keys the local race lookup, the stored distance and
     * the pointer fallbacks.
     */
    private String raceId;
    private ProgressDialog loadingDialog;
    /**
     * Meaningful only while automaticPriceShown is true. showAutomaticPrice sets the flag and
     * showManualPrice clears it.
     */
    private double automaticPrice;
    private boolean automaticPriceShown = false;

    private NotificationManager notificationManager;

    private Tracker tracker;
    /**
     * These views are looked up on first use by the show and hide methods and then cached.
     */
    private View viewAutomaticPrice;
    private View viewManualPrice;
    private View viewFinalizing;
    private ScrollView viewScroll;

    private EditText editValor;
    private Button btInserirValor;
    private RatingBar ratingCorrida;
    private EditText editComment;
    /**
     * Set by the local datastore lookup, so it stays null until that finishes. saveFinalPrice
     * replaces a null with a pointer.
     */
    private ParseObject raceObject;
    /**
     * Shown by saveEvaluation. It is dismissed on a failed save, in finishRace, or when the
     * activity pauses.
     */
    private ProgressDialog savingDialog;
    /**
     * Holds a NamedAmount per race id, whose amount is sent as the race distance.
     */
    private SnappyStorage localDataStore;


    /**
     * With the automatic fare showing, the button saves at once. Otherwise it needs non-blank
     * text, which then goes through the range check in confirmPrice.
     */
    private View.OnClickListener insertValueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (automaticPriceShown) {
                saveEvaluation();
            } else {
                if (editValor.getText().toString().trim().length() > 0) {
                    confirmPrice(parseCurrency(editValor.getText().toString()));
                } else {
                    Toast.makeText(getBaseContext(), "Para finalizar insira o valor total da corrida", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setLayout(R.layout.activity_finalizar);

        localDataStore = SnappyStorage.getInstance(getBaseContext());
        tracker = getMotaxisApplication().getTracker();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted.
        notificationManager.cancelAll();

        Intent i = getIntent();
        if (i != null && i.hasExtra(AppConstants.keyRaceIdExtra)) {
            raceId = i.getStringExtra(AppConstants.keyRaceIdExtra);

            ParseQuery<ParseObject> corridaQuery = ParseQuery.getQuery("Corrida");
            // Only objects pinned on the device are searched. On error raceObject stays null and
            // the pointer fallback is used later.
            corridaQuery.fromLocalDatastore();
            corridaQuery.getInBackground(raceId, new GetCallback<ParseObject>() {

                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        raceObject = object;
                    }
                }
            });
        }

        editValor = (EditText) findViewById(R.id.editValor);
        btInserirValor = (Button) findViewById(R.id.btInserirValor);
        ratingCorrida = (RatingBar) findViewById(R.id.ratingCorrida);
        editComment = (EditText) findViewById(R.id.editComment);
        editValor.requestFocus();


        setupPriceInput();

        btInserirValor.setOnClickListener(insertValueListener);

        // Starts the fare lookup. Until one of the show methods runs, the finalizing view stays in
        // place.
        requestAutomaticPrice();
    }

    private void requestAutomaticPrice() {
        // No stored distance for this race means no automatic fare, so the manual field is shown.
        NamedAmount data = localDataStore.getById(NamedAmount.class, raceId);
        if (data != null) {
            double distance = data.amount;
            String cityId = getMotaxisApplication().getPreferences().getCityId();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("raceID", raceId);
            params.put("cityID", cityId);
            params.put("distance", distance);
            // The cloud function gets the race id, the city id and the distance. A reply
            // containing "ERROR", or any exception, falls back to manual entry.
            ParseCloud.callFunctionInBackground("calculatePrice", params, new FunctionCallback<String>() {
                @Override
                public void done(String value, ParseException e) {
                    handleResult(value, e);
                }

                public void handleResult(String value, ParseException e) {
                    if (e == null) {
                        if (!value.contains("ERROR")) {
                            showAutomaticPrice(value);
                        } else {
                            showManualPrice();
                        }
                    } else {
                        showManualPrice();
                    }
                }
            });
        } else {
            showManualPrice();
        }
    }

    /**
     * Swaps the manual view for the automatic one. "Other value" shows an info dialog and switches
     * back to manual entry.
     */
    private void showAutomaticPrice(String value) {
        hideFinalizingView();

        if (viewManualPrice != null) {
            if (viewManualPrice.getVisibility() == View.VISIBLE) {
                viewManualPrice.setVisibility(View.GONE);
            }
        }
        if (viewAutomaticPrice == null) {
            viewAutomaticPrice = findViewById(R.id.viewAutomaticPrice);
        }
        viewAutomaticPrice.setVisibility(View.VISIBLE);
        findViewById(R.id.btOtherValue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.showDialog(FinalizarCorrida.this, "Alerta", getString(R.string.info_other_value), "Ok");
                showManualPrice();
            }
        });

        ((TextView) findViewById(R.id.totalRace)).setText("R$ " + value);
        // The reply must parse as a plain decimal. For example, "12.5" is shown as "R$ 12.5" and
        // stored as 12.5.
        automaticPrice = Double.valueOf(value);
        automaticPriceShown = true;
    }

    /**
     * Hides the automatic view and clears the flag, so the fare is later read from editValor.
     */
    private void showManualPrice() {
        hideFinalizingView();

        if (viewAutomaticPrice != null) {
            if (viewAutomaticPrice.getVisibility() == View.VISIBLE) {
                viewAutomaticPrice.setVisibility(View.GONE);
            }
        }
        if (viewManualPrice == null) {
            viewManualPrice = findViewById(R.id.viewManualPrice);
        }
        viewManualPrice.setVisibility(View.VISIBLE);
        automaticPriceShown = false;
    }

    private void hideFinalizingView() {
        if (viewFinalizing == null) {
            viewFinalizing = findViewById(R.id.viewFinalizing);
        }
        // INVISIBLE keeps the view's space in the layout.
        viewFinalizing.setVisibility(View.INVISIBLE);
        if (viewScroll == null) {
            viewScroll = (ScrollView) findViewById(R.id.viewScroll);
            // The scroll view is shown only on the first call, when it is looked up; later calls
            // leave its visibility alone.
            viewScroll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("Image~" + "FinalizarCorrida");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog if the screen is paused mid-save; the background save still runs its
        // callback.
        if (savingDialog != null && savingDialog.isShowing()) {
            savingDialog.dismiss();
        }
    }

    /**
     * A fare below 1 or above 50 needs confirmation. For example, 0.50 or 75.00 asks
     * "Sim"/"Corrigir", while 12.34 saves directly. "Corrigir" only closes the dialog so the value
     * can be edited. The dialog cannot be dismissed otherwise.
     */
    public void confirmPrice(Double price) {
        if (price < 1 || price > 50) {
            AlertDialog.Builder confirmarValor = new AlertDialog.Builder(this);
            confirmarValor.setTitle("Confirme o valor");
            confirmarValor.setMessage("Esta corrida custou R$ " + price).setCancelable(false).setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveEvaluation();
                }
            }).setNegativeButton("Corrigir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog alertDialog = confirmarValor.create();
            alertDialog.show();
        } else {
            saveEvaluation();
        }


    }

    private void saveEvaluation() {
        // Indeterminate, non-cancelable dialog. It blocks input until a later step dismisses it.
        savingDialog = ProgressDialog.show(FinalizarCorrida.this, "Aguarde", "Salvando informações..", true, false);
        // The rating step runs only if a comment or a star rating was given. Otherwise the fare is
        // saved directly.
        if (!editComment.getText().toString().matches("") || ratingCorrida.getRating() > 0) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classRaceRating);
            query.whereEqualTo(AppConstants.classRace, raceObject);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // An existing rating row for this race is updated. Any error, including Parse
                    // reporting no match, creates a new row instead.
                    if (e == null) {
                        if (parseObject != null) {
                            fillEvaluation(parseObject);
                        }
                    } else {
                        ParseObject ratingObject = ParseObject.create(AppConstants.classRaceRating);
                        fillEvaluation(ratingObject);
                    }
                }
            });
        } else {
            saveFinalPrice();
        }
    }

    /**
     * Writes only the fields the driver filled in, plus the race pointer, which comes from the
     * loaded object or is built from raceId.
     */
    private void fillEvaluation(ParseObject ratingObject) {
        if (!editComment.getText().toString().matches("")) {
            ratingObject.put(AppConstants.fieldDriverComments, editComment.getText().toString());
        }
        if (ratingCorrida.getRating() > 0) {
            ratingObject.put(AppConstants.fieldDriverRatingPassenger, ratingCorrida.getRating());
        }
        if (raceObject == null) {
            ratingObject.put(AppConstants.classRace, ParseObject.createWithoutData(AppConstants.classCorrida, raceId));
        } else {
            ratingObject.put(AppConstants.classRace, raceObject);
        }
        ratingObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The fare and status are written only after the rating has saved. A failure closes
                // the dialog so the driver can try again.
                if (e == null) {
                    saveFinalPrice();
                } else {
                    savingDialog.dismiss();
                    Toast.makeText(getBaseContext(), R.string.problem_with_internet, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The fare is the automatic price or the manual text read as cents. In both cases the status
     * is set to finished in the same save.
     */
    private void saveFinalPrice() {
        // If the local load has not finished, a pointer built from raceId is saved instead.
        if (raceObject == null) {
            raceObject = ParseObject.createWithoutData(AppConstants.classCorrida, raceId);
        }
        if (automaticPriceShown) {
            raceObject.put(AppConstants.fieldTotal, automaticPrice);
        } else {
            raceObject.put(AppConstants.fieldTotal, parseCurrency(editValor.getText().toString()));
        }
        raceObject.put(AppConstants.fieldStatus, RideStatus.getStatusFinished());
        raceObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    finishRace();
                } else {
                    savingDialog.dismiss();
                    Toast.makeText(getBaseContext(), R.string.problem_with_internet, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void finishRace() {
        // The stored distance is deleted so it is not reused for this race id.
        NamedAmount data = localDataStore.getById(NamedAmount.class, raceId);
        if (data != null) {
            localDataStore.delete(data);
        }
        if (savingDialog != null && savingDialog.isShowing()) {
            savingDialog.dismiss();
        }
        // Removes the race from the local datastore. It was pinned in onSaveInstanceState.
        raceObject.unpinInBackground();
        // Marks the driver as free and not in a race before the radar opens.
        getMotaxisApplication().getPreferences().setAvailable(true);
        getMotaxisApplication().getPreferences().setInRace(false);
        // The radar fetches this race as the last one.
        getMotaxisApplication().getPreferences().setHasNewLastRace(true);
        Intent i = new Intent(FinalizarCorrida.this, RadarActivity.class);
        // NEW_TASK with CLEAR_TASK makes the radar the only activity, so back cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Reads the digits as cents, as the field's watcher does, whatever the currency's symbol and
     * separators. For example, "R$ 12,34" becomes 12.34.
     */
    private Double parseCurrency(String text) {
        // Throws NumberFormatException when the text has no digits, because parseDouble gets an
        // empty string.
        String currencyValue = text.replaceAll("[^0-9]", "");
        return Double.parseDouble(currencyValue) / 100;
    }

    /**
     * Makes the fare field numeric. After every change it rewrites the whole text as a currency
     * amount whose digits are read as cents, with the caret at the end.
     */
    public void setupPriceInput() {
        editValor.setInputType(InputType.TYPE_CLASS_NUMBER);
        editValor.addTextChangedListener(new TextWatcher() {

            // True while this watcher's own setText is running, so the re-entrant callback is
            // skipped.
            private boolean formatting;
            private NumberFormat currencyFormat;

            {
                formatting = false;
                // Uses the device's default locale, so the symbol and separators follow it rather
                // than being fixed.
                currencyFormat = NumberFormat.getCurrencyInstance();
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // setText below triggers this callback again; skip that pass
                if (formatting) {
                    formatting = false;
                    return;
                }

                formatting = true;
                String val = sequence.toString();
                // The first branch handles text with no currency sign or no separator, such as raw
                // typed digits. Both branches read every digit as cents. For example, typing "5"
                // after "R$ 0,12" in a Brazilian locale gives "0125", which is 1.25 and is shown
                // as "R$ 1,25".
                if (((val.indexOf("R$") <= -1) && (val.indexOf("$") <= -1))
                        || ((val.indexOf(".") <= -1) && (val.indexOf(",") <= -1))) {
                    try {
                        String numberOnly = val.replaceAll("[^0-9]", "");
                        String string = currencyFormat.format(Double.parseDouble(numberOnly) / 100);
                        editValor.setText(string);
                        editValor.setSelection(editValor.getText().length());
                    } catch (NumberFormatException e) {
                        formatting = false;
                    }
                } else {
                    // Strips everything but the digits so they become cents again. For example,
                    // "R$ 12,345" becomes "12345", which is 123.45.
                    String numberOnly = val.replaceAll("[^0-9]", "");
                    try {

                        String string = currencyFormat.format(Double.parseDouble(numberOnly) / 100);
                        editValor.setText(string);
                        editValor.setSelection(editValor.getText().length());
                    } catch (NumberFormatException e) {
                        formatting = false;
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }

    /**
     * Saves which fare view was showing and the automatic price. It also pins the race on the
     * device and saves its id, so the restored screen can reload it locally.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("Savedinstance", Boolean.toString(automaticPriceShown));
        outState.putBoolean(AppConstants.keyAutomaticPrice, automaticPriceShown);
        if (automaticPriceShown) {
            outState.putDouble(AppConstants.keyTotalPrice, automaticPrice);
        }
        if (raceObject != null) {
            raceObject.pinInBackground();
            outState.putString(AppConstants.stateRaceId, raceObject.getObjectId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the view that was showing, with the automatic price rebuilt from its saved
        // double.
        automaticPriceShown = savedInstanceState.getBoolean(AppConstants.keyAutomaticPrice);
        if (automaticPriceShown) {
            automaticPrice = savedInstanceState.getDouble(AppConstants.keyTotalPrice);
            showAutomaticPrice(String.valueOf(automaticPrice));
        } else {
            showManualPrice();
        }
        // Reloads the race by the id saved in onSaveInstanceState.
        loadRace(savedInstanceState.getString(AppConstants.stateRaceId));

    }

    /**
     * Loads the race from the local datastore behind a non-cancelable dialog. On an error other
     * than a missing race it calls itself again until the lookup succeeds.
     */
    private void loadRace(String raceId) {
        final ProgressDialog dialog = ProgressDialog.show(FinalizarCorrida.this, getString(R.string.loading), getString(R.string.loading_info), true, false);
        ParseQuery<ParseObject> corridaQuery = ParseQuery.getQuery("Corrida");
        corridaQuery.fromLocalDatastore();
        corridaQuery.getInBackground(raceId, new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    if (object != null) {
                        raceObject = object;
                        // The dialog is dismissed only while the activity is not finishing and the
                        // dialog is still showing.
                        if (!FinalizarCorrida.this.isFinishing()) {
                            if (dialog.isShowing()) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                } else {
                    if (!FinalizarCorrida.this.isFinishing()) {
                        if (dialog.isShowing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                    // A race that is not in the local datastore is not looked up again.
                    if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                        loadRace(raceId);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

}
