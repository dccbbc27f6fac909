/*
 * Lists the logged-in driver's rides for a chosen month and year, with a monthly total. The screen
 * switches between a filter panel with month and year spinners and a results view: the query
 * button hides the filter and calls loadRaces, and the back button restores the filter. loadRaces
 * clears the adapter, queries the ride records the driver created in that month, fills the adapter
 * and shows the sum it computes. Tapping a ride pins it locally and opens SingleRaceHistoric with
 * its object id, which that screen needs to find the pinned copy.
 */
package com.gartara.ui.historic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gartara.MasterActivity;
import com.gartara.MotaxisApplication;
import com.gartara.R;
import com.gartara.adapters.HistoryAdapter;
import com.gartara.utils.AppConstants;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoricoActivity extends MasterActivity {

    private ListView listView;
    private TextView emptyView;
    /**
     * Holds the loaded rides and computes their total; it is cleared at the start of every query.
     */
    private HistoryAdapter raceAdapter;
    private Button queryButton;
    private Button backButton;
    private ProgressBar progressBar;
    private MotaxisApplication app;
    private NumberFormat currencyFormat;
    private TextView totalValue;

    private Spinner yearSpinner;
    private Spinner monthSpinner;

    private int currentMonth;
    private int selectedYear = 2017;

    /**
     * True while the results are showing and the filter panel is hidden; it starts false, with the
     * filter shown.
     */
    private boolean filterVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayout(R.layout.historico_fragment);

        listView = (ListView) findViewById(R.id.listViewHistorico);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        app = (MotaxisApplication) getApplication();

        // Find the empty view for the list
        emptyView = (TextView) findViewById(R.id.empty);

        yearSpinner = (Spinner) findViewById(R.id.spinnerYear);
        monthSpinner = (Spinner) findViewById(R.id.spinnerMonth);
        queryButton = (Button) findViewById(R.id.btVisualizar);
        backButton = (Button) findViewById(R.id.btBack);

        totalValue = (TextView) findViewById(R.id.valueTotal);

        // Adapter
        raceAdapter = new HistoryAdapter(app.getBaseContext());
        listView.setAdapter(raceAdapter);

        backButton.setOnClickListener(backClickListener);
        queryButton.setOnClickListener(queryClickListener);
        currencyFormat = NumberFormat.getCurrencyInstance();

        currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        // The month spinner's positions are used directly as Calendar months, so its entries must
        // run from January at position 0 to December at 11.
        monthSpinner.setSelection(currentMonth);
        // The year spinner opens on the current year too.
        selectedYear = Calendar.getInstance().get(Calendar.YEAR);
        // Selects the entry of the years array whose text equals the current year.
        yearSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.years)).indexOf(String.valueOf(selectedYear)));

        setupActionBar();
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public int getSelectedMenuId() {
        return R.id.btHistorico;
    }

    /**
     * Left empty, so the back key does nothing here; the on-screen back button is what returns
     * from the results to the filter.
     */
    @Override
    public void onBackPressed() {

    }

    private void toggleFilter() {
        // Returning to the filter hides every results view, including a progress bar still shown
        // by a pending query. Going to the results only hides the filter and shows the back
        // button, leaving the list to loadRaces.
        if (filterVisible) {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            totalValue.setVisibility(View.GONE);

            ((View) monthSpinner.getParent()).setVisibility(View.VISIBLE);
            filterVisible = false;

        } else {
            ((View) monthSpinner.getParent()).setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            filterVisible = true;
        }
    }

    private View.OnClickListener queryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Hide filters
            toggleFilter();

            // Get selected year and month
            int year = Integer.valueOf(yearSpinner.getSelectedItem().toString());
            int month = monthSpinner.getSelectedItemPosition();

            loadRaces(year, month);

        }

    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {

            // Get list element
            ParseObject single = (ParseObject) raceAdapter.getItem(position);
            // Pinned before the screen starts, so SingleRaceHistoric can read this ride from the
            // local datastore by its id; that screen unpins it after showing it.
            try {
                // A failed pin is only printed, and the details screen still opens.
                single.pin();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(HistoricoActivity.this, SingleRaceHistoric.class);
            intent.putExtra(AppConstants.keyRaceIdExtra, single.getObjectId());

            // Call activity with intent
            startActivity(intent);

        }

    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleFilter();
        }

    };

    private void loadRaces(int year, int month) {

        // Show progress bar
        progressBar.setVisibility(ProgressBar.VISIBLE);

        // Clear adapter
        raceAdapter.clearItems();
        raceAdapter.resetTotal();

        // Validate user
        if (app.getTaxistaRef() == null) {
            app.reloadTaxista();
        }

        // Create range (first day of the month to the first minute of the next month)
        Calendar cal = Calendar.getInstance();
        // With month 11 (December) of year Y, from is 1 December Y at 00:00:00. Because the
        // lenient Calendar rolls month 12 into January, to is 1 January Y+1 at 00:01:00. Both
        // bounds below are inclusive.
        cal.set(year, month, 1, 0, 0, 0);
        Date from = cal.getTime();
        cal.set(year, month + 1, 1, 0, 1, 0);
        Date to = cal.getTime();

        // Query
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
        query.orderByDescending("data");
        // Filters on the driver pointer, so only the current driver's rides match; rides are
        // ordered newest first by the data field, while the range is applied to createdAt.
        query.whereEqualTo("taxista", app.getTaxistaRef());
        query.whereGreaterThanOrEqualTo("createdAt", from);
        query.whereLessThanOrEqualTo("createdAt", to);
        // At most 1000 rides are fetched for one month, and the total covers only those.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> lista, ParseException e) {

                // On success the progress bar is hidden and the list is shown, even when it is
                // empty.
                if (e == null) {

                    // Hide progress bar
                    progressBar.setVisibility(ProgressBar.GONE);

                    // Show list
                    listView.setVisibility(View.VISIBLE);

                    if (lista.size() > 0) {
                        // Set adapter
                        raceAdapter.setItems(lista);
                        // The total is read from the adapter, so it has to come after setItems.
                        totalValue.setText("Total do m\u00eas: " + currencyFormat.format(raceAdapter.calculateTotal()));
                        totalValue.setVisibility(View.VISIBLE);

                    } else {
                        // Hide label total value
                        totalValue.setVisibility(View.GONE);
                        // Redraws the list after the earlier clearItems so that rides from a
                        // previous query do not remain on screen.
                        raceAdapter.notifyDataSetChanged();

                        // No results message.
                        listView.setEmptyView(emptyView);
                    }

                } else {
                    // On failure the list stays hidden and only a message is shown.
                    progressBar.setVisibility(ProgressBar.GONE);
                    Toast.makeText(getBaseContext(), R.string.problem_with_internet, Toast.LENGTH_LONG).show();
                }

            }

        });

    }

}
