/*
 * Tests the screen that ends a race, run under Robolectric against a live backend. finish() sets
 * the city, optionally stores a tracked distance for the race, opens the screen with the race id
 * and waits until the price step has settled. Each test then rates or types a price and taps the
 * confirm button. awaitRadar checks that the screen handed over to the radar with the driver free
 * and the race finished, then returns the total the backend stored. ratings() reads back the
 * rating rows saved for a race.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.gartara.data.NamedAmount;
import com.gartara.data.SnappyStorage;
import com.gartara.ui.FinalizarCorrida;
import com.gartara.ui.RadarActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.Locale;

/** Finishing the race (FinalizarCorrida). */
public class FinishRaceTest extends RaceTest {

    /** FinalizarCorrida as MapRace opens it, with the distance LocationService tracked (if any). */
    private FinalizarCorrida finish(String raceId, String cityId, double meters) throws Exception {
        // The city decides how the automatic price comes out: with Recife, 5000 m gives R$ 13.00
        // in the first test, while João Pessoa makes the price calculation fail and falls back to
        // typing.
        prefs().setCityId(cityId);
        // A distance of 0 or less stores nothing, so the screen has no tracked distance and shows
        // the manual price view instead.
        if (meters > 0) {
            SnappyStorage.getInstance(app).save(new NamedAmount(raceId, meters));
        }
        Intent intent = new Intent(app, FinalizarCorrida.class).putExtra(AppConstants.keyRaceIdExtra, raceId);
        FinalizarCorrida activity = Robolectric.buildActivity(FinalizarCorrida.class, intent).setup().get();
        // The price is settled asynchronously, so the scroll view turning visible is the sign that
        // the screen is ready to use.
        await("price", () -> visible(activity, R.id.viewScroll));
        return activity;
    }

    private static JSONArray ratings(String raceId) throws Exception {
        // The where clause matches rating rows by a pointer to the race; it is URL-encoded because
        // it travels in the query string.
        String where = new JSONObject().put("corrida", Backend.pointer("Corrida", raceId)).toString();
        return Backend.call("GET", "classes/AvaliacaoCorrida?where=" + URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
    }

    /** Back at the radar, available and out of the race; returns the total saved. */
    private double awaitRadar(FinalizarCorrida activity, String raceId) throws Exception {
        // The activity finishing is the only sign that the save went through, so every later check
        // waits on it.
        await("radar", () -> activity.isFinishing());
        assertOpens(RadarActivity.class, nextStarted(activity));
        assertTrue(prefs().isAvailable());
        assertFalse(prefs().isInRace());
        assertEquals(RideStatus.statusIdFinished, statusOf(raceId));
        // The total is read from the backend row rather than from the screen, so the test proves
        // what was actually saved.
        return Backend.get("Corrida", raceId).getDouble("total");
    }

    @Test
    public void trackedDistanceGivesPriceAndRatingIsSaved() throws Exception {
        String raceId = acceptedRace();
        FinalizarCorrida activity = finish(raceId, Backend.RECIFE, 5000);
        assertEquals("R$ 13.00", text(activity, R.id.totalRace));
        ((RatingBar) activity.findViewById(R.id.ratingCorrida)).setRating(4);
        ((EditText) activity.findViewById(R.id.editComment)).setText("Passageira pontual");
        click(activity, R.id.btInserirValor);

        // 13.0 is the same amount the screen showed as "R$ 13.00" before the confirm.
        assertEquals(13.0, awaitRadar(activity, raceId), 0);
        JSONObject rating = ratings(raceId).getJSONObject(0);
        assertEquals(4, rating.getInt("avaliacao_mototaxista_passageiro"));
        assertEquals("Passageira pontual", rating.getString("comentarios_mototaxista"));
        // Finishing removes the stored tracked distance, so a later finish of the same id would
        // not reuse it.
        assertNull(SnappyStorage.getInstance(app).getById(NamedAmount.class, raceId));
        awaitUnpinned(raceId);
    }

    @Test
    public void raceNotYetLoadedAndFailedSaves() throws Exception {
        // Not in the local datastore, and the screen is recreated before any load: it is still usable.
        String raceId = acceptedRace();
        // Removing the race from the local datastore forces the screen to look it up on the
        // backend.
        ParseQuery.getQuery("Corrida").fromLocalDatastore().get(raceId).unpin();
        ActivityController<FinalizarCorrida> screen = Robolectric.buildActivity(FinalizarCorrida.class,
                new Intent(app, FinalizarCorrida.class).putExtra(AppConstants.keyRaceIdExtra, raceId)).setup();
        // Recreating right after setup destroys the screen before any lookup can complete, so the
        // test covers a screen with nothing loaded.
        screen.recreate();
        FinalizarCorrida activity = screen.get();
        // The lookup dialog closing means the screen has stopped waiting and accepts input.
        await("lookup given up", () -> !ShadowDialog.getLatestDialog().isShowing());

        // The rating cannot be saved: the dialog closes with a message, and the driver tries again.
        JSONObject rules = Backend.call("GET", "schemas/AvaliacaoCorrida", null).getJSONObject("classLevelPermissions");
        ((RatingBar) activity.findViewById(R.id.ratingCorrida)).setRating(3);
        // Digits fill from the right with two implied decimals, so "1234" is the price 12.34.
        type(activity, "1234");
        try {
            // Replacing the create permission with an empty object lets no one create rating rows,
            // so the save of the rating fails.
            Backend.call("PUT", "schemas/AvaliacaoCorrida", new JSONObject().put("classLevelPermissions",
                    new JSONObject(rules.toString()).put("create", new JSONObject())));
            click(activity, R.id.btInserirValor);
            await("rating refused", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restoring the permissions in finally keeps the schema usable for later tests even if
            // an await fails.
            Backend.call("PUT", "schemas/AvaliacaoCorrida", new JSONObject().put("classLevelPermissions", rules));
        }
        assertEquals("Verifique sua conexão com a internet e tente novamente.", lastToast());
        // With the permissions back, the same click now succeeds and saves both the rating of 3
        // and the typed 12.34.
        click(activity, R.id.btInserirValor);
        assertEquals(12.34, awaitRadar(activity, raceId), 0);
        assertEquals(3, ratings(raceId).getJSONObject(0).getInt("avaliacao_mototaxista_passageiro"));

        // The race is gone from the backend: the save fails, the dialog closes with a message.
        String gone = acceptedRace();
        activity = finish(gone, Backend.RECIFE, 0);
        // The race is deleted after the screen has loaded it, so only the save meets the missing
        // row.
        Backend.call("DELETE", "classes/Corrida/" + gone, null);
        type(activity, "1234");
        click(activity, R.id.btInserirValor);
        await("save refused", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Verifique sua conexão com a internet e tente novamente.", lastToast());
        // On a failed save the screen stays open, so the driver can try again.
        assertFalse(activity.isFinishing());
    }

    /** Types digits one by one, as on the number keyboard, and returns the field's text. */
    static String type(FinalizarCorrida activity, String digits) {
        // The field is cleared first, then filled one character at a time, so the price formatter
        // sees each keystroke as it would from the keyboard; the returned text is the formatted
        // amount, such as "R$ 12,34".
        EditText price = activity.findViewById(R.id.editValor);
        price.setText("");
        for (char digit : digits.toCharArray()) {
            price.append(String.valueOf(digit));
        }
        return price.getText().toString();
    }

    @Test
    public void typedPriceWithoutDistanceOrOnError() throws Exception {
        // No tracked distance: the typed price; no rating given, none saved.
        String raceId = acceptedRace();
        FinalizarCorrida activity = finish(raceId, Backend.RECIFE, 0);
        assertTrue(visible(activity, R.id.viewManualPrice));
        // Confirming with an empty price only shows the toast and leaves the screen open.
        click(activity, R.id.btInserirValor);
        assertEquals("Para finalizar insira o valor total da corrida", lastToast());
        assertEquals("R$ 12,34", type(activity, "1234"));
        click(activity, R.id.btInserirValor);
        assertEquals(12.34, awaitRadar(activity, raceId), 0);
        assertEquals(0, ratings(raceId).length());

        // calculatePrice's error (no taximeter in the city); below R$1 asks, "Corrigir" lets it be retyped,
        // above R$50 asks too.
        String second = acceptedRace();
        activity = finish(second, Backend.JOAO_PESSOA, 5000);
        assertTrue(visible(activity, R.id.viewManualPrice));
        // 0.50 is below R$1, so confirming asks for a confirmation; that message prints the raw
        // double, "0.5", not the formatted field text.
        assertEquals("R$ 0,50", type(activity, "50"));
        click(activity, R.id.btInserirValor);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Esta corrida custou R$ 0.5", shadowOf(dialog).getMessage().toString());
        // The negative button closes the question and leaves the field to be retyped.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("R$ 75,00", type(activity, "7500"));
        click(activity, R.id.btInserirValor);
        // 75.00 is above R$50, so it asks as well; the positive button accepts the amount.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(75.0, awaitRadar(activity, second), 0);

        // "Outro valor" drops the automatic price for the typed one, here in dollars.
        String third = acceptedRace();
        // With the US locale the typed price formats as dollars, "$20.00", yet it is still saved
        // as 20.0.
        Locale.setDefault(Locale.US);
        activity = finish(third, Backend.RECIFE, 5000);
        // The button drops the automatic price from the 5000 m distance and shows the manual price
        // view.
        click(activity, R.id.btOtherValue);
        assertTrue(visible(activity, R.id.viewManualPrice));
        assertEquals("$20.00", type(activity, "2000"));
        click(activity, R.id.btInserirValor);
        assertEquals(20.0, awaitRadar(activity, third), 0);
    }
}
