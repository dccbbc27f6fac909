/*
 * Runs one race from start to end. onCreate takes the race id from the intent or from the last
 * stored race, and goes straight to the passenger-cancel path when the intent says so. Otherwise
 * it restarts the location service in real-time mode for this race, binds to it, and loads the
 * race from the local datastore. Contact opens a call or SMS dialog, finish keeps the collected
 * distance and moves to the finish screen, and cancel marks the race as cancelled by the driver.
 * Every exit except finish goes through leaveRace, which clears the in-race flag.
 */
package com.gartara.ui.race;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.services.LocationService;
import com.gartara.ui.FinalizarCorrida;
import com.gartara.ui.RadarActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.gartara.utils.PaymentMethods;
import com.gartara.utils.RideStatus;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;

/**
 * The race in progress: shows the pinned race, tracks the distance driven, and ends with the driver's
 * finish or cancel, or with the passenger's cancel.
 */
public class MapRace extends MasterActivity {

    /**
     * True while this screen lives, so a passenger's cancel is sent to it by broadcast.
     */
    public static boolean raceActive = false;

    /**
     * Taken from the intent extra, or from the stored last race id when the extra is missing.
     */
    private String raceId;
    /**
     * Null until the local load succeeds, so the listeners check it or fall back to a pointer
     * built from raceId.
     */
    private ParseObject race;
    private TextView originView;
    private TextView passengerView;
    private TextView paymentView;
    private BroadcastReceiver cancelReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_map_race);
        // Set before the cancel check below and cleared only in onDestroy, so it is true even on
        // the early-exit path.
        raceActive = true;

        raceId = getIntent().getStringExtra(AppConstants.keyObjectId);
        if (raceId == null) {
            raceId = getMotaxisApplication().getPreferences().getLastRaceId();
        }

        if (getIntent().getBooleanExtra(AppConstants.keyExtraCancel, false)) {
            // Returns before the views and the receiver are set up, so cancelReceiver stays null
            // and onDestroy skips unregistering it.
            passengerCancelled();
            return;
        }

        originView = (TextView) findViewById(R.id.textOrigem);
        passengerView = (TextView) findViewById(R.id.textPassageiro);
        paymentView = (TextView) findViewById(R.id.textPagamento);
        findViewById(R.id.btContato).setOnClickListener(contactClickListener);
        findViewById(R.id.btFinalizar).setOnClickListener(finishClickListener);
        findViewById(R.id.btCancelar).setOnClickListener(cancelClickListener);

        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passengerCancelled();
            }
        };
        // Registered on this activity, so onDestroy must unregister it; any broadcast with this
        // action runs the passenger-cancel path.
        registerReceiver(cancelReceiver, new IntentFilter("cancelamentRace"));

        // Real-time updates with the race id make the service sum the distance of this race. Only a
        // service's first start command picks the interval, so the running service is stopped first.
        Intent tracking = new Intent(this, LocationService.class);
        tracking.putExtra("realTime", true);
        tracking.putExtra(AppConstants.keyCurrentRaceId, raceId);
        stopService(tracking);
        startService(tracking);
        // Runs after the start so the binding finds a running service; getLocationService stays
        // null until the connection arrives.
        getMotaxisApplication().bindActivity(this);

        loadRace();
    }

    private void loadRace() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classCorrida);
        // Reads only the copy stored on this device; a race missing there fails and shows the
        // toast, but the buttons still act through raceId.
        query.fromLocalDatastore();
        query.getInBackground(raceId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    race = object;
                    showRace();
                } else {
                    Toast.makeText(getBaseContext(), "Não foi possível carregar a corrida", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showRace() {
        originView.setText(race.getString(AppConstants.fieldOrigin));
        ParseObject client = race.getParseObject(AppConstants.fieldClient);
        // isDataAvailable is false for a pointer without fetched data, so the name shows only when
        // the client row was stored with its fields.
        if (client != null && client.isDataAvailable()) {
            passengerView.setText(client.getString(AppConstants.fieldClientName));
        }
        ParseObject payment = race.getParseObject(AppConstants.fieldPaymentMethod);
        if (payment != null) {
            // The label is looked up from the payment object's id, not from any field of it.
            paymentView.setText("Pagamento em " + PaymentMethods.getPaymentMethodLabel(payment.getObjectId()));
        }
    }

    private View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ParseObject client = race == null ? null : race.getParseObject(AppConstants.fieldClient);
            if (client == null || !client.isDataAvailable()) {
                return;
            }
            final String phone = client.getString(AppConstants.fieldPhone);
            MessageItemAdapter adapter = new MessageItemAdapter(MapRace.this, R.layout.item_dialog_msg,
                    Arrays.asList("Contato com o passageiro", "Ligar", "Enviar SMS"));
            new AlertDialog.Builder(MapRace.this)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Position 0 is the title row and does nothing; 1 calls and 2 texts
                            // the client's phone.
                            if (which == 1) {
                                AppHelper.callPhone(MapRace.this, phone);
                            } else if (which == 2) {
                                AppHelper.sendSms(MapRace.this, phone);
                            }
                        }
                    })
                    .show();
        }
    };

    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The distance stays stored under the race id for the price.
            LocationService service = getMotaxisApplication().getLocationService();
            if (service != null) {
                // Passes false, where leaveRace passes true; with no bound service this step is
                // skipped and the finish screen opens anyway.
                service.collectDistance(false);
            }
            Intent intent = new Intent(MapRace.this, FinalizarCorrida.class);
            intent.putExtra(AppConstants.keyRaceIdExtra, raceId);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(MapRace.this)
                    .setMessage("Deseja cancelar esta corrida?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without the loaded race, a pointer holding only the id is enough to
                            // write the status.
                            ParseObject cancelled = race != null ? race
                                    : ParseObject.createWithoutData(AppConstants.classCorrida, raceId);
                            cancelled.put(AppConstants.fieldStatus, RideStatus.getStatusDriverCancelled());
                            // The save runs in the background while the screen moves on, so a
                            // failed save is not reported here.
                            cancelled.saveInBackground();
                            // Runs before finish so the in-race flag is cleared even though this
                            // screen goes away.
                            leaveRace();
                            Intent intent = new Intent(MapRace.this, CancelouActivity.class);
                            intent.putExtra(AppConstants.keyRaceIdExtra, raceId);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setNegativeButton("Não", null)
                    .show();
        }
    };

    private void passengerCancelled() {
        leaveRace();
        Toast.makeText(getBaseContext(), "O passageiro cancelou a corrida", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, RadarActivity.class);
        // CLEAR_TOP brings back a radar already in the task and closes the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Out of the race: tracking stops and its distance is dropped.
     */
    private void leaveRace() {
        getMotaxisApplication().getPreferences().setInRace(false);
        LocationService service = getMotaxisApplication().getLocationService();
        if (service != null) {
            service.collectDistance(true);
        }
    }

    /**
     * Left empty, so the back key cannot leave a race; only finish, cancel or a passenger cancel
     * do.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Cleared before super, so later cancels are no longer routed to this screen.
        raceActive = false;
        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
        }
        super.onDestroy();
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }
}
