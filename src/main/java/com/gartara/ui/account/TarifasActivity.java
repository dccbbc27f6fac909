/*
 * Shows the fare table for the driver's city. onCreate looks up the price TextViews, then fetches
 * the city record named by the stored city id in the background. The callback reads the taximeter
 * and fixed-fare flags, fills the price views from number fields formatted as currency, and
 * reveals either the taximeter layout or the manual-price layout. The views must be looked up
 * before the query is sent, since the callback writes to them.
 */
package com.gartara.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.utils.AppConstants;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.NumberFormat;

public class TarifasActivity extends MasterActivity {

	private NumberFormat currencyFormat;
	private ProgressBar progressBar;
	/**
	 * Both flags are written only by the query callback from the city record and are read only
	 * there.
	 */
	private boolean taximeterActive;
	private boolean flatRateEnabled;

	private TextView priceBase;
	private TextView priceBase2;
	private TextView priceKm1;
	private TextView priceKm2;
	private TextView priceMinimum;
	private TextView priceMinimum2;
	private TextView textBandeira1;
	private TextView textBandeira2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set content view
		setContentView(R.layout.tarifas_activity);

		// Uses the device's default locale, so the currency symbol and separators follow the
		// phone's settings.
		currencyFormat = NumberFormat.getCurrencyInstance();
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		setupActionBar();

		priceBase = (TextView) findViewById(R.id.priceBase);
		priceBase2 = (TextView) findViewById(R.id.priceBase2);
		priceKm1 = (TextView) findViewById(R.id.priceKm1);
		priceKm2 = (TextView) findViewById(R.id.priceKm2);
		priceMinimum = (TextView) findViewById(R.id.priceMinimum);
		priceMinimum2 = (TextView) findViewById(R.id.priceMinimum2);

		// Get current city and check if taximeter is active and fixed rate is
		// enabled
		String cityId = getMotaxisApplication().getPreferences().getCityId();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Cidade");
		query.getInBackground(cityId, new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject obj, ParseException e) {

				// Hidden on success and on error alike; on error neither the taximeter view nor
				// the manual price view is made visible, and a message is shown.
				progressBar.setVisibility(ProgressBar.GONE);

				if (e == null) {

					taximeterActive = obj.getBoolean(AppConstants.fieldTaximeterActive);
					flatRateEnabled = obj.getBoolean(AppConstants.fieldFixedFare);

					if (taximeterActive) { // Taximeter active

						// In fixed-rate mode the two flag values are the whole price, so they go
						// into the base rows, and the per-km and minimum rows are hidden by hiding
						// each TextView's parent row.
						if (flatRateEnabled) { // Fixed rate

							priceBase.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldFlag1).doubleValue()));
							priceBase2.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldFlag2).doubleValue()));

							// Hide unused views
							((View) priceKm1.getParent()).setVisibility(View.GONE);
							((View) priceKm2.getParent()).setVisibility(View.GONE);
							((View) priceMinimum.getParent()).setVisibility(View.GONE);
							((View) priceMinimum2.getParent()).setVisibility(View.GONE);

						} else { // Not fixed rate

							// Per-distance mode: both base rows show the same flag-fall value, and
							// the flag 1 and flag 2 values move to the per-km rows instead.
							priceBase.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldFlagFall) .doubleValue()));
							priceBase2.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldFlagFall) .doubleValue()));
							priceMinimum.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldMinimumFare).doubleValue()));

							// The second minimum fare is optional; when the field is absent,
							// priceMinimum2 keeps whatever text the layout gives it.
							if (obj.getNumber(AppConstants.fieldMinimumFare2) != null) {
								priceMinimum2.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldMinimumFare2).doubleValue()));
							}

							priceKm1.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldFlag1)  .doubleValue()));
							priceKm2.setText(currencyFormat.format(obj.getNumber(AppConstants.fieldFlag2)  .doubleValue()));

						}

						// The schedule labels are filled only when both schedule numbers exist,
						// and their views are looked up only here, so those fields stay null
						// otherwise.
						if ((obj.getNumber(AppConstants.fieldFlag1Schedule) != null) && (obj.getNumber(AppConstants.fieldFlag2Schedule) != null)) {

							// Both stored schedule values are shown less 3. Stored 9 and 21 become
							// 6 and 18; the first label gets both values and the second gets only
							// the later one.
							int flagStart1 = obj.getNumber(AppConstants.fieldFlag1Schedule).intValue() - 3;
							int flagFinish1 = obj.getNumber(AppConstants.fieldFlag2Schedule).intValue() - 3;

							textBandeira1 = (TextView) findViewById(R.id.textBandeira1);
							textBandeira2 = (TextView) findViewById(R.id.textBandeira2);

							textBandeira1.setText(getString(R.string.bandeira1_replace, String.valueOf(flagStart1), String.valueOf(flagFinish1)));
							textBandeira2.setText(getString(R.string.bandeira2_replace, String.valueOf(flagFinish1)));

						}

						findViewById(R.id.viewTaximeterActive).setVisibility(View.VISIBLE);

					} else { // Taximeter inactive

						// With the taximeter off, no price field is filled; only the manual-price
						// layout is revealed.
						findViewById(R.id.viewManualPrice).setVisibility(View.VISIBLE);

					}

				} else {
					Toast.makeText(getBaseContext(), R.string.problem_with_internet, Toast.LENGTH_LONG).show();
				}

			}

		});

	}

	@Override
	public int getSelectedMenuId() {
		return 0;
	}

}
