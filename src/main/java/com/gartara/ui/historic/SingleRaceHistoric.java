/*
 * Shows the details of one ride opened from the history list. onCreate reads the ride id from the
 * intent, and loadRace fetches that ride from the local datastore, where HistoricoActivity pinned
 * it. It then fills in the name, origin, date, status, price, promotion and credit-payment status
 * before unpinning the ride. The client and status pointers are fetched in the callback if needed,
 * and a ParseException from those fetches is caught and printed.
 */
package com.gartara.ui.historic;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.gartara.utils.PaymentStatus;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class SingleRaceHistoric extends MasterActivity {

    private TextView passengerName;
    private TextView address;
    private TextView date;
    private TextView price;
    private TextView status;
    private TextView promotion, statusCredit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_single_race_historic);

        String idRace = getIntent().getStringExtra(AppConstants.keyRaceIdExtra);

        passengerName = (TextView) findViewById(R.id.textNamePassenger);
        address = (TextView) findViewById(R.id.textAddress);
        date = (TextView) findViewById(R.id.textDate);
        price = (TextView) findViewById(R.id.textPrice);
        status = (TextView) findViewById(R.id.textStatus);
        promotion = (TextView) findViewById(R.id.textPromotion);
        statusCredit = (TextView) findViewById(R.id.textStatusCredt);

        setupActionBar();
        loadRace(idRace);
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }

    private void loadRace(String idRace) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classCorrida);
        // Reads only the local copy, so the ride must have been pinned before this screen starts;
        // if it is missing, e is set and nothing is filled.
        query.fromLocalDatastore();
        query.getInBackground(idRace, new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject obj, ParseException e) {

                try {

                    if (e == null) {

                        // Date and currency formats
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
                        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

                        // fetchIfNeeded is a blocking call, so loading the client can go to the
                        // network inside the callback; its ParseException goes to the catch below.
                        passengerName.setText(obj.getParseObject(AppConstants.fieldClient).fetchIfNeeded().getString(AppConstants.fieldClientName));
                        address.setText(obj.getString(AppConstants.fieldOrigin));
                        date.setText(sdf.format(obj.getDate(AppConstants.fieldDate)));

                        String statusId = obj.getParseObject(AppConstants.fieldStatus).fetchIfNeeded().getObjectId();
                        // The status text is chosen by the status record's object id.
                        status.setText(AppHelper.describeRideStatus(statusId));

                        // A ride without a total has its price view hidden instead of showing
                        // zero.
                        if (obj.getNumber(AppConstants.fieldTotal) != null) {
                            price.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldTotal).doubleValue()));
                        } else {
                            price.setVisibility(View.GONE);
                        }

                        //Promocao
                        if (obj.getParseObject(AppConstants.fieldPromoCode) != null) {
                            promotion.setText(getString(R.string.Yes));
                        } else {
                            promotion.setText(getString(R.string.No));
                        }

                        //StatusCreditPayment
                        if (obj.getParseObject(AppConstants.fieldCreditStatus) != null) {
                            // Only the pointer's object id is needed here, so the credit status
                            // record is not fetched.
                            String creditStatusId = obj.getParseObject(AppConstants.fieldCreditStatus).getObjectId();
                            statusCredit.setText(PaymentStatus.describePaymentStatus(creditStatusId));
                        } else {
                            statusCredit.setText("Nenhum");
                        }

                        // Removes the local copy that the history list pinned, once the details
                        // are on screen.
                        obj.unpinInBackground();

                    }

                } catch (ParseException ex) {
                    ex.printStackTrace();
                }

            }

        });

    }

}
