/*
 * Decides at launch between the radar and the login form, then signs a driver in with two server
 * steps. A stored logged-in flag skips the form entirely. Otherwise the button listener checks
 * both fields, logs in through Parse, and on success hands the user to loadDriver, which looks up
 * the driver's row. Only when that row passes does it store the row id and the logged-in flag and
 * rebuild the shared pointer, so a refused user leaves the preferences untouched.
 */
package com.gartara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gartara.ui.CadastroActivity;
import com.gartara.ui.RadarActivity;
import com.gartara.ui.RecuperarSenhar;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * Launcher: a logged-in driver goes straight to the radar; anyone else gets the login form.
 */
public class MainActivity extends Activity {

    private MotaxisApplication app;
    private EditText emailField;
    private EditText passwordField;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MotaxisApplication) getApplication();

        // Returns before setContentView, so the view fields stay null on this path; openRadar also
        // finishes this activity.
        if (app.getPreferences().isLoggedIn()) {
            openRadar();
            return;
        }

        setContentView(R.layout.activity_main);
        emailField = (EditText) findViewById(R.id.editEmail);
        passwordField = (EditText) findViewById(R.id.editSenha);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.btEntrar).setOnClickListener(loginClickListener);
        findViewById(R.id.textCadastro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CadastroActivity.class));
            }
        });
        findViewById(R.id.textRecuperarSenha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RecuperarSenhar.class));
            }
        });
    }

    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The e-mail is trimmed but the password is sent as typed, so spaces in a password
            // count.
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString();
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(getBaseContext(), "Preencha o e-mail e a senha", Toast.LENGTH_SHORT).show();
                return;
            }
            // The bar stays visible through both the login and the driver lookup, and is hidden
            // only when one of them answers.
            progressBar.setVisibility(View.VISIBLE);
            ParseUser.logInInBackground(email, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        progressBar.setVisibility(View.GONE);
                        // Only a failed connection gets its own message; every other error, a
                        // wrong password among them, reads as invalid credentials.
                        String message = e.getCode() == ParseException.CONNECTION_FAILED
                                ? "Verifique sua conexão com a internet" : "E-mail ou senha inválidos";
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        loadDriver(user);
                    }
                }
            });
        }
    };

    /**
     * Only an active, unblocked driver gets in; anyone else is logged out again with a message.
     */
    private void loadDriver(ParseUser user) {
        // Finds the driver row whose user pointer is this user; no matching row comes back as an
        // error, which the callback treats as no driver registration.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classTaxista);
        query.whereEqualTo("user", user);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject taxista, ParseException e) {
                progressBar.setVisibility(View.GONE);
                // The checks run in order, so a driver who is both blocked and not yet active sees
                // the blocked message.
                String refusal = null;
                if (e != null) {
                    refusal = "Não encontramos um cadastro de mototaxista para este e-mail.";
                } else if (taxista.getBoolean(AppConstants.fieldBlocked)) {
                    refusal = "Sua conta está bloqueada. Entre em contato conosco.";
                } else if (!taxista.getBoolean("ativo")) {
                    refusal = "Seu cadastro ainda está em análise. Você será avisado quando for aprovado.";
                }
                if (refusal != null) {
                    // The Parse login already succeeded, so it is undone here; the logged-in flag
                    // was never set, so the next launch shows the form again.
                    ParseUser.logOutInBackground();
                    AppHelper.showDialog(MainActivity.this, "Acesso não permitido", refusal, "OK");
                    return;
                }
                // The id is stored before reloadTaxista, which builds the shared pointer from it;
                // the flag makes the next launch skip the form.
                app.getPreferences().setTaxistaId(taxista.getObjectId());
                app.getPreferences().setLoggedIn(true);
                app.reloadTaxista();
                openRadar();
            }
        });
    }

    private void openRadar() {
        startActivity(new Intent(this, RadarActivity.class));
        // Finishing removes the login screen, so going back from the radar does not return to it.
        finish();
    }
}
