/*
 * Password reset screen. A click checks the typed e-mail with FormValidator, shows a blocking
 * progress dialog and asks Parse to send a reset e-mail in the background. The callback closes the
 * dialog, reports success or failure in a toast and then leaves the screen.
 */
package com.gartara.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gartara.R;
import com.gartara.MasterActivity;
import com.gartara.utils.FormValidator;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Passworld recover
 *
 */
public class RecuperarSenhar extends MasterActivity {

    private EditText emailField;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.recuperar_senha);
        emailField = (EditText) findViewById(R.id.editEmail);
        sendButton = (Button) findViewById(R.id.buttonEnviar);
        // sendClickListener is a field initialiser, so it is already set when onCreate runs here.
        sendButton.setOnClickListener(sendClickListener);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Invalid input makes no network call; it only shows a short toast and keeps the
            // screen open.
            if (FormValidator.isValidEmail(emailField.getText().toString())) {
                final ProgressDialog progressDialog = ProgressDialog.show(RecuperarSenhar.this, "Aguarde", "Enviando e-mail");
                ParseUser.requestPasswordResetInBackground(emailField.getText().toString(),
                        new RequestPasswordResetCallback() {
                            public void done(ParseException e) {
                                progressDialog.dismiss();
                                if (e == null) {
                                    Toast.makeText(getBaseContext(), "E-mail enviado com sucesso", Toast.LENGTH_LONG).show();
                                } else {
                                    Log.d("ParseError", e.getCode() + e.getMessage());
                                    Toast.makeText(getBaseContext(), "Falha ao enviar e-mail ", Toast.LENGTH_LONG).show();
                                }
                                // Runs after both success and failure, so the screen always closes
                                // once the server answers; retrying means opening it again.
                                onBackPressed();

                            }
                        });
            } else {
                Toast.makeText(getBaseContext(), "Digite um e-mail válido", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public int getSelectedMenuId() {
        return 0;
    }
}
