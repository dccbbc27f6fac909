package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.gartara.ui.RadarActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    private MainActivity fillLogin(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editSenha)).setText(password);
        click(activity, R.id.btEntrar);
        return activity;
    }

    @Test
    public void activeDriverLogsInAndOpensRadar() throws Exception {
        String email = Backend.unique("ana") + "@test.example";
        String id = Backend.createDriver(email, "segredo1", new JSONObject());

        MainActivity activity = fillLogin(email, "segredo1");
        await("radar", () -> activity.isFinishing());

        Intent next = nextStarted(activity);
        assertEquals(RadarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, app.getPreferences().getTaxistaId());
        assertTrue(app.getPreferences().isLoggedIn());
    }
}
