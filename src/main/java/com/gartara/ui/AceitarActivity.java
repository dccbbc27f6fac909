/*
 * Presents an incoming ride to the driver and lets them accept or refuse it before a
 * remote-configured timeout, claiming the ride on the Parse backend when accepted. onCreate marks
 * the driver locally unavailable and loads the race either from the local datastore or through the
 * "getRace" cloud function; showRace and setupRaceView then fill the screen, start a looping sound
 * and vibration, and start the countdown. Accepting runs AcceptRaceTask off the main thread and
 * opens MapRace on success; refusing, the countdown ending, or a lost claim go through declineRace
 * and leaveToRadar back to RadarActivity. The accepted flag and the race object are shared by all
 * these paths and carried across instance-state restoration.
 */
package com.gartara.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.ui.race.MapRace;
import com.gartara.utils.AppConstants;
import com.gartara.utils.PaymentMethods;
import com.gartara.utils.RideStatus;
import com.gartara.utils.SessionPreferences;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.HashMap;

public class AceitarActivity extends MasterActivity {

    private static String TAG = "AceitarActivity";
    /**
     * Set true only by AcceptRaceTask after a successful claim; once true, leaveToRadar does
     * nothing, and a restored screen opens the map instead of redisplaying the offer.
     */
    private boolean accepted = false;
    /**
     * Object id of the race, taken from the launching intent on a fresh start or from saved state
     * on restore.
     */
    private String raceId = "";

    private TextView addressView;
    private TextView distanceView;
    private TextView paymentView;
    private TextView optionalView;
    private TextView counterView;
    private Button acceptButton;
    private Button refuseButton;

    /**
     * Null until the race is loaded; setupRaceView, fillRaceData, AcceptRaceTask and openMapRace
     * read it without a null check, so they must run only after showRace or a restore has set it.
     */
    private ParseObject race;
    private CountDownTimer countDownTimer;
    private Vibrator vibrator;
    private MediaPlayer alertPlayer;
    private NotificationManager notificationManager;
    /**
     * Built once by showRunningNotification and re-posted as is on later pauses.
     */
    private Notification notification;

    /**
     * Shown while the race loads and dismissed by showRace, showLoadError, setupRaceView or
     * onDestroy; sendingDialog covers the accept request the same way.
     */
    private ProgressDialog loadingDialog;
    private ProgressDialog sendingDialog;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setLayout(R.layout.aceita_activity);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted before the offer is shown.
        notificationManager.cancelAll();

        // Takes the driver out of local availability; leaveToRadar restores it when the ride is
        // not taken.
        getMotaxisApplication().updateLocalAvailability(false);

        getMotaxisApplication().startLocationTracking();

        tracker = getMotaxisApplication().getTracker();

        addressView = (TextView) findViewById(R.id.textEndereco);
        distanceView = (TextView) findViewById(R.id.distanciaKm);
        optionalView = (TextView) findViewById(R.id.opcionaisRace);
        acceptButton = (Button) findViewById(R.id.btAceitarCorrida);
        paymentView = (TextView) findViewById(R.id.methodPayment);
        refuseButton = (Button) findViewById(R.id.btRecusar);
        counterView = (TextView) findViewById(R.id.contadorTitulo);

        acceptButton.setOnClickListener(acceptClickListener);
        refuseButton.setOnClickListener(refuseClickListener);

        // A fresh start loads the race here; after recreation it comes back through
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {

            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(this, "Carregando", getResources().getString(R.string.load_info_corrida), true);
            }

            raceId = getIntent().getStringExtra(AppConstants.keyCurrentRaceId);

            // the race is read from the local datastore or requested from the cloud
            if (getMotaxisApplication().getPreferences().isLoadRaceBackground()) {
                // This path expects the race to already be pinned locally under raceId; a miss or
                // error ends in showLoadError.
                ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classCorrida);
                query.fromLocalDatastore();
                query.getInBackground(raceId, new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        if (e == null && parseObject != null) {
                            showRace(parseObject);
                        } else {
                            showLoadError();
                        }
                    }
                });
            } else {
                // The id is sent to "getRace" under the key "raceID" and a ParseObject is expected
                // back.
                final HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("raceID", raceId);
                ParseCloud.callFunctionInBackground("getRace", params, new FunctionCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject o, ParseException e) {
                        onResult(o, e);
                    }

                    public void onResult(ParseObject parseObject, ParseException e) {
                        if (e == null && parseObject != null) {
                            showRace(parseObject);
                        } else {
                            showLoadError();
                        }
                    }
                });
            }
        }
    }

    private void showRace(ParseObject raceObject) {
        // Stored before setupRaceView, which reads the race field.
        race = raceObject;
        dismissLoadingDialog();
        setupRaceView();
    }

    private void showLoadError() {
        dismissLoadingDialog();
        Toast.makeText(getBaseContext(), "Desculpe não conseguimos carregar a corrida, verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
        // accepted is still false here, so leaveToRadar always unpins, restores availability and
        // returns to the radar.
        leaveToRadar();
    }

    @Override
    protected void onResume() {
        // The id matches the one used in onPause, so the ongoing notification disappears while the
        // screen is in front.
        notificationManager.cancel(R.drawable.ic_notification);
        super.onResume();
        //start tracker google analytics
        tracker.setScreenName("Image~AceitarCorridaActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The notification is built on the first pause only and the same object is reposted
        // afterwards.
        if (notification == null) {
            showRunningNotification();
        } else {
            notificationManager.notify(R.drawable.ic_notification, notification);
        }
    }

    public void showRunningNotification() {
        Intent notifyIntent = new Intent(this,
                AceitarActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings the existing instance of this screen forward rather
        // than stacking a new one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent appIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), notifyIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this);
        mBuilder.setTicker(getResources().getString(
                R.string.titulo_app_executando));
        mBuilder.setContentTitle(getString(R.string.titulo_app_executando));
        mBuilder.setContentText(getString(R.string.msg_in_race));
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentIntent(appIntent);
        mBuilder.setAutoCancel(true);
        notification = mBuilder.build();
        notificationManager.notify(R.drawable.ic_notification, notification);
    }

    public void startAlarm() {

        vibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, vibrate 3000 ms, pause 1000 ms; repeat index 0 loops the whole pattern until
        // stopAlarm cancels it.
        long[] pattern = {0, 3000, 1000};
        vibrator.vibrate(pattern, 0);

        // Any failure creating or starting the sound is only logged, so the vibration still runs
        // alone.
        try {
            alertPlayer = MediaPlayer.create(this, R.raw.alerta_nova_corrida);
            alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            alertPlayer.start();
            alertPlayer.setLooping(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopAlarm() {
        if (vibrator != null) {
            vibrator.cancel();
        }

        // The player is stopped and released only if it is playing, and nulled so a second call
        // does nothing.
        if (alertPlayer != null && alertPlayer.isPlaying()) {
            alertPlayer.stop();
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    /**
     * Shared by the refuse button, the countdown's onFinish and the OK button of the alert when
     * the claim failed.
     */
    private void declineRace() {
        cancelTimer();
        stopAlarm();
        leaveToRadar();
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            // The field is not cleared after cancel, so repeated calls are harmless.
            countDownTimer.cancel();
        }
    }

    private void leaveToRadar() {

        // Once the ride is accepted this method does nothing, so a late countdown or alert cannot
        // release an accepted race.
        if (!accepted) {

            if (race != null) {
                // Removes the race from the local datastore, where onSaveInstanceState may have
                // pinned it.
                race.unpinInBackground();
            }

            getMotaxisApplication().getPreferences().setInRace(false);
            getMotaxisApplication().updateLocalAvailability(true);

            Intent radarActivity = new Intent(this, RadarActivity.class);
            radarActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(radarActivity);
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        notificationManager.cancel(R.drawable.ic_notification);
        // Stops the countdown, the looping sound and vibration so they do not outlive the screen.
        cancelTimer();
        stopAlarm();
        dismissLoadingDialog();
        dismissSendingDialog();
        super.onDestroy();
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        // Not cancelable, so the only way out is OK, which declines when not accepted and opens
        // the map otherwise.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (!accepted)
                    declineRace();
                else
                    openMapRace();

            }
        });
        alertDialog.show();
    }

    private void dismissLoadingDialog() {
        // Guarded so the several paths that dismiss it can all call this safely more than once.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissSendingDialog() {
        if (sendingDialog != null && sendingDialog.isShowing()) {
            sendingDialog.dismiss();
        }
    }


    /**
     * Claims the race with a counter: each accepting driver increments "concurrence" and saves,
     * and only the driver who reads back 1 goes on to check the status and take the ride. Returns
     * the accepted field, which it also sets.
     */
    private class AcceptRaceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            ParseObject taxistPointer = getMotaxisApplication().getTaxistaRef();
            SessionPreferences sessionPreferences = getMotaxisApplication().getPreferences();

            try {

                // The increment is applied on the server when saved, so with two drivers saving at
                // once one reads 1 and the other 2.
                race.increment("concurrence");
                race.save();

                // only the first driver to increment the counter may take the race
                if (race.getInt("concurrence") == 1) {

                    // Fetches the race again so the status checked is the server's current one,
                    // not the copy loaded when the screen opened.
                    ParseObject status = race.fetch().getParseObject(AppConstants.fieldStatus);

                    // The race is taken only while its status is still the requested one; any
                    // other status counts as lost.
                    if (status.getObjectId().equalsIgnoreCase(RideStatus.statusIdRequested)) {
                        race.put(AppConstants.fieldTaxista, taxistPointer);
                        race.put(AppConstants.fieldStatus, RideStatus.getStatusNotFinished());

                        ParseUser clientUser = race.getParseObject(AppConstants.fieldClient).getParseUser("user");

                        // Restricts the race to read and write by this driver and the client's
                        // user, with public read turned off.
                        ParseACL acl = new ParseACL();
                        acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                        acl.setWriteAccess(clientUser, true);
                        acl.setReadAccess(ParseUser.getCurrentUser(), true);
                        acl.setReadAccess(clientUser, true);
                        acl.setPublicReadAccess(false);
                        race.setACL(acl);

                        race.save();
                        race.pin();
                        accepted = true;
                        getMotaxisApplication().getPreferences().setInRace(true);
                        getMotaxisApplication().setAvailable(false);

                        // The debit runs in the background only when local credits are above zero;
                        // the accept result does not wait for it.
                        if (sessionPreferences.getCredits() > 0) {
                            debitCredit(race.getObjectId(), taxistPointer.getObjectId());
                        }
                    } else {
                        accepted = false;
                    }

                } else {
                    accepted = false;
                }
            }

            catch (ParseException e) {
                if (e != null) {
                    // Any Parse failure during the claim counts as not accepted.
                    accepted = false;
                }
                e.printStackTrace();
            }

            return accepted;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the driver cannot dismiss it while the claim is
            // in flight.
            sendingDialog = ProgressDialog.show(AceitarActivity.this, "Aguarde", "Enviando sua solicitação", true, false);
        }

        @Override
        protected void onPostExecute(Boolean accept) {
            super.onPostExecute(accept);

            // Skips the dismiss once the activity is finishing.
            if (!isFinishing()) {
                dismissSendingDialog();
            }

            if (accept) {
                openMapRace();
            } else {
                // On a lost claim the race details are hidden and the alert's OK then declines
                // through declineRace.
                hideRaceFields();
                showAlert(getApplicationContext().getResources().getString(R.string.title_dialog_corrida_ja_aceita),
                        getApplicationContext().getResources().getString(R.string.corrida_ja_aceita));
            }
        }
    }

    /**
     * Passes only the race id to MapRace and finishes this screen; also used after a restore when
     * the ride was already accepted.
     */
    public void openMapRace() {

        Intent mapRaceActivity = new Intent(AceitarActivity.this, MapRace.class);
        mapRaceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mapRaceActivity.putExtra(AppConstants.keyObjectId, race.getObjectId());
        startActivity(mapRaceActivity);

        finish();
    }

    private void fillRaceData() {

        addressView.setText(race.getString("origem"));

        // The optional line is shown only when the disposable-cap flag is true.
        if (race.getBoolean(AppConstants.fieldDisposableCap)) {
            optionalView.setText("Touca Descartável");
            optionalView.setVisibility(View.VISIBLE);
        }

        // The label comes from PaymentMethods by the payment pointer's id; any label other than
        // "Dinheiro" also gets a credit-card icon, and a race with no payment pointer leaves the
        // view unchanged.
        if (race.getParseObject(AppConstants.fieldPaymentMethod) != null) {
            String paymentMethod = PaymentMethods.getPaymentMethodLabel(race.getParseObject(AppConstants.fieldPaymentMethod).getObjectId());
            paymentView.setText("Pagamento em " + paymentMethod);

            if (!paymentMethod.equals("Dinheiro")) {
                Resources res = getResources();
                Drawable d = res.getDrawable(R.drawable.ic_credit_card_black_24dp);
                paymentView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            }
        }
    }

    private View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabling the button first stops repeated taps from starting a second
            // AcceptRaceTask; the timer is cancelled so the timeout cannot decline while the claim
            // runs.
            view.setEnabled(false);
            stopAlarm();
            cancelTimer();
            new AcceptRaceTask().execute();
        }
    };

    private View.OnClickListener refuseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            declineRace();
        }
    };

    /**
     * Starts the alarm and countdown, fills the fields and shows the straight-line distance from
     * the race origin to the driver's stored location. dismissLoadingDialog is repeated here
     * because the restore path calls this method without showRace.
     */
    public void setupRaceView() {

        startAlarm();
        fillRaceData();
        dismissLoadingDialog();
        startCountdown();

        final ParseGeoPoint raceGeoPoint = race.getParseGeoPoint("origemGeoPoint");
        final LatLng taxistLatLng = getMotaxisApplication().getPreferences().getLocation();
        final ParseGeoPoint taxistGeoPoint = new ParseGeoPoint(
                taxistLatLng.getLatitude(),
                taxistLatLng.getLongitude());

        double distance = raceGeoPoint.distanceInKilometersTo(taxistGeoPoint);
        // "#.##" keeps at most two decimals and drops trailing zeros, so 3.14159 shows "3.14 km"
        // and 2.5 shows "2.5 km".
        DecimalFormat twoDec = new DecimalFormat("#.##");
        distanceView.setText(twoDec.format(distance) + " km");
    }

    public void startCountdown() {
        // The timeout is read in milliseconds from remote config and ticks every 1000 ms.
        long countdownTime = getMotaxisApplication().getRemoteConfig().getAcceptTimeout();
        countDownTimer =  new CountDownTimer(countdownTime, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: 14700 ms remaining shows "Aceite em 14".
                counterView.setText("Aceite em " + (millisUntilFinished / 1000));
            }
            public void onFinish() {
                // Running out of time counts as a refusal.
                declineRace();
            }
        }.start();
    }

    private void showNoCreditsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Acabaram seus créditos");
        alertDialog.setMessage("Para continuar a realizar corridas é necessário comprar créditos");

        // OK opens WebViewActivity on the driver-central URL in a new task that replaces the
        // current one.
        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent webIntent = new Intent(AceitarActivity.this, WebViewActivity.class);
                webIntent.putExtra(AppConstants.keyExtraUrl, AppConstants.urlCentralDriver);
                webIntent.putExtra(AppConstants.keyTitleActivity, "Comprar Créditos");
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(webIntent);
            }
        });
        alertDialog.show();
    }

    private void hideRaceFields() {
        addressView.setVisibility(View.GONE);
        distanceView.setVisibility(View.GONE);
        paymentView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "OnSaveInsntanceState call");

        // Pinned before the state is handed on, so onRestoreInstanceState can find it in the local
        // datastore by the saved id.
        if (race != null) {
            try {
                race.pin();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            outState.putString(AppConstants.stateRaceId, race.getObjectId());
        }

        // accepted is always saved, while the race id is saved only when a race was loaded.
        outState.putBoolean(AppConstants.stateRaceAccept, accepted);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "OnRestoreInstanceState call");

        // Drives the choice below: an unaccepted offer is redisplayed, an accepted one goes
        // straight to the map.
        accepted = savedInstanceState.getBoolean(AppConstants.stateRaceAccept);

        if (!accepted) {
            raceId = savedInstanceState.getString(AppConstants.stateRaceId);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
            query.fromLocalDatastore();
            // The race is read back from the local datastore where onSaveInstanceState pinned it;
            // setupRaceView then restarts the alarm and a full countdown.
            query.getInBackground(raceId, new GetCallback<ParseObject>() {
                public void done(ParseObject obj, ParseException e) {
                    if (e == null && obj != null) {
                        race = obj;
                        setupRaceView();
                    }
                }
            });
        } else {
            // A stub holding only the id is enough because openMapRace reads nothing else from it.
            race = ParseObject.createWithoutData(AppConstants.classCorrida, savedInstanceState.getString(AppConstants.stateRaceId));
            openMapRace();
        }
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }

    /**
     * Sends the race and driver ids to the "debitCredit" cloud function and stores the returned
     * value as the new local credit balance; on error the stored balance is left unchanged.
     */
    private void debitCredit(String raceId, String taxistId) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("IDRace", raceId);
        params.put("IDDriver", taxistId);

        ParseCloud.callFunctionInBackground("debitCredit", params, new FunctionCallback<Integer>() {
            @Override
            public void done(Integer o, ParseException e) {
                onResult(o, e);
            }

            public void onResult(Integer credits, ParseException e) {
                if (e == null) {
                    getMotaxisApplication().getPreferences().setCredits(credits.intValue());
                }
            }
        });
    }
}
