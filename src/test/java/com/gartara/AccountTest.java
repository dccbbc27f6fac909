/*
 * Robolectric tests that drive the account list, profile, settings, fares and update screens
 * against the test backend. Each test starts real activities with start, follows the intents they
 * launch through nextStarted, and checks views, toasts, dialogs, and the rows the backend holds
 * afterwards. Screens that load from the server are awaited until their loading view or progress
 * bar changes. installAppFor decides which view intents can resolve, and that is what chooses
 * between the store app and the store's web page.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.gartara.ui.UpdateAppAcitvity;
import com.gartara.ui.WebViewActivity;
import com.gartara.ui.account.ConfiguracoesActivity;
import com.gartara.ui.account.ContaActivity;
import com.gartara.ui.account.MensagensActivity;
import com.gartara.ui.account.PerfilActivity;
import com.gartara.ui.account.TarifasActivity;
import com.gartara.ui.historic.HistoricoActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The account screens (profile, settings, fares) and the update screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {
    /**
     * The web fallback for this app's store page; tests register a handler for it, so the fallback
     * can start without throwing.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.gartara";

    /**
     * setup takes the activity through create, start and resume, so its views are laid out and its
     * listeners set.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the account screen from the bottom menu of another menu screen. */
    private ContaActivity openAccount() {
        // The account screen is reached through another menu screen, so the intent under test is
        // the one the bottom menu builds.
        HistoricoActivity history = start(HistoricoActivity.class, null);
        click(history, R.id.btConta);
        ContaActivity account = start(ContaActivity.class, nextStarted(history));
        // Checks that the menu shows and that the account button is marked, as MasterActivity does
        // for a non-zero menu id.
        assertTrue(visible(account, R.id.bottomMenu) && account.findViewById(R.id.btConta).isSelected());
        return account;
    }

    /** With checkActivities on, an intent no app handles throws; an app here handles this page. */
    private void installAppFor(String page) {
        shadowOf(app).checkActivities(true);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "viewer";
        handler.activityInfo.name = "Viewer";
        // Only an ACTION_VIEW of exactly this URI resolves; a market URI without a handler of its
        // own still throws.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), handler);
    }

    @Test
    public void accountEntriesOpenWhatTheirSwitchSays() throws Exception {
        installAppFor(STORE);
        ContaActivity account = openAccount();
        ListView list = account.findViewById(R.id.listOptionsAccount);
        // Ten entries: the first seven are checked in the loop by the screen they open, then 7 is
        // the store, 8 the about dialog and 9 the contact page.
        assertEquals(10, list.getAdapter().getCount());
        Class<?>[] screens = {PerfilActivity.class, ConfiguracoesActivity.class, MensagensActivity.class,
                TarifasActivity.class, WebViewActivity.class, WebViewActivity.class, WebViewActivity.class};
        // Null rows skip the page check; the three web pages must carry the title and URL given
        // here.
        String[][] pages = {null, null, null, null, {"Manual de conduta", AppConstants.urlConductManual},
                {"Manual de uso", AppConstants.urlUsageManual}, {"Dúvidas Frequentes", AppConstants.urlFaq}};
        for (int i = 0; i < screens.length; i++) {
            // The view is null and position and id are both i, so the list's click listener works
            // from the position alone.
            list.performItemClick(null, i, i);
            Intent next = nextStarted(account);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (pages[i] != null) {
                WebViewActivity page = start(WebViewActivity.class, next);
                assertEquals(pages[i][0], page.getActionBar().getTitle());
                // getLastLoadedUrl gives the page the WebView was actually told to load, not just
                // the extra it was passed.
                assertEquals(pages[i][1], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            }
        }
        // No store app here: the store's web page opens instead.
        list.performItemClick(null, 7, 7);
        assertEquals(STORE, nextStarted(account).getDataString());

        list.performItemClick(null, 8, 8);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sobre o app", shadowOf(about).getTitle());
        assertEquals("Versão do aplicativo 1.0", shadowOf(about).getMessage());

        list.performItemClick(null, 9, 9);
        // Only the extras are asserted here: the contact entry passes its title and URL to the
        // screen that shows them.
        Intent contact = nextStarted(account);
        assertEquals("Fale conosco", contact.getStringExtra(AppConstants.keyTitleActivity));
        assertEquals(AppConstants.urlContactDriver, contact.getStringExtra(AppConstants.keyExtraUrl));
    }

    @Test
    public void storeEntryOpensTheStoreAppWhenThereIsOne() {
        installAppFor(STORE);
        // With both URIs resolvable the market intent no longer throws, so no fallback runs.
        installAppFor("market://details?id=com.gartara");
        ContaActivity account = openAccount();
        ((ListView) account.findViewById(R.id.listOptionsAccount)).performItemClick(null, 7, 7);
        assertEquals("market://details?id=com.gartara", nextStarted(account).getDataString());
    }

    /** The gallery's row of the picked image: stored turned by 90 degrees, a PNG. */
    public static class Gallery extends ContentProvider {
        static final Uri PHOTO = Uri.parse("content://com.gartara.test.gallery/images/1");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The row has one value, so the query must ask for exactly one column; with more,
            // addRow throws.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{90});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update are stubs: nothing is stored and nothing changes.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void profileLoadsTheRowAndSavesItsEditsAndNewPhoto() throws Exception {
        // Fields are stored under the row's own keys; the year goes in as a number and is shown as
        // text.
        String id = logInDriver(new JSONObject().put("celular", "81999990000").put("numero_alvara", "A-1")
                .put("placa", "ABC1D23").put("modeloMoto", "CG 160").put("ano", 2015));
        PerfilActivity profile = start(PerfilActivity.class, new Intent(app, PerfilActivity.class));
        // The profile loads from the server, so the test waits for its view before reading fields.
        await("profile", () -> visible(profile, R.id.viewPerfil));
        assertEquals("Seu identificador é: " + id, text(profile, R.id.codigoTaxista));
        assertEquals("Motorista Teste", text(profile, R.id.editNome));
        assertEquals("A-1", text(profile, R.id.numeroAlvara));
        assertEquals("2015", text(profile, R.id.textAno));
        // The phone field stays disabled until the edit button puts the screen into editing.
        assertFalse(profile.findViewById(R.id.editCelular).isEnabled());

        // The first press of btEditData starts editing; the second press below saves.
        click(profile, R.id.btEditData);
        String[] edits = {"81988887777", "B-2", "XYZ9A87", "Fan 125", "2019"};
        int[] fields = {R.id.editCelular, R.id.numeroAlvara, R.id.textPlaca, R.id.textModeloMoto, R.id.textAno};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) profile.findViewById(fields[i])).setText(edits[i]);
        }
        Robolectric.setupContentProvider(Gallery.class, "com.gartara.test.gallery");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG; with the 90 degree rotation from Gallery, the screen must show it 30
        // wide and 40 high.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves these PNG bytes whenever the screen opens Gallery.PHOTO.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Gallery.PHOTO,
                () -> new ByteArrayInputStream(png.toByteArray()));
        click(profile, R.id.viewChangePhoto);
        Intent pick = nextStarted(profile);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked URI to the screen as if the gallery had returned it.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.PHOTO));
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.fotoMototaxista)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());

        click(profile, R.id.btEditData);
        await("saved", () -> "Informações atualizadas com sucesso!".equals(lastToast()));
        JSONObject row = Backend.get("Taxista", id);
        assertEquals("81988887777", row.getString("celular"));
        assertEquals("B-2", row.getString("numero_alvara"));
        assertEquals("XYZ9A87", row.getString("placa"));
        assertEquals("Fan 125", row.getString("modeloMoto"));
        assertEquals(2019, row.getInt("ano"));
        // The uploaded file is read back from its URL, and its turned size shows the rotation was
        // applied before upload, not only on screen.
        try (InputStream in = new URL(row.getJSONObject("foto").getString("url")).openStream()) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(30, saved.getWidth());
            assertEquals(40, saved.getHeight());
        }
    }

    @Test
    public void profileWithoutAYearSavesTheOtherFields() throws Exception {
        // A row with no extra fields leaves the year blank, and the save must accept that.
        String id = logInDriver(new JSONObject());
        PerfilActivity profile = start(PerfilActivity.class, new Intent(app, PerfilActivity.class));
        await("profile", () -> visible(profile, R.id.viewPerfil));
        assertEquals("", text(profile, R.id.textAno));
        click(profile, R.id.btEditData);
        ((EditText) profile.findViewById(R.id.editCelular)).setText("81977776666");
        click(profile, R.id.btEditData);
        await("saved", () -> "Informações atualizadas com sucesso!".equals(lastToast()));
        // Only the phone is checked; what matters is that a blank year does not stop the save.
        assertEquals("81977776666", Backend.get("Taxista", id).getString("celular"));
    }

    @Test
    public void settingsLoadAndSaveTheFourOptionsAndTheDistance() throws Exception {
        // Cap and credit are set; debit and vouchers are absent, which loads as unchecked.
        String id = logInDriver(new JSONObject().put("touca_descartavel", true).put("maquina_credito", true));
        ConfiguracoesActivity settings = start(ConfiguracoesActivity.class, new Intent(app, ConfiguracoesActivity.class));
        await("settings", () -> !visible(settings, R.id.progressBar));
        int[] boxes = {R.id.checkBoxCap, R.id.checkMaquinaDebito, R.id.checkMaquinaCredito, R.id.checkBoxVouchers};
        boolean[] loaded = {true, false, true, false};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            assertEquals(loaded[i], box.isChecked());
            assertFalse(box.isEnabled());
        }
        // The boxes stay disabled until btUpdateInfo turns editing on; the second press below
        // saves.
        click(settings, R.id.btUpdateInfo);
        for (int box : boxes) {
            // One click toggles each box, so {true, false, true, false} becomes {false, true,
            // false, true}, the values checked on the row below.
            click(settings, box);
        }
        ((SeekBar) settings.findViewById(R.id.seekBar)).setProgress(15);
        assertEquals("15km", text(settings, R.id.textDistance));
        click(settings, R.id.btUpdateInfo);
        await("saved", () -> "Informações atualizadas com sucesso!".equals(lastToast()));

        JSONObject row = Backend.get("Taxista", id);
        assertFalse(row.getBoolean("touca_descartavel"));
        assertTrue(row.getBoolean("maquina_debito"));
        assertFalse(row.getBoolean("maquina_credito"));
        assertTrue(row.getBoolean("vouchers"));
        // The distance is kept in the local preferences rather than on the row, and a fresh screen
        // reads it back from there.
        assertEquals(15, app.getPreferences().getSearchDistance());
        ConfiguracoesActivity again = start(ConfiguracoesActivity.class, new Intent(app, ConfiguracoesActivity.class));
        assertEquals(15, ((SeekBar) again.findViewById(R.id.seekBar)).getProgress());
        assertEquals("15km", text(again, R.id.textDistance));
    }

    private TarifasActivity faresOf(String id, String city) throws Exception {
        // Points the driver's row at the city on the server; the app learns of it only through
        // initDriver.
        Backend.update("Taxista", id, new JSONObject().put("cidade", Backend.pointer("Cidade", city)));
        app.initDriver();
        // The fares screen reads the city from the preferences, so the test waits until initDriver
        // has stored it.
        await("city", () -> city.equals(app.getPreferences().getCityId()));
        TarifasActivity fares = start(TarifasActivity.class, new Intent(app, TarifasActivity.class));
        await("fares", () -> !visible(fares, R.id.progressBar));
        return fares;
    }

    @Test
    public void faresFollowTheCityFlags() throws Exception {
        String id = logInDriver(new JSONObject());
        // Taximeter with per-km fares and schedules (hours shown minus 3).
        TarifasActivity fares = faresOf(id, Backend.RECIFE);
        assertTrue(visible(fares, R.id.viewTaximeterActive) && !visible(fares, R.id.viewManualPrice));
        int[] views = {R.id.priceBase, R.id.priceBase2, R.id.priceKm1, R.id.priceKm2, R.id.priceMinimum, R.id.priceMinimum2};
        // Prices use a comma for decimals and a space after the currency sign.
        String[] recife = {"R$ 3,00", "R$ 3,00", "R$ 2,00", "R$ 2,50", "R$ 6,00", "R$ 7,00"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(recife[i], text(fares, views[i]));
        }
        assertEquals("Bandeira 1 (das 6h às 20h)", text(fares, R.id.textBandeira1));
        assertEquals("Bandeira 2 (a partir das 20h)", text(fares, R.id.textBandeira2));

        // Taximeter with a fixed fare: only the two flag prices show.
        TarifasActivity fixed = faresOf(id, Backend.OLINDA);
        assertTrue(visible(fixed, R.id.viewTaximeterActive));
        assertEquals("R$ 8,00", text(fixed, R.id.priceBase));
        assertEquals("R$ 10,00", text(fixed, R.id.priceBase2));
        // From index 2 on, the per-km and minimum rows are hidden through their parent views.
        for (int i = 2; i < views.length; i++) {
            assertEquals(android.view.View.GONE, ((android.view.View) fixed.findViewById(views[i]).getParent()).getVisibility());
        }

        // No taximeter: the price is typed at the end of the race.
        TarifasActivity manual = faresOf(id, Backend.JOAO_PESSOA);
        // Manual pricing shows its own view in place of the taximeter block.
        assertTrue(visible(manual, R.id.viewManualPrice) && !visible(manual, R.id.viewTaximeterActive));
    }

    @Test
    public void updateScreenOpensTheStorePage() {
        installAppFor(STORE);
        HistoricoActivity current = start(HistoricoActivity.class, null);
        // openUpdateScreen finishes the current screen as it starts the update screen.
        AppHelper.openUpdateScreen(current);
        assertTrue(current.isFinishing());
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateAppAcitvity.class.getName(), update.getComponent().getClassName());
        UpdateAppAcitvity screen = start(UpdateAppAcitvity.class, update);
        // Only the web page resolves here, so the market intent throws and the button falls back
        // to the web page.
        click(screen, R.id.btAtualizar);
        assertEquals(STORE, nextStarted(screen).getDataString());
    }
}
