/*
 * Drives the driver's message feature end to end against the test backend. Messages are created
 * remotely in the Mensagens class and pulled into SnappyStorage by AutoUpdateService. Parse pushes
 * are delivered as broadcasts, and some of them store a message too. The tests then check which
 * entries are kept, the unread count on RadarActivity, the list in MensagensActivity and the
 * screen a tapped push opens. Every remote message id is recorded so the after-hook can delete it,
 * and each push idles the main looper so its receiver has run before the next assertion.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gartara.data.Message2;
import com.gartara.data.SnappyStorage;
import com.gartara.services.AutoUpdateService;
import com.gartara.ui.PushParseActivity;
import com.gartara.ui.RadarActivity;
import com.gartara.ui.account.MensagensActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MessagesTest extends AppTest {
    /**
     * Ids of the remote messages made by message(). deleteMessages reads them so no test leaves
     * rows in the backend for the next one.
     */
    private final List<String> created = new ArrayList<>();

    @After
    public void deleteMessages() throws Exception {
        for (String id : created) {
            Backend.call("DELETE", "classes/Mensagens/" + id, null);
        }
    }

    /**
     * Creates a remote message for drivers with the given coverage list, and its body is derived
     * from the title. The returned backend id is also the local store's key, which is how stored()
     * finds the synced copy.
     */
    private String message(String title, String... coverage) throws Exception {
        String id = Backend.create("Mensagens", new JSONObject().put("destinatario", "mototaxista")
                .put("titulo", title).put("mensagem", "Texto de " + title).put("cobertura", new JSONArray(coverage)));
        created.add(id);
        return id;
    }

    /** Sends a Parse push as the push host does. */
    private void push(JSONObject payload) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload.toString()));
        // Running the queued main-looper work delivers the broadcast at once, so stored() can be
        // checked on the very next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message2 stored(String id) {
        return SnappyStorage.getInstance(app).getById(Message2.class, id);
    }

    @Test
    public void messagesAreStoredListedAndRead() throws Exception {
        logInDriver(new JSONObject());
        String city = Backend.unique("Cidade ");
        app.getPreferences().setCityName(city);
        String forCity = message(Backend.unique("Aviso "), city);
        String elsewhere = message(Backend.unique("Outra "), "Olinda");
        String kept = message("Título novo", city);
        // A local copy with an old title, marked read and carrying a note. The sync must refresh
        // the title but keep read and note, as the assertions below check.
        SnappyStorage.getInstance(app).save(new Message2(kept, "Título antigo", "Texto", true, "nota"));
        String pushId = Backend.unique("p");
        push(new JSONObject().put("alert", "Promoção hoje").put("titulo", "Promoção")
                .put("id", pushId).put("salvar", true));
        assertEquals("Promoção", stored(pushId).title);

        ActivityController<RadarActivity> home = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = home.get();
        // At this point only two messages are stored: the kept copy, which is already read, and
        // the saved push. So the single unread message counted here is the push.
        assertEquals("Você tem 1 nova mensagem não lida", text(radar, R.id.infoNewMessage));

        Robolectric.buildService(AutoUpdateService.class).create();
        // The service loads in the background, hence the wait. It ends once the city's message has
        // arrived and the kept copy carries its remote title.
        await("messages stored", () -> stored(forCity) != null && "Título novo".equals(stored(kept).title));
        // Its coverage names another city, so it is not stored once the city is known.
        assertNull(stored(elsewhere));
        assertTrue(stored(kept).read);
        assertEquals("nota", stored(kept).note);
        assertFalse(stored(forCity).read);

        click(radar, R.id.openMessages);
        home.pause().stop();
        MensagensActivity list = Robolectric.buildActivity(MensagensActivity.class, nextStarted(radar)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.title)).getText().toString());
        }
        assertTrue(titles.contains(stored(forCity).title));
        assertTrue(titles.contains("Promoção"));
        // Opening the list marks the listed messages read, which is why the resumed home reports
        // nothing new.
        assertTrue(stored(forCity).read && stored(pushId).read);

        // Back at the same home, which shows no unread count.
        home.restart().start().resume();
        assertEquals("Nenhuma mensagem nova", text(radar, R.id.infoNewMessage));
    }

    @Test
    public void openedPushShowsItsAlertAndLeadsToTheStart() throws Exception {
        // A push with only an alert still posts a notification, and the test simulates tapping it
        // below.
        push(new JSONObject().put("alert", "Nova tarifa em vigor"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The driver taps the notification.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PushParseActivity.class.getName(), opened.getComponent().getClassName());
        PushParseActivity screen = Robolectric.buildActivity(PushParseActivity.class, opened).setup().get();
        assertEquals("Nova tarifa em vigor", text(screen, R.id.textPush));
        assertFalse(visible(screen, R.id.bottomMenu));
        click(screen, R.id.btVoltar);
        Intent next = nextStarted(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP clears the activities above an existing MainActivity instead of stacking
        // another one on top.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void coverageAndPushFieldsDecideWhatIsKept() throws Exception {
        String city = Backend.unique("Cidade ");
        String other = message(Backend.unique("Outra "), "Olinda");
        // City unknown: every message for drivers is kept.
        Robolectric.buildService(AutoUpdateService.class).create();
        // With no city set, the other city's message is stored too. deleteAll then empties the
        // store so the checks with a city start from nothing.
        await("kept without a city", () -> stored(other) != null);
        SnappyStorage.getInstance(app).deleteAll(Message2.class);

        // City known: the first coverage entry decides; case and "all" count as a match.
        app.getPreferences().setCityName(city);
        String upper = message(Backend.unique("Maiúsculas "), city.toUpperCase());
        String all = message(Backend.unique("Todas "), "ALL");
        // The city is only the second coverage entry, and only the first entry is compared, so
        // this message is dropped.
        String second = message(Backend.unique("Segunda "), "Olinda", city);
        Robolectric.buildService(AutoUpdateService.class).create();
        await("kept for the city", () -> stored(upper) != null && stored(all) != null);
        assertNull(stored(other));
        assertNull(stored(second));

        // A push is kept only with salvar true; without a titulo it gets "Sem Título".
        push(new JSONObject().put("alert", "A").put("id", "p1").put("salvar", true));
        push(new JSONObject().put("alert", "B").put("id", "p2").put("salvar", false));
        push(new JSONObject().put("alert", "C").put("id", "p3"));
        // p1 carried no titulo, so the default title is used, and its body comes from the alert
        // text.
        assertEquals("Sem Título", stored("p1").title);
        assertEquals("A", stored("p1").body);
        assertNull(stored("p2"));
        assertNull(stored("p3"));
    }
}
