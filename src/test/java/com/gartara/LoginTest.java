/*
 * Drives MainActivity's login form against the test backend and checks where each kind of driver
 * ends up. An active driver reaches the radar. A wrong password or empty field gets a toast, and
 * an inactive or blocked driver gets an alert. fillLogin starts the activity, types the
 * credentials and clicks the button. The login finishes asynchronously, so tests await its visible
 * result before asserting. assertStays bundles what every refused attempt must show: the activity
 * still open, nothing started, and no stored login.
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

import com.gartara.ui.CadastroActivity;
import com.gartara.ui.RadarActivity;
import com.gartara.ui.RecuperarSenhar;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    private MainActivity fillLogin(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editSenha)).setText(password);
        // The click only starts the login; callers wait for its outcome.
        click(activity, R.id.btEntrar);
        return activity;
    }

    @Test
    public void activeDriverLogsInAndOpensRadar() throws Exception {
        String email = Backend.unique("ana") + "@test.example";
        String id = Backend.createDriver(email, "segredo1", new JSONObject());

        MainActivity activity = fillLogin(email, "segredo1");
        // The activity finishes itself once it has opened the radar.
        await("radar", () -> activity.isFinishing());

        Intent next = nextStarted(activity);
        assertEquals(RadarActivity.class.getName(), next.getComponent().getClassName());
        // The preferences keep the id of the driver's backend row, the one createDriver returned.
        assertEquals(id, app.getPreferences().getTaxistaId());
        assertTrue(app.getPreferences().isLoggedIn());
    }

    @Test
    public void loggedInDriverGoesStraightToRadar() throws Exception {
        logInDriver(new JSONObject());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With a session already stored, the activity forwards during setup without any form being
        // submitted.
        assertTrue(activity.isFinishing());
        assertEquals(RadarActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsGetTheirMessageAndStay() throws Exception {
        String email = Backend.unique("bia") + "@test.example";
        Backend.createDriver(email, "segredo1", new JSONObject());

        MainActivity wrong = fillLogin(email, "errada1");
        await("refusal", () -> "E-mail ou senha inválidos".equals(lastToast()));
        assertStays(wrong);

        MainActivity empty = fillLogin(email, "");
        // The toast is already showing right after the click, with no wait.
        assertEquals("Preencha o e-mail e a senha", lastToast());
        assertStays(empty);

        // the links of the form
        click(empty, R.id.textCadastro);
        // The form's two links each start their own activity.
        assertEquals(CadastroActivity.class.getName(), nextStarted(empty).getComponent().getClassName());
        click(empty, R.id.textRecuperarSenha);
        assertEquals(RecuperarSenhar.class.getName(), nextStarted(empty).getComponent().getClassName());
    }

    @Test
    public void inactiveOrBlockedDriverIsRefusedAndLoggedOut() throws Exception {
        // Each case pairs the flag set on the driver's row with the alert message expected.
        String[][] cases = {
                {"ativo", "Seu cadastro ainda está em análise. Você será avisado quando for aprovado."},
                {"blocked", "Sua conta está bloqueada. Entre em contato conosco."}};
        for (String[] c : cases) {
            String email = Backend.unique("caio") + "@test.example";
            // The first case sets ativo to false, the second sets blocked to true.
            JSONObject extra = c[0].equals("ativo") ? new JSONObject().put("ativo", false)
                    : new JSONObject().put("blocked", true);
            Backend.createDriver(email, "segredo1", extra);

            MainActivity activity = fillLogin(email, "segredo1");
            await("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && c[1].equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Acesso não permitido", shadowOf(dialog).getTitle().toString());
            // The password is right, so the refusal follows a sign-in. The app then logs the user
            // out asynchronously, hence the wait.
            await("logout", () -> ParseUser.getCurrentUser() == null);
            assertStays(activity);
            // The driver id is cleared to an empty string, not null.
            assertEquals("", app.getPreferences().getTaxistaId());
        }
    }

    private void assertStays(MainActivity activity) {
        assertFalse(activity.isFinishing());
        assertNull(nextStarted(activity));
        assertFalse(app.getPreferences().isLoggedIn());
    }
}
