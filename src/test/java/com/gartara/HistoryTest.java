/*
 * Tests the monthly race history and the single-race screen against the backend. race() creates a
 * race row for a driver and client, with an optional total. openHistory() reaches the history
 * through the account screen's button. query() picks a year and month, presses the view button,
 * waits for the progress bar to hide and fills the list so its rows can be read. The tests check
 * that only the logged-in driver's races are listed, how the month total is summed, and how
 * missing price, promotion or credit values are shown.
 */
package com.gartara;

import static com.gartara.AccountTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartara.ui.account.ContaActivity;
import com.gartara.ui.historic.HistoricoActivity;
import com.gartara.ui.historic.SingleRaceHistoric;
import com.gartara.utils.AppConstants;
import com.gartara.utils.PaymentStatus;
import com.gartara.utils.RideStatus;
import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;

/** The month's races with their total, and one race. */
public class HistoryTest extends AppTest {

    private String race(String driver, String client, Double total, String status, String origin) throws Exception {
        JSONObject race = new JSONObject().put("taxista", Backend.pointer("Taxista", driver))
                .put("cliente", Backend.pointer("Cliente", client)).put("origem", origin)
                .put("status", Backend.pointer("StatusCorrida", status))
                .put("data", new JSONObject().put("__type", "Date").put("iso", LocalDateTime.of(2026, 3, 5, 14, 7)
                        .atZone(ZoneId.systemDefault()).toInstant().toString()));
        // A null total leaves the field out entirely, for races that have no price.
        if (total != null) {
            race.put("total", total);
        }
        return Backend.create("Corrida", race);
    }

    /** Opens the history from the bottom menu. */
    private HistoricoActivity openHistory() {
        // Going through the account screen checks that its history button starts the history,
        // whose intent is then launched.
        ContaActivity account = start(ContaActivity.class, null);
        click(account, R.id.btHistorico);
        return start(HistoricoActivity.class, nextStarted(account));
    }

    /** Lists the given month (0 = January) of the given year. */
    private static ListView query(HistoricoActivity history, int year, int month) throws Exception {
        ((Spinner) history.findViewById(R.id.spinnerYear)).setSelection(
                Arrays.asList(history.getResources().getStringArray(R.array.years)).indexOf(String.valueOf(year)));
        ((Spinner) history.findViewById(R.id.spinnerMonth)).setSelection(month);
        click(history, R.id.btVisualizar);
        ListView list = history.findViewById(R.id.listViewHistorico);
        // Rows arrive asynchronously; the hidden progress bar marks the end of the load.
        await("races", () -> !visible(history, R.id.progressBar));
        // Populating makes the ListView build its child views, which rowText reads with
        // getChildAt.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * The row is a child index of the populated list, not an adapter position past the visible
     * ones.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void monthListsThisDriversRacesAndOpensOne() throws Exception {
        String id = logInDriver(new JSONObject());
        String client = Backend.create("Cliente", new JSONObject().put("nome", "Paula Passageira"));
        String first = race(id, client, 12.5, RideStatus.statusIdFinished, "Rua da Aurora, 10");
        Backend.update("Corrida", first, new JSONObject()
                .put("status_credito", Backend.pointer("StatusCredito", PaymentStatus.debitedId))
                .put("codigo_promocional", Backend.pointer("CodigoPromocional", "promo1")));
        race(id, client, 18.0, RideStatus.statusIdDriverCancelled, "Av. Boa Viagem, 500");
        race(Backend.createDriver(Backend.unique("other") + "@test.example", "segredo1", new JSONObject()),
                client, 99.0, RideStatus.statusIdFinished, "Outra rua");

        HistoricoActivity history = openHistory();
        // It opens on this month of this year.
        Calendar now = Calendar.getInstance();
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), ((Spinner) history.findViewById(R.id.spinnerYear)).getSelectedItem());
        assertEquals(now.get(Calendar.MONTH), ((Spinner) history.findViewById(R.id.spinnerMonth)).getSelectedItemPosition());
        ListView list = query(history, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        // Only this driver's two races count; the other driver's 99.0 race is left out. Both are
        // summed, cancelled included: 12.5 + 18.0 = 30.50.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Total do mês: R$ 30,50", text(history, R.id.valueTotal));
        // The list order is not relied on, so the finished race's row is found by its address.
        int row = "Rua da Aurora, 10".equals(rowText(list, 0, R.id.textEndereco)) ? 0 : 1;
        assertEquals("R$ 12,50", rowText(list, row, R.id.valorCorrida));
        assertEquals("Corrida Finalizada", rowText(list, row, R.id.textStatus));

        shadowOf(list).performItemClick(row);
        Intent open = nextStarted(history);
        assertEquals(first, open.getStringExtra(AppConstants.keyRaceIdExtra));
        SingleRaceHistoric single = start(SingleRaceHistoric.class, open);
        await("race", () -> text(single, R.id.textNamePassenger).equals("Paula Passageira"));
        assertEquals("Rua da Aurora, 10", text(single, R.id.textAddress));
        assertEquals("05 mar 14:07", text(single, R.id.textDate));
        assertEquals("Corrida Finalizada", text(single, R.id.textStatus));
        assertEquals("R$ 12,50", text(single, R.id.textPrice));
        // The promotional code pointer shows as "Sim" and the debited credit status as "Debitado".
        assertEquals("Sim", text(single, R.id.textPromotion));
        assertEquals("Debitado", text(single, R.id.textStatusCredt));
    }

    @Test
    public void eachQueryShowsOnlyItsOwnRacesAndTotal() throws Exception {
        String id = logInDriver(new JSONObject());
        String client = Backend.create("Cliente", new JSONObject().put("nome", "Paula Passageira"));
        race(id, client, 10.0, RideStatus.statusIdFinished, "Rua A");
        race(id, client, null, RideStatus.statusIdNotFinished, "Rua B");
        HistoricoActivity history = openHistory();
        int year = Calendar.getInstance().get(Calendar.YEAR), month = Calendar.getInstance().get(Calendar.MONTH);

        ListView list = query(history, year, month);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Total do mês: R$ 10,00", text(history, R.id.valueTotal));
        // A row recycled for the race without a total shows no amount.
        int priced = ((ParseObject) list.getAdapter().getItem(0)).getNumber("total") != null ? 0 : 1;
        View row = list.getAdapter().getView(priced, null, list);
        // The row built for the priced race is passed back as convertView for the unpriced one,
        // and it must hide the amount instead of keeping the old value.
        assertEquals(View.GONE, list.getAdapter().getView(1 - priced, row, list).findViewById(R.id.valorCorrida).getVisibility());
        click(history, R.id.btBack);
        // Back returns from the results to the query form and hides the total.
        assertTrue(visible(history, R.id.btVisualizar) && !visible(history, R.id.valueTotal));

        // Next year: nothing of the previous query stays.
        ListView empty = query(history, year + 1, month);
        // The next year has no races, so the total stays hidden and the empty view is shown.
        assertEquals(0, empty.getAdapter().getCount());
        assertFalse(visible(history, R.id.valueTotal));
        assertEquals(View.VISIBLE, history.findViewById(R.id.empty).getVisibility());
        click(history, R.id.btBack);

        // The same month again: its own total, not added to the first.
        assertEquals(2, query(history, year, month).getAdapter().getCount());
        // Querying the same month again shows 10.00, not 20.00, so the total is recomputed and not
        // added to the previous one.
        assertEquals("Total do mês: R$ 10,00", text(history, R.id.valueTotal));
    }

    @Test
    public void raceWithoutPriceOrPromotionOrCredit() throws Exception {
        String id = logInDriver(new JSONObject());
        String client = Backend.create("Cliente", new JSONObject().put("nome", "Rui"));
        race(id, client, null, RideStatus.statusIdPassengerCancelled, "Rua C");
        HistoricoActivity history = openHistory();
        Calendar now = Calendar.getInstance();
        ListView list = query(history, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        shadowOf(list).performItemClick(0);
        SingleRaceHistoric single = start(SingleRaceHistoric.class, nextStarted(history));
        await("race", () -> text(single, R.id.textNamePassenger).equals("Rui"));
        assertEquals("Passageiro Cancelou", text(single, R.id.textStatus));
        // A race without a total hides the price, shows "Não" for promotion and "Nenhum" for
        // credit status.
        assertFalse(visible(single, R.id.textPrice));
        assertEquals("Não", text(single, R.id.textPromotion));
        assertEquals("Nenhum", text(single, R.id.textStatusCredt));
    }
}
