/*
 * Runs the sign-up screen for a new driver account. On create, a user whose preferences already
 * mark them as registered is sent straight to DocumentosActivity. Everyone else gets a
 * non-cancelable dialog that loads states and then cities from Parse. The chosen city sets the
 * regularized flag in preferences, the free-ride count, the fee-terms link and, for
 * non-regularized cities, which license fields are shown. The register button checks the form, the
 * state choice and both terms checkboxes before starting SignUpTask. That task creates a ParseUser
 * and then a Taxista object linked to it, removing the new user again if any step fails.
 */
package com.gartara.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gartara.MasterActivity;
import com.gartara.R;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.gartara.utils.FormValidator;
import com.gartara.utils.HintSpinnerAdapter;
import com.gartara.utils.MaskUtils;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All widgets, the loaded state and city lists and qtdCorridas are fields, shared by onCreate, the
 * place dialog's listeners and SignUpTask.
 */
public class CadastroActivity extends MasterActivity  {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setLayout(R.layout.cadastro_activity);
        // The tracker is kept in a field because onResume uses it to send a screen view.
        tracker = motaxisApp.getTracker();

        // Registered users skip the form and go straight to DocumentosActivity, leaving this
        // screen. The flag is set in handleSignUpResult after a successful sign-up.
        if (getMotaxisApplication().getPreferences().isRegistered()) {
            Intent section = new Intent(this, DocumentosActivity.class);
            // With CLEAR_TOP, if DocumentosActivity is already in the task, the activities above
            // it are removed instead of another copy being stacked on top.
            section.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(section);
            finish();
            // Returning here skips binding the form and opening the place dialog on an activity
            // that is already finishing.
            return;
        }

        termosUso = (TextView) findViewById(R.id.termosUso);

        // Without LinkMovementMethod, links inside the terms text show but do not respond to taps.
        termosUso.setMovementMethod(LinkMovementMethod.getInstance());

        termosTaxa = (TextView) findViewById(R.id.textTermsPayment);

        nome = (EditText) findViewById(R.id.editNome);
        celular = (EditText) findViewById(R.id.editCelular);
        email = (EditText) findViewById(R.id.editEmail);
        senha = (EditText) findViewById(R.id.editSenha);
        confirmarSenha = (EditText) findViewById(R.id.confirmarSenha);
        rg = (EditText) findViewById(R.id.editRG);
        cpf = (EditText) findViewById(R.id.editCPF);
        dataNascimento = (EditText) findViewById(R.id.editDate);
        modeloMoto = (EditText) findViewById(R.id.editModeloMoto);
        anoMoto = (EditText) findViewById(R.id.editAnoMoto);
        placa = (EditText) findViewById(R.id.editPlaca);
        renavam = (EditText) findViewById(R.id.editRenavam);
        numeroAlvara = (EditText) findViewById(R.id.numeroAlvara);

        checkTermos = (CheckBox) findViewById(R.id.checkBoxTerms);
        checkTermosTaxa = (CheckBox) findViewById(R.id.checkBoxTermsPayment);

        // Only these fields go through validateRequiredFields. confirmarSenha is checked by
        // validateRegistration, and renavam and numeroAlvara are optional here.
        campos = new ArrayList<EditText>();
        campos.add(nome);
        campos.add(celular);
        campos.add(email);
        campos.add(senha);
        campos.add(rg);
        campos.add(cpf);
        campos.add(dataNascimento);
        campos.add(dataNascimento);
        campos.add(modeloMoto);
        campos.add(anoMoto);
        campos.add(placa);

        btCadastrar = (Button) findViewById(R.id.btCadastrar);

        // Each watcher is tied to one field by its pattern. Values are later stripped with
        // MaskUtils.removeFormatting before they are validated or saved, so the mask characters
        // never reach the server.
        cpfWatcher = MaskUtils.createMaskWatcher("###.###.###-##", cpf);
        celularWatcher = MaskUtils.createMaskWatcher("(##)####-#####", celular);
        dataWatcher = MaskUtils.createMaskWatcher("##/##/####", dataNascimento);

        cpf.addTextChangedListener(cpfWatcher);
        celular.addTextChangedListener(celularWatcher);
        dataNascimento.addTextChangedListener(dataWatcher);

        btCadastrar.setOnClickListener(cadastrarListener);

        // Called on every onCreate that reaches this point, so a city is always chosen before the
        // form can be sent.
        showPlaceDialog();
    }

    /**
     * Builds and shows the dialog only while placeDialog is null, so a later call does nothing,
     * not even show it again.
     */
    public void showPlaceDialog() {
        if ( placeDialog == null ) {
            placeDialog = new Dialog(CadastroActivity.this);
            placeDialog.setContentView(R.layout.dialog_place_work);

            spinnerCidade = (Spinner) placeDialog.findViewById(R.id.selectCidade);
            spinnerEstado = (Spinner) placeDialog.findViewById(R.id.selectEstado);

            placeDialog.setTitle("Escolha sua cidade");

            // loadStates is asynchronous: spinnerEstado gets its adapter only when the query
            // returns, and the listeners attached below fire from then on.
            loadStates();

            spinnerEstado.setPrompt("Selecione ume estado");
            spinnerCidade.setPrompt("Selecione uma cidade");

            spinnerEstado.setOnItemSelectedListener(estadoListener);
            spinnerCidade.setOnItemSelectedListener(cidadeListener);

            // Not cancelable, so the back key cannot close it; the continue button is the only way
            // out.
            placeDialog.setCancelable(false);

            btContinuarCidade = (Button) placeDialog.findViewById(R.id.btContinuarCidade);
            btContinuarCidade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A state without cities leaves nothing to pick; the dialog stays open.
                    if (spinnerCidade.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                        Toast.makeText(getBaseContext(), "Selecione uma cidade", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    placeDialog.dismiss();
                    // The city spinner has no hint row, so its position indexes cidades directly,
                    // unlike the state spinner.
                    ParseObject c = cidades.get(spinnerCidade.getSelectedItemPosition());
                    boolean isRegularized = c.getBoolean(AppConstants.fieldCityRegularized);
                    // Stored in preferences because SignUpTask reads it back into the Taxista's
                    // regularized field.
                    motaxisApp.getPreferences().setRegularized(isRegularized);

                    if ( !isRegularized ) {
                        hideAlvaraFields();
                        AppHelper.showDialog(CadastroActivity.this, "Atenção",
                                getString(R.string.attetion_before_start_not_regularized), "OK");
                    } else {
                        AppHelper.showDialog(CadastroActivity.this, "Atenção",
                                getString(R.string.attetion_before_start_regularized), "OK");
                    }

                    // If the city has no free-ride value, qtdCorridas keeps its default of 3. A
                    // city holding 5 makes it 5, which later becomes the Taxista's starting
                    // credits.
                    if ( c.getNumber(AppConstants.fieldFreeRides) != null ) {
                        qtdCorridas = c.getNumber(AppConstants.fieldFreeRides).intValue();
                    }

                    if ( c.getNumber(AppConstants.fieldCreditValue) != null ) {

                        // The link carries the city's credit value and the ride count as query
                        // parameters. For example, a credit value of 2.5 and 3 rides give
                        // price=2.5&qtdRaces=3.
                        String textTaxas = "Aceito os <a href=\"http://www.appdomain.example/termos-da-taxa-de-servico/?price=" +
                                c.getNumber(AppConstants.fieldCreditValue).floatValue() + "&qtdRaces="+String.valueOf(qtdCorridas)+"\">TERMOS DA TAXA DE SERVIÇO</a>.";

                        // Html.fromHtml turns the anchor into a link span, and setting the
                        // movement method makes it clickable.
                        termosTaxa.setText(Html.fromHtml(textTaxas));
                        termosTaxa.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });


            placeDialog.show();
        }
    }

    /**
     * For non-regularized cities, shows the two minimum-requirement notes and hides the license
     * number input and its label. The input is then normally empty, so SignUpTask does not store a
     * license number.
     */
    public void hideAlvaraFields() {
        TextView textAlvara = (TextView) findViewById(R.id.textaAnoMinimo);
        TextView textModeloMoto = (TextView) findViewById(R.id.textModeloMotoMinimo);

        textAlvara.setVisibility(View.VISIBLE);
        textModeloMoto.setVisibility(View.VISIBLE);

        numeroAlvara.setVisibility(View.GONE);

        TextView textNumeroAlvara = (TextView) findViewById(R.id.textAlvara);
        textNumeroAlvara.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("Image~CadastroActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Position 0 is the hint row added by HintSpinnerAdapter, so real states start at 1 and map to
     * estados.get(i - 1). For example, i = 1 loads the cities of estados.get(0). Picking the hint
     * row does nothing.
     */
    private AdapterView.OnItemSelectedListener estadoListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if ( i != 0 ) {
                ParseObject ps = estados.get(i-1);
                loadCities(ps.getObjectId());
                // The continue button becomes visible only once a real state has been picked and
                // its cities have been requested.
                btContinuarCidade.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    /**
     * The city choice is read from the spinner's position when the user continues and again during
     * sign-up, not kept by this listener.
     */
    private AdapterView.OnItemSelectedListener cidadeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ParseObject c = cidades.get(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    /**
     * A progress dialog blocks the screen while every Estado object is fetched in the background;
     * it is dismissed first thing in the callback, on both success and error.
     */
    private void loadStates() {
        final ProgressDialog progressDialog =
                ProgressDialog.show(this, "Aguarde", "Carregando Estados..");

        ParseQuery pq = ParseQuery.getQuery("Estado");
        pq.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException ex) {
                progressDialog.dismiss();

                if ( ex == null ) {
                    // Kept so estadoListener can map a spinner position back to its state object.
                    estados = result;

                    ArrayList<String> arrayNameEstados = new ArrayList<String>();

                    for ( ParseObject ps : estados ) {
                        arrayNameEstados.add(ps.getString("nome"));
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                            R.layout.item_spinner, arrayNameEstados);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown);
                    // The wrapper shows the "no state selected" layout as the first row; this is
                    // why estadoListener treats position 0 as "no choice".
                    spinnerEstado.setAdapter(new HintSpinnerAdapter(adapter,R.layout.nenhum_estado_selecionado, getBaseContext()));

                } else {
                    ex.printStackTrace();
                    // On error the query simply runs again, opening a new progress dialog each
                    // time, until it succeeds.
                    loadStates();
                }
            }

        });
    }

    /**
     * Fetches the Cidade objects whose estado pointer equals the given state id; it runs again
     * each time a different state is picked.
     */
    private void loadCities(String idEstado) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Aguarde", "Carregando cidades..");

        ParseQuery pq1 = ParseQuery.getQuery("Cidade");
        // createWithoutData builds a pointer from the id alone, which is enough for an equality
        // constraint without fetching the state itself.
        ParseObject p = ParseObject.createWithoutData("Estado", idEstado);
        pq1.whereEqualTo("estado", p);

        // Em caso de erro, repete a consulta.
        pq1.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(java.util.List<ParseObject> result, ParseException e) {

                progressDialog.dismiss();

                if (e == null) {
                    // Replacing the list together with the adapter keeps spinner positions and
                    // cidades indexes in step after a state change.
                    cidades = result;
                    ((View) spinnerCidade.getParent()).setVisibility(View.VISIBLE);

                    Log.d("Cidades", String.valueOf(cidades.size()));

                    ArrayList<String> arrayNameCidades = new ArrayList<String>();

                    for (ParseObject pc : cidades) {
                        arrayNameCidades.add(pc.getString("nome"));
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                            R.layout.item_spinner, arrayNameCidades);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown);
                    spinnerCidade.setAdapter(adapter);
                } else {
                    // Retries with the same state id, since idEstado is captured by the callback.
                    loadCities(idEstado);
                }
            }
        });
    }

    /**
     * Cria a conta do taxista e, em caso de falha,
     * exibe mensagem de erro
     */
    private class SignUpTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays 0 unless a ParseException occurs; it then holds the Parse error code, or 10 when
         * the server reports a duplicate CPF.
         */
        private int errorCode;
        /**
         * Kept past createAccount so handleSignUpResult can read the saved object's id.
         */
        private ParseObject taxista;
        private ProgressDialog progressDialog;

        /**
         * Runs createAccount off the main thread because signUp and save are blocking network
         * calls.
         */
        @Override
        protected Boolean doInBackground(Void... h) {
            return createAccount(h);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleSignUpResult(success);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background work starts and dismissed in
            // handleSignUpResult whether or not it succeeded.
            progressDialog = ProgressDialog.show(CadastroActivity.this, "Criando conta", "Aguarde..");
            super.onPreExecute();
        }

        /**
         * The order matters. signUp first makes the new user the current user, then the Taxista is
         * built pointing to that user and saved. If either call throws, the already-created user
         * is logged out and deleted so no orphan account is left behind.
         */
        protected Boolean createAccount(Void... h) {

            ParseUser user = new ParseUser();
            // The email serves as both username and email, which is why USERNAME_TAKEN is later
            // shown as "email already used".
            user.setUsername(email.getText().toString());
            user.setPassword(senha.getText().toString());
            user.setEmail(email.getText().toString());
            user.put("block", false);
            try {
                user.signUp();

                taxista = new ParseObject("Taxista");

                taxista.put("user", ParseUser.getCurrentUser());
                taxista.put("rg",rg.getText().toString());
                // CPF and phone are stored as bare digits, with the mask characters removed.
                taxista.put("cpf",MaskUtils.removeFormatting(cpf.getText().toString()));
                // The city comes from the current spinner position in cidades, the list loaded for
                // the last state picked.
                taxista.put("cidade",cidades.get(spinnerCidade.getSelectedItemPosition()));
                taxista.put("celular",MaskUtils.removeFormatting(celular.getText().toString()));
                taxista.put("nome",nome.getText().toString());
                taxista.put("nascimento",AppHelper.parseDate(dataNascimento.getText().toString()));
                taxista.put("modeloMoto",modeloMoto.getText().toString());
                taxista.put("ano",Integer.parseInt(anoMoto.getText().toString()));
                taxista.put("placa",placa.getText().toString());
                taxista.put("renavam",renavam.getText().toString());
                taxista.put("email",email.getText().toString());
                // Starting credits equal qtdCorridas: 3 by default, or the city's free-ride value.
                taxista.put(AppConstants.fieldCredits, qtdCorridas);
                taxista.put(AppConstants.fieldRegularized, getMotaxisApplication().getPreferences().isRegularized());

                // ParseACL(user) grants that user read and write; public read is then turned off
                // explicitly, so only the owner can read this record.
                ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                acl.setPublicReadAccess(false);

                taxista.setACL(acl);

                // matches("") is true only for an empty string, so numero_alvara is stored only
                // when something was typed.
                if(!numeroAlvara.getText().toString().matches("")){
                    taxista.put("numero_alvara", numeroAlvara.getText().toString());
                }

                // a conta do motorista começa inativa
                taxista.put("ativo",false);

                // If this save throws, the user from signUp already exists, and the catch block
                // removes it.
                taxista.save();
                return true;
            } catch (ParseException e1) {
                if(e1 != null) {
                    // A non-null objectId means signUp had already succeeded, so the failure came
                    // later and the account must be undone.
                    if(user != null && user.getObjectId() != null){
                        String userId = user.getObjectId();

                        // Logging out ends the session of the user who is about to be deleted.
                        ParseUser.logOutInBackground();

                        HashMap<String, String> params = new HashMap();
                        params.put("userId", userId);
                        // Deletion goes through a cloud function by user id, in the background;
                        // its result is not checked.
                        ParseCloud.callFunctionInBackground("deleteUserWithId", params);
                    }

                    // A failure whose message is exactly "existecpf" is mapped to code 10, which
                    // handleSignUpResult shows as a CPF that already exists. Any other failure
                    // keeps the Parse code.
                    if(e1.getMessage().equals("existecpf"))
                        errorCode = 10;
                    else
                        errorCode = e1.getCode();
                }
            }
            return false;
        }

        /**
         * Runs on the main thread through onPostExecute, so it can touch views and dialogs.
         */
        protected void handleSignUpResult(Boolean success) {
            super.onPostExecute(success);

            progressDialog.dismiss();

            if (success) {

                // Setting this flag makes the next onCreate skip the form and go straight to
                // DocumentosActivity.
                motaxisApp.getPreferences().markRegistered(true);
                motaxisApp.getPreferences().setTaxistaId(taxista.getObjectId());

                // Links this device's installation record to the new user, saved in the background
                // without waiting.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("user", ParseUser.getCurrentUser());
                installation.saveInBackground();

                Intent section = new Intent(CadastroActivity.this, DocumentosActivity.class);
                section.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This activity is not finished here; CLEAR_TOP only clears activities above an
                // existing DocumentosActivity.
                startActivity(section);

            } else {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(CadastroActivity.this);

                confirmDialog.setTitle("Ops, ocorreu algum erro!");

                // The generic failure message is the fallback when the code matches neither known
                // case.
                int messageID  = R.string.cadastro_falha;

                // Because the username is the email, a username already taken is reported as an
                // email already in use.
                if ( errorCode == ParseException.USERNAME_TAKEN ) {
                    messageID = R.string.cadastro_email_usado;
                } else if ( errorCode == 10 ) {
                    messageID = R.string.cpf_existe;
                }

                confirmDialog.setMessage(CadastroActivity.this.getResources().getString(messageID));

                // The handler is empty; tapping Ok only closes the dialog and leaves the form as
                // it was.
                confirmDialog.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

                AlertDialog confirm = confirmDialog.create();
                confirm.show();
            }

        };
    }


    /**
     * Checks run in a fixed order: required fields, registration rules, state chosen, terms of
     * use, fee terms. Only the first failing check shows its message. For example, with a state
     * chosen but terms of use unchecked, the user sees only the terms-of-use toast. SignUpTask
     * starts only when every check passes.
     */
    private View.OnClickListener cadastrarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FormValidator fm = new FormValidator(campos,getBaseContext());
            // Because of &&, validateRegistration runs only after the required fields pass. CPF
            // goes in stripped of its mask, the same as when it is saved.
            if (fm.validateRequiredFields() && fm.validateRegistration(email.getText().toString(),MaskUtils.removeFormatting(cpf.getText().toString()),senha.getText().toString(),confirmarSenha.getText().toString())) {
                // Position 0 is the hint row, so any other position means a real state was picked.
                if ( spinnerEstado.getSelectedItemPosition() != 0 ) {
                    if ( checkTermos.isChecked() ) {
                        if ( checkTermosTaxa.isChecked() ) {
                            new SignUpTask().execute();
                        } else {
                            Toast.makeText(getBaseContext(), "É necessário aceitar os termos da taxa de serviço", Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "É necessário aceitar os termos de uso", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Necessário selecionar um estado", Toast.LENGTH_SHORT)
                            .show();
                }
            };
        }
    };

    @Override public int getSelectedMenuId() {
        return 0;
    }

    private EditText confirmarSenha;
    private EditText email;
    private EditText senha;
    private TextView termosUso;
    private EditText nome;

    private EditText rg;
    private EditText celular;
    private EditText cpf;
    private EditText placa;
    private EditText dataNascimento;
    private EditText modeloMoto;
    private EditText anoMoto;
    private EditText renavam;

    private EditText numeroAlvara;
    private CheckBox checkTermos;
    private CheckBox checkTermosTaxa;
    private Button btCadastrar;

    private TextView termosTaxa;

    private Dialog placeDialog;
    private Spinner spinnerEstado;
    private Spinner spinnerCidade;

    /**
     * Null until the first state query succeeds, then replaced only by loadStates.
     */
    private List<ParseObject> estados;
    /**
     * Replaced on each state change; its indexes match spinnerCidade positions.
     */
    private List<ParseObject> cidades;
    private Tracker tracker;

    private Button btContinuarCidade;

    /**
     * The field list that FormValidator checks for required values, filled in onCreate.
     */
    private ArrayList<EditText> campos ;

    private TextWatcher cpfWatcher;
    private TextWatcher celularWatcher;
    private TextWatcher dataWatcher;

    /**
     * Free rides granted as starting credits when the chosen city has no value of its own.
     */
    private int qtdCorridas = 3;
}
