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
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

/** Job 9: finishing the race (FinalizarCorrida). */
public class FinishRaceTest extends RaceTest {

    /** FinalizarCorrida as MapRace opens it, once the price shows. */
    private FinalizarCorrida finish(String raceId) throws Exception {
        Intent intent = new Intent(app, FinalizarCorrida.class).putExtra(AppConstants.keyRaceIdExtra, raceId);
        FinalizarCorrida activity = Robolectric.buildActivity(FinalizarCorrida.class, intent).setup().get();
        await("price", () -> visible(activity, R.id.viewAutomaticPrice) || visible(activity, R.id.viewManualPrice));
        return activity;
    }

    private static JSONArray ratings(String raceId) throws Exception {
        String where = new JSONObject().put("corrida", Backend.pointer("Corrida", raceId)).toString();
        return Backend.call("GET", "classes/AvaliacaoCorrida?where=" + URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
    }

    private void awaitRadar(FinalizarCorrida activity) throws Exception {
        await("radar", () -> activity.isFinishing());
        assertEquals(RadarActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(prefs().isFlagEnabled());
        assertFalse(prefs().isStatusFlag());
    }

    @Test
    public void trackedDistanceGivesPriceAndRatingIsSaved() throws Exception {
        String raceId = acceptedRace();
        prefs().setAuxString(Backend.RECIFE);
        // 5 km tracked by LocationService.
        SnappyStorage.getInstance(app).save(new NamedAmount(raceId, 5000));

        FinalizarCorrida activity = finish(raceId);
        assertEquals("R$ 13.00", text(activity, R.id.totalRace));
        ((RatingBar) activity.findViewById(R.id.ratingCorrida)).setRating(4);
        ((EditText) activity.findViewById(R.id.editComment)).setText("Passageira pontual");
        click(activity, R.id.btInserirValor);
        awaitRadar(activity);

        JSONObject race = Backend.get("Corrida", raceId);
        assertEquals(13.0, race.getDouble("total"), 0);
        assertEquals(RideStatus.statusIdFinished, race.getJSONObject("status").getString("objectId"));
        JSONObject rating = ratings(raceId).getJSONObject(0);
        assertEquals(4, rating.getInt("avaliacao_mototaxista_passageiro"));
        assertEquals("Passageira pontual", rating.getString("comentarios_mototaxista"));
        assertNull(SnappyStorage.getInstance(app).getById(NamedAmount.class, raceId));
        await("unpinned", () -> ParseQuery.getQuery("Corrida").fromLocalDatastore()
                .whereEqualTo("objectId", raceId).count() == 0);
    }

    /** Types digits one by one, as on the number keyboard. */
    private static String type(FinalizarCorrida activity, String digits) {
        EditText price = activity.findViewById(R.id.editValor);
        price.setText("");
        for (char digit : digits.toCharArray()) {
            price.append(String.valueOf(digit));
        }
        return price.getText().toString();
    }

    @Test
    public void typedPriceWithoutDistanceOrOnError() throws Exception {
        // No tracked distance: the typed price, no rating.
        String raceId = acceptedRace();
        FinalizarCorrida activity = finish(raceId);
        assertTrue(visible(activity, R.id.viewManualPrice));
        click(activity, R.id.btInserirValor);
        assertEquals("Para finalizar insira o valor total da corrida", lastToast());
        assertEquals("R$ 12,34", type(activity, "1234"));
        click(activity, R.id.btInserirValor);
        awaitRadar(activity);
        assertEquals(12.34, Backend.get("Corrida", raceId).getDouble("total"), 0);
        assertEquals(0, ratings(raceId).length());

        // calculatePrice's error (no taximeter in the city): below R$1 asks, "Corrigir" lets it be retyped.
        prefs().setAuxString(Backend.JOAO_PESSOA);
        String second = acceptedRace();
        SnappyStorage.getInstance(app).save(new NamedAmount(second, 5000));
        activity = finish(second);
        assertTrue(visible(activity, R.id.viewManualPrice));
        assertEquals("R$ 0,50", type(activity, "50"));
        click(activity, R.id.btInserirValor);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Esta corrida custou R$ 0.5", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(Backend.get("Corrida", second).has("total"));
        // Above R$50 asks too; "Sim" saves it.
        assertEquals("R$ 75,00", type(activity, "7500"));
        click(activity, R.id.btInserirValor);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRadar(activity);
        assertEquals(75.0, Backend.get("Corrida", second).getDouble("total"), 0);

        // "Outro valor" drops the automatic price for the typed one.
        prefs().setAuxString(Backend.RECIFE);
        String third = acceptedRace();
        SnappyStorage.getInstance(app).save(new NamedAmount(third, 5000));
        activity = finish(third);
        assertTrue(visible(activity, R.id.viewAutomaticPrice));
        click(activity, R.id.btOtherValue);
        assertTrue(visible(activity, R.id.viewManualPrice));
        type(activity, "2000");
        click(activity, R.id.btInserirValor);
        awaitRadar(activity);
        assertEquals(20.0, Backend.get("Corrida", third).getDouble("total"), 0);
    }
}
