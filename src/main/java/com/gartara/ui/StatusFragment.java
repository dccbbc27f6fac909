/*
 * Driver status panel. onCreateView builds the views once, restores the availability switch, and
 * loads two races: the newest unaccepted race from the local lost-races pin, and the last finished
 * race from a Parse cloud function or a local pin. onResume refreshes the network and GPS dots and
 * the unread-message count, logs a screen view, and registers a receiver that shows an unaccepted
 * race sent by broadcast; onPause unregisters it. Flipping the switch calls setStatusFree or
 * setStatusBusy, which recolour the status bar, show a toast, start or stop location tracking and
 * set availability on the application object. The MotaxisApplication instance, its preferences and
 * pinned Parse objects carry state between this fragment and the rest of the app.
 */
package com.gartara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gartara.MotaxisApplication;
import com.gartara.R;
import com.gartara.data.Message2;
import com.gartara.data.SnappyStorage;
import com.gartara.ui.account.MensagensActivity;
import com.gartara.ui.historic.SingleRaceHistoric;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.apache.commons.collections4.Predicate;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class StatusFragment extends Fragment {

    private Switch statusSwitch;
    private TextView availableText;
    private ImageView gpsCircle, internetCircle;
    private TextView billingMonthText;
    private TextView dateTimeNotAccepted;
    private TextView addressNotAccepted;
    private TextView openLostRacesView;
    private TextView lastRaceAddress;
    private TextView lastRaceDate;
    private TextView lastRacePrice;
    private View statusBar;
    private TextView newMessageInfo;
    private TextView openMessagesView;
    private SnappyStorage messageStore;

    private MotaxisApplication app;
    private View rootView;
    private static String APP_NAME = "Ridewell";
    private BroadcastReceiver statusReceiver;
    private Timer timer;
    private SimpleDateFormat dateFormat;
    private NumberFormat currencyFormat;

    private Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls, so views, formats, the receiver and
        // click listeners are set up once. The switch state, busy look, pending race and last race
        // are refreshed on every call, the unread count on every resume.
        if (rootView == null) {
            // Inflating with a null parent means layout attributes on the layout's root view get
            // no parent to apply to.
            rootView = inflater.inflate(R.layout.fragment_status, null);
            app = (MotaxisApplication) getActivity().getApplication();
            messageStore = SnappyStorage.getInstance(getActivity());
            statusSwitch = (Switch) rootView.findViewById(R.id.switchStatus);
            gpsCircle = (ImageView) rootView.findViewById(R.id.circleGps);
            internetCircle = (ImageView) rootView.findViewById(R.id.circleInternet);
            billingMonthText = (TextView) rootView.findViewById(R.id.textFaturamentoMes);
            dateTimeNotAccepted = (TextView) rootView.findViewById(R.id.dateTimeRaceNotAccept);
            addressNotAccepted = (TextView) rootView.findViewById(R.id.addressRaceNotAccept);
            availableText = (TextView) rootView.findViewById(R.id.textAvaliable);
            openLostRacesView = (TextView) rootView.findViewById(R.id.openLostRaces);
            lastRaceAddress = (TextView) rootView.findViewById(R.id.lastRaceAdress);
            lastRaceDate = (TextView) rootView.findViewById(R.id.dateTimeLastRace);
            lastRacePrice = (TextView) rootView.findViewById(R.id.priceLastRace);
            statusBar = rootView.findViewById(R.id.statusBar);
            newMessageInfo = (TextView) rootView.findViewById(R.id.infoNewMessage);
            openMessagesView = (TextView) rootView.findViewById(R.id.openMessages);

            // 'HH' is the hour in day from 00 to 23, so five past midnight on 5 March prints as "05
            // Mar 00:05", with the month name in the default locale.
            dateFormat = new SimpleDateFormat("dd MMM HH:mm");
            // Currency symbol, decimal separator and grouping come from the device's default
            // locale.
            currencyFormat = NumberFormat.getCurrencyInstance();

            // The broadcast carries origin and date as ready-made strings. Unlike a pinned race,
            // the date is shown exactly as sent, without dateFormat.
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String address = intent.getStringExtra(AppConstants.fieldOrigin);
                    String date = intent.getStringExtra(AppConstants.fieldDate);
                    showNotAcceptedRace(address, date);
                }
            };

            openLostRacesView.setOnClickListener(lostRacesClickListener);
            openMessagesView.setOnClickListener(messagesClickListener);
        }

        // On the first pass no listener is attached yet, so restoring the stored state does not
        // call setStatusFree or setStatusBusy. On later passes the listener from before is still
        // attached and fires if the stored value differs from the switch.
        statusSwitch.setChecked(app.getPreferences().isAvailable());
        statusSwitch.setOnCheckedChangeListener(switchListener);

        // Only the busy case is applied here. Besides the look, it stops location tracking, stores
        // unavailability again and shows the busy toast every time the view is created while
        // unavailable.
        if (!app.getPreferences().isAvailable()) {
            setStatusBusy();
        }

        // Both loads run on every onCreateView, each starting new background work whose callbacks
        // write into the kept views.
        loadPendingRace();
        loadLastRace();

        // onResume uses tracker, and in the fragment lifecycle onCreateView runs before onResume.
        tracker = app.getTracker();

        return rootView;
    }

    /**
     * Only the date line is made visible here; the address view's visibility is left as it is.
     */
    private void showNotAcceptedRace(String address, String date) {
        addressNotAccepted.setText(address);
        dateTimeNotAccepted.setText(date);
        dateTimeNotAccepted.setVisibility(View.VISIBLE);
    }

    private void loadPendingRace() {
        // Looks only at the local lost-races pin: races still in the requested status, newest
        // createdAt first, taking just the first.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classCorrida);
        query.fromPin(AppConstants.keyPinLostRaces);
        query.whereEqualTo(AppConstants.fieldStatus, RideStatus.getStatusRequested());
        query.orderByDescending("createdAt");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // No match comes back as an error or a null object; either way the pending-race
                // views stay unchanged.
                if (e == null && parseObject != null) {
                    showNotAcceptedRace(parseObject.getString(AppConstants.fieldOrigin),
                            dateFormat.format(parseObject.getDate(AppConstants.fieldDate)));
                }
            }
        });
        // Called right after the query starts, not after its result arrives.
        app.prepareRadar();
    }

    /**
     * Counts messages whose read flag is false in the local store. Example: 1 unread gives the
     * singular text, 3 give "Você tem 3 novas mensagens não lidas", and none, or a null list,
     * shows the sem_mensagem_nova string.
     */
    private void updateUnreadMessages() {
        List<Message2> unreadMessages = messageStore.getFiltered(Message2.class, new Predicate<Message2>() {
            @Override
            public boolean evaluate(Message2 object) {
                return !object.read;
            }
        });
        if (unreadMessages != null && unreadMessages.size() > 0) {
            if (unreadMessages.size() == 1) {
                newMessageInfo.setText("Você tem " + unreadMessages.size() + " nova mensagem não lida");
            } else {
                newMessageInfo.setText("Você tem " + unreadMessages.size() + " novas mensagens não lidas");
            }
        } else {
            newMessageInfo.setText(R.string.sem_mensagem_nova);
        }
    }

    private void loadLastRace() {
        // While the preference says a new last race exists, it is fetched from the server.
        // Otherwise the copy pinned by an earlier fetch is used.
        if (app.getPreferences().hasNewLastRace()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("driverID",app.getPreferences().getTaxistaId());
            // The cloud function receives the stored driver id under "driverID" and is expected to
            // return a single race object.
            ParseCloud.callFunctionInBackground("getLastRaceDriver", params,new FunctionCallback<ParseObject>() {
                @Override
                public void done(ParseObject o, ParseException e) {
                    handleLastRace(o, e);
                }

                public void handleLastRace(final ParseObject race, ParseException e) {
                    // The progress bar is hidden on both outcomes; a failed or empty answer shows
                    // the empty placeholder instead.
                    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    if (e == null && race != null) {
                        //save for later use
                        race.pinInBackground(AppConstants.keyNewLastRace);
                        app.getPreferences().setHasNewLastRace(false);
                        showLastRace(race);

                    } else {
                        rootView.findViewById(R.id.lastRaceEmpty).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Reads the race pinned above and accepts it only if its status is the finished
            // status. Any other status, no pin or an error shows the empty placeholder.
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classCorrida);
            query.fromPin(AppConstants.keyNewLastRace);
            query.whereEqualTo("status", RideStatus.getStatusFinished());
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject race, ParseException e) {
                    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    if (e == null && race != null) {
                        showLastRace(race);
                    } else {
                        rootView.findViewById(R.id.lastRaceEmpty).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    /**
     * Fills the last-race card and shows it. It is reached from both load paths, so the server
     * copy and the pinned copy display the same way.
     */
    private void showLastRace(final ParseObject race) {
        lastRaceAddress.setText(race.getString(AppConstants.fieldOrigin));
        lastRaceDate.setText(dateFormat.format(race.getDate(AppConstants.fieldDate)));
        // The price is set only when a total exists. Otherwise the field is cleared.
        if (race.getNumber(AppConstants.fieldTotal) != null) {
            // Example: a total of 23.5 becomes "$23.50" in a US default locale.
            lastRacePrice.setText(currencyFormat.format(race.getNumber(AppConstants.fieldTotal).doubleValue()));
        } else {
            lastRacePrice.setText("");
        }
        // Each call replaces the previous click listener, so the button always opens the race
        // shown last.
        rootView.findViewById(R.id.openLastace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // pin() runs synchronously during the click under the default pin. A failure
                    // is only printed, and the history screen still opens with the race's object
                    // id.
                    race.pin();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), SingleRaceHistoric.class);
                intent.putExtra(AppConstants.keyRaceIdExtra, race.getObjectId());
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.viewLastRace).setVisibility(View.VISIBLE);
    }

    private View.OnClickListener lostRacesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), LostRacesActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener messagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), MensagensActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so broadcasts update the card only while
        // the fragment is resumed.
        getActivity().registerReceiver(statusReceiver, new IntentFilter(AppConstants.actionBroadcastLastRace));

        //Update status indicators
        updateConnectionIndicators();
        updateUnreadMessages();

        // Track app usage
        tracker.setScreenName("Image~FragmentStatus");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onPause() {
        super.onPause();

        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(statusReceiver);
    }

    /**
     * The dots reflect the state at resume time only and are not updated while the fragment stays
     * visible. Both views need a GradientDrawable background for the casts below to work.
     */
    private void updateConnectionIndicators() {
        //Update connectivity indicators
        if (app.isNetworkConnecting()) {
            ((GradientDrawable) internetCircle.getBackground()).setColor(getResources().getColor(R.color.verde));
        } else {
            ((GradientDrawable) internetCircle.getBackground()).setColor(getResources().getColor(R.color.vermelho));
        }

        if (app.isGpsEnabled()) {
            ((GradientDrawable) gpsCircle.getBackground()).setColor(getResources().getColor(R.color.verde));
        } else {
            ((GradientDrawable) gpsCircle.getBackground()).setColor(getResources().getColor(R.color.vermelho));
        }
    }

    /**
     * Checked means free and unchecked means busy; every change, including one caused by
     * setChecked while this listener is attached, runs the full status switch.
     */
    private Switch.OnCheckedChangeListener switchListener = new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                setStatusFree();
            } else {
                setStatusBusy();
            }
        }
    };

    /**
     * Besides the red look and the long toast, it stops location tracking before storing
     * availability as false, so the two stay in step.
     */
    public void setStatusBusy() {

        statusBar.setBackgroundColor(getResources().getColor(R.color.vermelho_ocupado));
        availableText.setText(getString(R.string.status_ocupado));
        Toast.makeText(getActivity(), getString(R.string.status_msg_ocupado), Toast.LENGTH_LONG).show();
        // Stop GPS
        app.stopLocationTracking();
        // Update availability status
        app.setAvailable(false);
    }

    /**
     * Mirror of setStatusBusy: green look and toast, then location tracking starts before
     * availability is stored as true.
     */
    public void setStatusFree() {

        statusBar.setBackgroundColor(getResources().getColor(R.color.verde_livre));
        availableText.setText(getString(R.string.status_livre));
        Toast.makeText(getActivity(), getString(R.string.status_msg_livre), Toast.LENGTH_LONG).show();
        // Enable GPS
        app.startLocationTracking();
        // Update availability status
        app.setAvailable(true);

    }

}
