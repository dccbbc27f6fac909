/*
 * Checks the password reset screen RecuperarSenhar: an address is typed and sent, then the tests
 * assert the toast, whether the test backend recorded a reset mail, and whether the screen closed.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.gartara.ui.RecuperarSenhar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The driver asks for a password reset mail. */
public class PasswordRecoveryTest extends AppTest {

    /**
     * Scans every mail the test backend recorded. It returns true only for a mail of kind
     * passwordReset addressed to exactly this address.
     */
    private static boolean mailSentTo(String email) throws Exception {
        JSONArray mails = Backend.mails();
        for (int i = 0; i < mails.length(); i++) {
            JSONObject mail = mails.getJSONObject(i);
            if (email.equals(mail.optString("to")) && "passwordReset".equals(mail.optString("kind"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a fresh screen on each call, types the address and taps send. Any request runs
     * asynchronously, so callers wait for the toast.
     */
    private RecuperarSenhar send(String email) {
        RecuperarSenhar activity = Robolectric.buildActivity(RecuperarSenhar.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        click(activity, R.id.buttonEnviar);
        return activity;
    }

    @Test
    public void validEmailGetsTheResetMail() throws Exception {
        String email = Backend.unique("dani") + "@test.example";
        Backend.createDriver(email, "segredo1", new JSONObject());

        RecuperarSenhar activity = send(email);
        await("sent", () -> "E-mail enviado com sucesso".equals(lastToast()));
        assertTrue(mailSentTo(email));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidEmailGetsItsMessageAndNothingIsSent() throws Exception {
        // A space stands where the @ should be, so the address is rejected before any request is
        // made.
        String typed = Backend.unique("eva") + " test.example";
        RecuperarSenhar activity = send(typed);
        assertEquals("Digite um e-mail válido", lastToast());
        assertFalse(activity.isFinishing());
        // the request never started: no progress dialog, no mail
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(mailSentTo(typed));
    }

    @Test
    public void unknownEmailGetsTheFailureMessage() throws Exception {
        String email = Backend.unique("ninguem") + "@test.example";
        RecuperarSenhar activity = send(email);
        // The expected toast ends with a space, and equals() needs it exactly. The screen finishes
        // on failure as well as on success.
        await("failure", () -> "Falha ao enviar e-mail ".equals(lastToast()));
        assertFalse(mailSentTo(email));
        assertTrue(activity.isFinishing());
    }
}
