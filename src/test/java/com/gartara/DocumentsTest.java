/*
 * Drives the document upload screen from picking photos to the files saved on the server. A test
 * content provider and an input stream registered on the content resolver serve a 40×30 PNG as
 * every picked image. Each document row is answered with that image, and the test then downloads
 * the files stored on the driver's Taxista row to check which fields were filled and whether the
 * image was rotated. The rows shown depend on the regularized preference: a driver who is not
 * regularized sends foto, antecedentes_criminais and documento_moto and is logged out afterwards,
 * while a regularized driver sends alvara, cnh and comprovante_residencia and keeps the session. A
 * failed send must leave the driver signed in on the screen.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartara.ui.DocumentosActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The driver picks a photo per document and sends them onto the Taxista row. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends AppTest {

    /** The gallery's provider: the picked image's ORIENTATION column and its type (the bytes: ShadowContentResolver). */
    public static class Gallery extends ContentProvider {
        static Integer orientation;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection is ignored and the cursor holds only the ORIENTATION column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            // A null orientation yields an empty cursor, so the image carries no rotation and is
            // sent at its stored size.
            if (orientation != null) {
                cursor.addRow(new Object[]{orientation});
            }
            return cursor;
        }

        /**
         * Every uri reports a PNG type.
         */
        @Override public String getType(Uri uri) { return "image/png"; }

        /**
         * The write operations do nothing, since the screen only reads from the gallery.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The uri uses the provider's authority, so query and getType reach Gallery while the bytes
     * come from the supplier registered below.
     */
    private static final Uri PICKED = Uri.parse("content://com.gartara.test.gallery/images/1");

    @Before
    public void gallery() throws Exception {
        // The image is 40 wide and 30 high; with orientation 90 the saved file comes back 30×40,
        // which is how the tests detect rotation.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Only the image size is checked later, not its colour.
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Gallery.orientation = 90;
        Robolectric.setupContentProvider(Gallery.class, "com.gartara.test.gallery");
        // The supplier builds a new stream on every open, so the same picked uri can be read once
        // for each of the three picks.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(PICKED,
                () -> new ByteArrayInputStream(png.toByteArray()));
    }

    /** Taps a document's row and answers the picker with the gallery's image. */
    private static void pick(Activity activity, int row) {
        click(activity, row);
        // Tapping a row must start a picker for a result; the assertion checks that it uses
        // ACTION_PICK.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        // Clearing the started list means a later nextStarted sees only what the screen starts
        // after sending, such as MainActivity on logout.
        shadowOf(activity).clearNextStartedActivities();
    }

    private static AlertDialog awaitDialog(String title) throws Exception {
        // The latest dialog is null until one is shown, and an earlier dialog may still be the
        // latest, so the title must also match.
        await(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Bitmap download(JSONObject file) throws Exception {
        // A Parse file field holds a url, which is downloaded and decoded to check the stored
        // image's size.
        try (InputStream in = new URL(file.getString("url")).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void driverOfCityNotRegularizedSendsDocumentsAndIsLoggedOut() throws Exception {
        // OLINDA moves the driver into a seeded city whose fixed fare is not regularized.
        String id = logInDriver(new JSONObject().put("cidade", Backend.pointer("Cidade", Backend.OLINDA)));
        // as after the sign-up: the row is the driver's own
        String userId = Backend.get("Taxista", id).getJSONObject("user").getString("objectId");
        // The row is given an ACL granting read and write to its own user, since the app saves the
        // documents as the logged-in user rather than with the master key.
        Backend.update("Taxista", id, new JSONObject().put("ACL", new JSONObject().put(userId,
                new JSONObject().put("read", true).put("write", true))));
        app.getPreferences().setRegularized(false);
        DocumentosActivity activity = Robolectric.buildActivity(DocumentosActivity.class).setup().get();
        // When the driver is not regularized, the alvara row shows the criminal-record label and
        // the documento_moto row is visible.
        assertEquals("Antecedentes Criminais", text(activity, R.id.text_alvara));
        assertTrue(visible(activity, R.id.relative_documento_moto));

        pick(activity, R.id.relative_foto_rosto);
        pick(activity, R.id.relative_alvara);
        pick(activity, R.id.relative_documento_moto);
        click(activity, R.id.btEnviar);

        awaitDialog("Cadastro realizado com sucesso");
        JSONObject taxista = Backend.get("Taxista", id);
        for (String field : new String[]{"foto", "antecedentes_criminais", "documento_moto"}) {
            Bitmap sent = download(taxista.getJSONObject(field));
            // Each file is 30 wide and 40 high, the 40×30 source turned by the 90 degrees that the
            // gallery reported.
            assertEquals(field, 30, sent.getWidth());
            assertEquals(field, 40, sent.getHeight());
        }
        // Documents this screen did not offer are left unset on the row.
        assertFalse(taxista.has("alvara") || taxista.has("cnh") || taxista.has("comprovante_residencia"));

        // The neutral button on the success dialog logs the driver out and returns to
        // MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await("logout", () -> ParseUser.getCurrentUser() == null);
        assertFalse(app.getPreferences().isLoggedIn());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void regularizedDriverSendsOnlyPickedDocumentsUnderTheirFields() throws Exception {
        String id = logInDriver(new JSONObject());
        app.getPreferences().setRegularized(true);
        // With no orientation row, the images are saved at their original 40×30 size.
        Gallery.orientation = null;
        DocumentosActivity activity = Robolectric.buildActivity(DocumentosActivity.class).setup().get();
        assertEquals("Alvará", text(activity, R.id.text_alvara));
        assertFalse(visible(activity, R.id.relative_documento_moto));

        click(activity, R.id.relative_foto_rosto);
        // Cancelling the face-photo picker leaves that document empty, so foto is never sent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        pick(activity, R.id.relative_alvara);
        pick(activity, R.id.relative_cnh);
        pick(activity, R.id.relative_residencia);
        click(activity, R.id.btEnviar);

        awaitDialog("Cadastro realizado com sucesso");
        JSONObject taxista = Backend.get("Taxista", id);
        for (String field : new String[]{"alvara", "cnh", "comprovante_residencia"}) {
            Bitmap sent = download(taxista.getJSONObject(field));
            assertEquals(field, 40, sent.getWidth());
            assertEquals(field, 30, sent.getHeight());
        }
        // foto is missing because its pick was cancelled; the other two fields belong to rows
        // hidden for regularized drivers.
        assertFalse(taxista.has("foto") || taxista.has("antecedentes_criminais") || taxista.has("documento_moto"));
    }

    @Test
    public void failedSendKeepsTheDriverOnTheScreen() throws Exception {
        logInDriver(new JSONObject());
        // No Taxista row has this id, so the send fails and the error dialog appears.
        app.getPreferences().setTaxistaId("semTaxista1");
        DocumentosActivity activity = Robolectric.buildActivity(DocumentosActivity.class).setup().get();
        // Back is blocked on this screen, so the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        pick(activity, R.id.relative_cnh);
        click(activity, R.id.btEnviar);
        awaitDialog("Ops!").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the error dialog is dismissed, nothing new is started and the session and
        // logged-in flag stay as they were.
        assertNull(nextStarted(activity));
        assertTrue(app.getPreferences().isLoggedIn());
        assertTrue(ParseUser.getCurrentUser() != null);
    }
}
