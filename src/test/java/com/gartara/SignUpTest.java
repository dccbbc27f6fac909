/*
 * Drives the driver sign-up form, CadastroActivity, under Robolectric against the backend. Each
 * test opens the form, picks a state and a city in its place dialog, fills the fields and presses
 * register. It then checks either the toast or alert the form shows, or the Taxista record the
 * backend now holds. The helpers share the found dialog through placeDialog and the generated CPF
 * through cpf, so openForm must run before spinner or chooseCity, and fillForm before anything
 * reads cpf. Estado and Cidade records that a test creates are tracked in stateId and cityId and
 * deleted after each test.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import com.gartara.ui.CadastroActivity;
import com.gartara.ui.DocumentosActivity;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SignUpTest extends AppTest {

    /**
     * The shown dialog that holds the state spinner. openForm sets it, and spinner and chooseCity
     * read it.
     */
    private Dialog placeDialog;
    /**
     * The unformatted CPF that fillForm last typed, kept for comparing with the backend and for
     * making the CPF taken.
     */
    private String cpf;
    /**
     * Ids of an Estado and a Cidade that a test created, or null. JUnit builds a new instance for
     * each test, so they start null every time.
     */
    private String stateId, cityId;

    /** The state and city a test made go again: the form lists states with Parse's default limit of 100. */
    @After
    public void deletePlace() throws Exception {
        if (stateId != null) {
            // The city goes first, as it holds a pointer to the state.
            if (cityId != null) {
                Backend.call("DELETE", "classes/Cidade/" + cityId, null);
            }
            Backend.call("DELETE", "classes/Estado/" + stateId, null);
        }
    }

    /** A CPF no driver has yet (the backend refuses a taken one): nine random digits and their check digits. */
    private static String newCpf() {
        StringBuilder digits = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 9; i++) {
            digits.append(random.nextInt(10));
        }
        // Appends the two check digits. The 10th weighs the first nine digits from 10 down to 2,
        // and the 11th weighs the first ten from 11 down to 2.
        for (int n = 9; n < 11; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += (digits.charAt(i) - '0') * (n + 1 - i);
            }
            // A remainder of 0 or 1 gives the digit 0, and any other remainder r gives 11 - r. For
            // 529982247 the sum is 295, 295 % 11 = 9, so the digit is 2. Over 5299822472 the sum
            // is 347, the remainder is 6, so the digit is 5. The result, 52998224725, is the CPF
            // the order test types as valid.
            digits.append(11 - sum % 11 >= 10 ? 0 : 11 - sum % 11);
        }
        return digits.toString();
    }

    /** Opens the form and waits for the state list of the city dialog. */
    private CadastroActivity openForm() throws Exception {
        // setup takes the activity to resumed, and by then the form has shown its place dialog.
        CadastroActivity activity = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        // The last shown dialog that has a state spinner wins. If none has one, placeDialog stays
        // null and spinner fails on it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.selectEstado) != null) {
                placeDialog = d;
            }
        }
        // States load from the backend asynchronously, so the spinner has no adapter until they
        // arrive.
        await("states", () -> spinner(R.id.selectEstado).getAdapter() != null);
        return activity;
    }

    private Spinner spinner(int id) {
        return (Spinner) placeDialog.findViewById(id);
    }

    private static List<String> names(SpinnerAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is cast to String, and a null item, like the first state slot, stays null.
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /** Picks a state, then a city, in the dialog, and continues. */
    private void chooseCity(String state, String city) throws Exception {
        Spinner states = spinner(R.id.selectEstado);
        // Selecting a state makes the form load that state's cities. The wait passes only once the
        // wanted city is listed, so a stale adapter left by an earlier state does not satisfy it.
        states.setSelection(names(states.getAdapter()).indexOf(state));
        await("cities of " + state, () -> spinner(R.id.selectCidade).getAdapter() != null
                && names(spinner(R.id.selectCidade).getAdapter()).contains(city));
        Spinner cities = spinner(R.id.selectCidade);
        cities.setSelection(names(cities.getAdapter()).indexOf(city));
        // Runs the selection listeners posted to the main looper before Continue is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        placeDialog.findViewById(R.id.btContinuarCidade).performClick();
        // Runs whatever Continue posted before the test goes on to check the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Gives null when no alert dialog has been shown; otherwise the message, which
        // String.valueOf turns into "null" if it is missing.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * setText fires the field's text watchers, which is how the phone and CPF fields come to be
     * formatted in the asserts.
     */
    private static void type(CadastroActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String fillForm(CadastroActivity activity) {
        // A fresh valid CPF and a unique e-mail on every call, since the backend refuses ones
        // already taken.
        cpf = newCpf();
        String email = Backend.unique("novo") + "@test.example";
        type(activity, R.id.editNome, "João Silva");
        type(activity, R.id.editCelular, "81999998888");
        type(activity, R.id.editEmail, email);
        type(activity, R.id.editSenha, "segredo1");
        type(activity, R.id.confirmarSenha, "segredo1");
        type(activity, R.id.editRG, "1234567");
        type(activity, R.id.editCPF, cpf);
        type(activity, R.id.editDate, "01021990");
        type(activity, R.id.editModeloMoto, "CG 160");
        type(activity, R.id.editAnoMoto, "2015");
        type(activity, R.id.editPlaca, "ABC1D23");
        // click toggles, so both boxes end up ticked only if they started unticked. The order test
        // relies on this to untick them one at a time.
        click(activity, R.id.checkBoxTerms);
        click(activity, R.id.checkBoxTermsPayment);
        return email;
    }

    @Test
    public void driverSignsUpInRegularizedCityAndGoesToDocuments() throws Exception {
        CadastroActivity activity = openForm();
        List<String> states = names(spinner(R.id.selectEstado).getAdapter());
        // The first state entry is a null placeholder, so no state is chosen at first.
        assertNull(states.get(0));
        assertTrue(states.contains("Pernambuco") && states.contains("Paraíba"));
        chooseCity("Pernambuco", "Recife");
        // Cities are filtered by state, so a Paraíba city is absent from Pernambuco's list.
        assertFalse(names(spinner(R.id.selectCidade).getAdapter()).contains("João Pessoa"));

        fillForm(activity);
        // The phone field reformats as typed: 81999998888 shows as (81)9999-98888, while the
        // backend below still gets the bare digits.
        assertEquals("(81)9999-98888", text(activity, R.id.editCelular));
        // The regex splits the eleven digits 3-3-3-2, so 52998224725 shows as 529.982.247-25.
        assertEquals(cpf.replaceAll("(...)(...)(...)(..)", "$1.$2.$3-$4"), text(activity, R.id.editCPF));
        type(activity, R.id.numeroAlvara, "ALV-77");
        click(activity, R.id.btCadastrar);

        // Waits for the sign-up round trip, which ends with the form starting the next activity.
        await("documents", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = nextStarted(activity);
        assertEquals(DocumentosActivity.class.getName(), next.getComponent().getClassName());
        // The activity keeps the new Taxista's id in preferences, and the record is read back
        // straight from the backend.
        JSONObject taxista = Backend.get("Taxista", app.getPreferences().getTaxistaId());
        assertEquals(cpf, taxista.getString("cpf"));
        assertEquals("81999998888", taxista.getString("celular"));
        assertEquals(Backend.RECIFE, taxista.getJSONObject("cidade").getString("objectId"));
        // Recife is regularized, so the record gets 10 credits and keeps the alvará number. The
        // not-regularized test expects 3 credits and no number.
        assertEquals(10, taxista.getInt("creditos"));
        assertTrue(taxista.getBoolean("regularizado"));
        assertFalse(taxista.getBoolean("ativo"));
        assertEquals("ALV-77", taxista.getString("numero_alvara"));
        String userId = taxista.getJSONObject("user").getString("objectId");
        // ACL keys are the ids granted access. With quotes stripped, the name list must be exactly
        // the user's id, with no public or other entry.
        assertEquals("[" + userId + "]", taxista.getJSONObject("ACL").names().toString().replace("\"", ""));

        // a registered driver who opens the form again is sent to the documents
        CadastroActivity again = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        assertEquals(DocumentosActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void formChecksRunInOrderAndStopAtTheFirstFailure() throws Exception {
        CadastroActivity activity = openForm();
        // An empty form fails on the first check, the name.
        click(activity, R.id.btCadastrar);
        assertEquals("O campo nome é obrigatório.", lastToast());

        fillForm(activity);
        // With both the phone and the plate empty, only the phone is reported, which shows that
        // checks stop at the first failure.
        type(activity, R.id.editCelular, "");
        type(activity, R.id.editPlaca, "");
        click(activity, R.id.btCadastrar);
        assertEquals("O campo celular é obrigatório.", lastToast());

        type(activity, R.id.editCelular, "81999998888");
        type(activity, R.id.editPlaca, "ABC1D23");
        // Three bad fields at once. Each step below fixes one field and expects the next message:
        // e-mail, then CPF, then password length.
        type(activity, R.id.editEmail, "joao@");
        // 52998224724 has a wrong last check digit (it should be 5), so the CPF check fails here.
        type(activity, R.id.editCPF, "52998224724");
        type(activity, R.id.editSenha, "123");
        click(activity, R.id.btCadastrar);
        assertEquals("Digite um e-mail válido.", lastToast());

        type(activity, R.id.editEmail, Backend.unique("joao") + "@test.example");
        click(activity, R.id.btCadastrar);
        assertEquals("Digite um CPF válido.", lastToast());

        type(activity, R.id.editCPF, "52998224725");
        click(activity, R.id.btCadastrar);
        assertEquals("A senha deve ter pelo menos 6 caracteres.", lastToast());

        // Long enough now, but not equal to the confirmation segredo1 that fillForm typed.
        type(activity, R.id.editSenha, "segredo2");
        click(activity, R.id.btCadastrar);
        assertEquals("As senhas não conferem.", lastToast());

        type(activity, R.id.editSenha, "segredo1");
        click(activity, R.id.btCadastrar);
        // No city was chosen in this test, so the place check fails next.
        assertEquals("Necessário selecionar um estado", lastToast());

        chooseCity("Paraíba", "João Pessoa");
        // fillForm ticked both boxes, so this click unticks the terms of use.
        click(activity, R.id.checkBoxTerms);
        click(activity, R.id.btCadastrar);
        assertEquals("É necessário aceitar os termos de uso", lastToast());

        // Re-ticks the terms of use and unticks the service-fee terms, so only the last check
        // fails.
        click(activity, R.id.checkBoxTerms);
        click(activity, R.id.checkBoxTermsPayment);
        click(activity, R.id.btCadastrar);
        assertEquals("É necessário aceitar os termos da taxa de serviço", lastToast());
        // No run got past every check, so no activity was started.
        assertNull(nextStarted(activity));
    }

    @Test
    public void cityNotRegularizedWithoutFreeRidesHidesAlvaraAndGivesThreeCredits() throws Exception {
        // A new state with no cities. Its id goes into stateId so deletePlace removes it after the
        // test.
        String state = Backend.unique("Estado ");
        stateId = Backend.create("Estado", new JSONObject().put("nome", state));
        // The state exists before the form opens, so it is in the loaded state list.
        CadastroActivity activity = openForm();
        // No city in the state yet: Continue keeps the dialog open.
        Spinner states = spinner(R.id.selectEstado);
        states.setSelection(names(states.getAdapter()).indexOf(state));
        // An adapter appears even when the state has no cities, so this waits only for the load to
        // finish.
        await("no cities", () -> spinner(R.id.selectCidade).getAdapter() != null);
        placeDialog.findViewById(R.id.btContinuarCidade).performClick();
        assertEquals("Selecione uma cidade", lastToast());
        assertTrue(placeDialog.isShowing());
        // Goes back to the placeholder, because choosing the same position again would fire no
        // selection, and then chooseCity would get no city reload.
        states.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // regularizada false makes this the not-regularized case, and the pointer ties the city to
        // the new state.
        cityId = Backend.create("Cidade", new JSONObject().put("nome", "Vila").put("regularizada", false)
                .put("estado", Backend.pointer("Estado", stateId)));
        chooseCity(state, "Vila");
        // Exactly one entry, so the city list has no null placeholder, unlike the state list.
        assertEquals(1, spinner(R.id.selectCidade).getAdapter().getCount());
        // Choosing a not-regularized city shows its notice as the latest alert dialog.
        assertEquals(activity.getString(R.string.attetion_before_start_not_regularized), dialogMessage());
        // For such a city the alvará field is hidden and the minimum-year text is shown.
        assertFalse(visible(activity, R.id.numeroAlvara));
        assertTrue(visible(activity, R.id.textaAnoMinimo));

        fillForm(activity);
        click(activity, R.id.btCadastrar);
        await("documents", () -> shadowOf(activity).peekNextStartedActivity() != null);
        JSONObject taxista = Backend.get("Taxista", app.getPreferences().getTaxistaId());
        assertEquals(cityId, taxista.getJSONObject("cidade").getString("objectId"));
        // 3 credits instead of 10, and no numero_alvara key at all.
        assertEquals(3, taxista.getInt("creditos"));
        assertFalse(taxista.getBoolean("regularizado"));
        assertFalse(taxista.has("numero_alvara"));
    }

    @Test
    public void emailInUseGetsItsMessage() throws Exception {
        CadastroActivity activity = openForm();
        chooseCity("Pernambuco", "Olinda");
        String email = fillForm(activity);
        // The e-mail is taken only after the form is filled, so the refusal comes from the backend
        // at sign-up and not from a form check.
        Backend.createDriver(email, "outra12", new JSONObject());
        click(activity, R.id.btCadastrar);

        await("refusal", () -> "Este e-mail já está cadastrado.".equals(dialogMessage()));
        assertNull(nextStarted(activity));
        // An empty id in preferences means no driver was saved.
        assertEquals("", app.getPreferences().getTaxistaId());
    }

    @Test
    public void cpfInUseGetsItsMessageAndTheNewUserIsDeleted() throws Exception {
        CadastroActivity activity = openForm();
        chooseCity("Pernambuco", "Recife");
        String email = fillForm(activity);
        // A Taxista with the same CPF makes the CPF taken, while the e-mail is still free. The
        // test expects the user account made for the sign-up to be deleted again.
        Backend.create("Taxista", new JSONObject().put("cpf", cpf));
        click(activity, R.id.btCadastrar);

        await("refusal", () -> "Este CPF já está cadastrado.".equals(dialogMessage()));
        // Users are looked up with a Parse where query: URL-encoded JSON that matches the e-mail.
        String where = URLEncoder.encode(new JSONObject().put("email", email).toString(), "UTF-8");
        // The deletion may land after the message, so the query is polled until no user has that
        // e-mail.
        await("user deleted", () -> Backend.call("GET", "users?where=" + where, null).getJSONArray("results").length() == 0);
        assertNull(nextStarted(activity));
        // The half-created user is no longer logged in either.
        assertNull(ParseUser.getCurrentUser());
    }
}
