/*
 * Checks the credits screen reached from the account screen's recharge button. It covers the
 * credit count and the warning texts for zero, low and trial accounts, the list entries and the
 * screens they open, the out-of-credits and buy-credits flow, and the referral screen that copies
 * and shares the driver's id. Tests wait until the app has loaded the server's remote config,
 * because the referral entry and the share message come from it. A rule turns the referral entry
 * off on the server for tests whose names start with "withoutPromotion" and puts the previous
 * value back afterwards.
 */
package com.gartara;

import static com.gartara.AccountTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.gartara.ui.WebViewActivity;
import com.gartara.ui.account.ContaActivity;
import com.gartara.ui.historic.HistoricoActivity;
import com.gartara.ui.recharge.ComprarCreditos;
import com.gartara.ui.recharge.HistoricoRecargas;
import com.gartara.ui.recharge.PromotionalShareActivity;
import com.gartara.ui.recharge.RecargaActivity;
import com.gartara.ui.recharge.SemCreditos;
import com.gartara.utils.AppConstants;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.annotation.experimental.LazyApplication;

/** Credits, the out-of-credits and buying screens, and the referral code. */
public class CreditsTest extends AppTest {
    /**
     * Name of the boolean server config parameter that adds the referral entry to the credits
     * list.
     */
    private static final String PROMO = "tela_compartilhar_codigo_ativa";

    /** Tests named "withoutPromotion..." start the app with the referral entry switched off on the server. */
    @Rule
    public final TestRule promotionOff = (base, description) -> !description.getMethodName().startsWith("withoutPromotion")
            ? base : new Statement() {
        @Override
        public void evaluate() throws Throwable {
            // The current value is read first, and the finally block writes it back even when the
            // test fails, so later tests still see the seeded config.
            boolean before = Backend.call("GET", "config", null).getJSONObject("params").getBoolean(PROMO);
            setPromotion(false);
            try {
                base.evaluate();
            } finally {
                setPromotion(before);
            }
        }
    };

    private static void setPromotion(boolean on) throws Exception {
        // Only this one parameter is sent in the config update.
        Backend.call("PUT", "config", new JSONObject().put("params", new JSONObject().put(PROMO, on)));
    }

    /** Waits until the app's remote config holds the server's, which gives the share message. */
    private String awaitConfig() throws Exception {
        // The app's copy of the config arrives asynchronously; once it holds the same share
        // message as the server, the test treats the whole config as loaded.
        String message = Backend.call("GET", "config", null).getJSONObject("params").getString(AppConstants.keyShareMessage);
        await("config", () -> message.equals(app.getRemoteConfig().getShareMessage()));
        return message;
    }

    /** Opens the credits from the bottom menu. */
    private RecargaActivity openCredits() throws Exception {
        awaitConfig();
        ContaActivity account = start(ContaActivity.class, null);
        click(account, R.id.btRecharge);
        // The click only records an intent, so the credits screen is built from that intent and
        // receives exactly the extras and flags the account screen set.
        RecargaActivity credits = start(RecargaActivity.class, nextStarted(account));
        // The progress bar hides once the credits have loaded, so the assertions run only after
        // that.
        await("credits", () -> !visible(credits, R.id.progressBar));
        return credits;
    }

    private static String lastEntry(RecargaActivity credits) {
        ListView list = credits.findViewById(R.id.listRecharges);
        // The last adapter item is the referral entry when the promotion is on and recharge
        // history when it is off.
        return (String) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    @Test
    public void creditsShowTheRowAndEachEntryOpensItsScreen() throws Exception {
        logInDriver(new JSONObject().put("creditos", 12));
        RecargaActivity credits = openCredits();
        assertEquals("12", text(credits, R.id.numberCredits));
        // At 12 credits neither the warning text nor the trial text is shown, whereas 0 and 3
        // credits show the warning in zeroLowAndTrialTexts.
        assertFalse(visible(credits, R.id.textCredits) || visible(credits, R.id.textAccountTrial));
        assertEquals(12, app.getPreferences().getCredits());
        // The credits button in the bottom menu is marked selected while this screen is open.
        assertTrue(credits.findViewById(R.id.btRecharge).isSelected());
        // The seeded remote config has the referral entry on.
        assertEquals("Indique e ganhe créditos", lastEntry(credits));

        // Array order follows list positions 0 to 3, so position i must start screens[i].
        Class<?>[] screens = {HistoricoActivity.class, ComprarCreditos.class, HistoricoRecargas.class,
                PromotionalShareActivity.class};
        for (int i = 0; i < screens.length; i++) {
            ((ListView) credits.findViewById(R.id.listRecharges)).performItemClick(null, i, 0);
            assertEquals(screens[i].getName(), nextStarted(credits).getComponent().getClassName());
        }
    }

    /**
     * The rule runs this test with the referral entry switched off on the server.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void withoutPromotionTheListHasNoReferralEntry() throws Exception {
        logInDriver(new JSONObject());
        RecargaActivity credits = openCredits();
        // With the referral entry off, only three entries remain.
        assertEquals(3, ((ListView) credits.findViewById(R.id.listRecharges)).getAdapter().getCount());
        assertEquals("Histórico de recargas", lastEntry(credits));
    }

    @Test
    public void zeroLowAndTrialTexts() throws Exception {
        String id = logInDriver(new JSONObject().put("creditos", 0));
        RecargaActivity none = openCredits();
        assertEquals("0", text(none, R.id.numberCredits));
        assertEquals(app.getString(R.string.without_credits), text(none, R.id.textCredits));
        // The zero-credit warning is drawn in red.
        assertEquals(Color.RED, ((TextView) none.findViewById(R.id.textCredits)).getCurrentTextColor());

        // The row is changed on the server, and the second openCredits call builds a new screen
        // that reads the updated values.
        Backend.update("Taxista", id, new JSONObject().put("creditos", 3).put("conta_teste", true));
        RecargaActivity low = openCredits();
        assertEquals(app.getString(R.string.low_credits), text(low, R.id.textCredits));
        assertTrue(visible(low, R.id.textCredits) && visible(low, R.id.textAccountTrial));
        // The trial flag and the new credit count are copied from the server row into the
        // preferences.
        assertTrue(app.getPreferences().isTestAccount());
        assertEquals(3, app.getPreferences().getCredits());
    }

    @Test
    public void outOfCreditsLeadsToCreditsAndToTheChargingPoints() {
        SemCreditos out = start(SemCreditos.class, null);
        click(out, R.id.textSectionCredits);
        Intent credits = nextStarted(out);
        assertEquals(RecargaActivity.class.getName(), credits.getComponent().getClassName());
        // Both flags are required: the credits screen starts in a new task and clears the existing
        // one, so Back does not lead back to the out-of-credits screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, credits.getFlags());
        click(out, R.id.btBuyCredits);
        ComprarCreditos buy = start(ComprarCreditos.class, nextStarted(out));
        click(buy, R.id.btLocalRecharges);
        Intent page = nextStarted(buy);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The charging-points page opens in the in-app WebViewActivity, with its URL and title
        // passed as extras.
        assertEquals(AppConstants.urlChargingPoints, page.getStringExtra(AppConstants.keyExtraUrl));
        assertEquals("Pontos de Recarga", page.getStringExtra(AppConstants.keyTitleActivity));
    }

    @Test
    public void referralCodeIsTheDriversIdCopiedAndShared() throws Exception {
        // The referral code shown to the driver is the Taxista row id.
        String id = logInDriver(new JSONObject());
        String message = awaitConfig();
        PromotionalShareActivity share = start(PromotionalShareActivity.class, null);
        assertEquals(id, text(share, R.id.indicationCode));
        assertEquals(message, text(share, R.id.howWorks));

        click(share, R.id.btCopyCode);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copiado", lastToast());

        click(share, R.id.btSendInvite);
        Intent invite = nextStarted(share);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        String text = invite.getStringExtra(Intent.EXTRA_TEXT);
        // The whole text is passed as the failure message, so a mismatch shows what was shared;
        // the text must quote the id and also end with it as the indcode parameter.
        assertTrue(text, text.contains("código de indicação '" + id + "'") && text.endsWith("indcode=" + id));
    }
}
