/*
 * Checks sign-up input and reports the first problem it finds with a short toast.
 * validateRequiredFields walks the given fields and stops at the first empty one.
 * validateRegistration checks email, CPF, password length and password confirmation in that order
 * and shows the message only for the first check that fails. Both return false on failure. The
 * context is used only to load messages and show toasts.
 */
package com.gartara.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.gartara.R;

import java.util.ArrayList;

public class FormValidator {

    private Context context;
    private ArrayList<EditText> requiredFields;

    public FormValidator(ArrayList<EditText> requiredFields, Context context) {

        this.context = context;
        this.requiredFields = requiredFields;
    }

    public boolean validateRequiredFields() {

        for (EditText field : this.requiredFields) {

            // Only an empty string fails here, so a field holding just spaces passes. The field
            // must have a hint set, because the second message lowercases it.
            if (field.getText().toString().matches("")) {

                // Two toasts are queued for one empty field: a general one, then one that names
                // the field by its hint.
                Toast.makeText(context, context.getResources().getString(R.string.preencha_todos_campos), Toast.LENGTH_SHORT).show();

                Toast.makeText(context, "O campo " + field.getHint().toString().toLowerCase() + " " +
                        context.getResources().getString(R.string.campo_obrigatorio), Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        return true;
    }

    public boolean validateRegistration(String email, String cpf, String password, String passwordConf) {

        boolean valid = true;
        String message = null;

        // Because of the else-if order, a bad email hides any later problem, so the user sees one
        // issue at a time. A password of six characters passes and five fails.
        if (!this.isValidEmail(email))

            message = context.getResources().getString(R.string.emvail_valido);

        else if (!this.isValidCpf(cpf))

            message = context.getResources().getString(R.string.cpf_valido);

        else if (password.length() < 6)

            message = context.getResources().getString(R.string.senha_fraca);

        else if (!password.equals(passwordConf))

            message = context.getResources().getString(R.string.senha_nao_confere);

        if (message != null) {

            Toast.makeText(context, message.toString(), Toast.LENGTH_SHORT).show();

            valid = false;
        }

        return valid;
    }

    public static boolean isValidEmail(CharSequence target) {

        // Null or empty input returns false before the pattern is applied.
        return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Cpf validation
     *
     * @param cpf
     * @return boolean
     */
    private boolean isValidCpf(String cpf) {
        // considera-se erro CPF's formados por uma sequencia de numeros
        // iguais
        Log.d("form", cpf);

        if (cpf.equals("00000000000") || cpf.equals("11111111111")
                || cpf.equals("22222222222") || cpf.equals("33333333333")
                || cpf.equals("44444444444") || cpf.equals("55555555555")
                || cpf.equals("66666666666") || cpf.equals("77777777777")
                || cpf.equals("88888888888") || cpf.equals("99999999999")) {
            return false;
        }


        // Works out the two check digits of an 11-digit CPF. The first nine digits are weighted 10
        // down to 2, then the first ten are weighted 11 down to 2. Each check digit is 11 minus
        // the sum mod 11, with 10 or 11 becoming 0. For 12345678909 the first sum is 210, mod 11
        // gives 1, and 11 - 1 = 10 becomes 0. The second sum is 255, mod 11 gives 2, so the digit
        // is 9. Both digits match, so it is valid.
        try {
            int d1 = 0, d2 = 0, d3 = 0, d4 = 0, d5 = 0, d6 = 0, d7 = 0, d8 = 0, d9 = 0, d10 = 0;

            int dg10 = 0, dg11 = 0;

            int m = 0, peso = 10;

            // Calculo do 1o. Digito Verificador
            d1 = cpf.charAt(0) - '0';
            d2 = cpf.charAt(1) - '0';
            d3 = cpf.charAt(2) - '0';
            d4 = cpf.charAt(3) - '0';
            d5 = cpf.charAt(4) - '0';
            d6 = cpf.charAt(5) - '0';
            d7 = cpf.charAt(6) - '0';
            d8 = cpf.charAt(7) - '0';
            d9 = cpf.charAt(8) - '0';

            // Multiplicacao da do valor pelo peso
            d1 = d1 * peso;
            peso--;
            d2 = d2 * peso;
            peso--;
            d3 = d3 * peso;
            peso--;
            d4 = d4 * peso;
            peso--;
            d5 = d5 * peso;
            peso--;
            d6 = d6 * peso;
            peso--;
            d7 = d7 * peso;
            peso--;
            d8 = d8 * peso;
            peso--;
            d9 = d9 * peso;

            m = 11 - (((d1 + d2 + d3 + d4 + d5 + d6 + d7 + d8 + d9) % 11));
            dg10 = m;
            if (dg10 == 10 || dg10 == 11) {
                dg10 = '0';
            } else {
                // Adding 48 turns the digit into its character code so it can be compared directly
                // with cpf.charAt. The '0' branch gives that same code for the 10 and 11 cases.
                dg10 = (char) m + 48;
            }

            // Calculo do 2o. Digito Verificador
            peso = 11;
            d1 = cpf.charAt(0) - '0';
            d2 = cpf.charAt(1) - '0';
            d3 = cpf.charAt(2) - '0';
            d4 = cpf.charAt(3) - '0';
            d5 = cpf.charAt(4) - '0';
            d6 = cpf.charAt(5) - '0';
            d7 = cpf.charAt(6) - '0';
            d8 = cpf.charAt(7) - '0';
            d9 = cpf.charAt(8) - '0';
            d10 = cpf.charAt(9) - '0';

            // Multiplicacao da do valor pelo peso
            d1 = d1 * peso;
            peso--;
            d2 = d2 * peso;
            peso--;
            d3 = d3 * peso;
            peso--;
            d4 = d4 * peso;
            peso--;
            d5 = d5 * peso;
            peso--;
            d6 = d6 * peso;
            peso--;
            d7 = d7 * peso;
            peso--;
            d8 = d8 * peso;
            peso--;
            d9 = d9 * peso;
            peso--;
            d10 = d10 * peso;

            m = 11 - (((d1 + d2 + d3 + d4 + d5 + d6 + d7 + d8 + d9 + d10) % 11));

            dg11 = m;
            if (dg11 == 10 || dg11 == 11) {
                dg11 = '0';
            } else {
                dg11 = (char) m + 48;
            }

            // Input shorter than 11 characters throws inside charAt, and the empty catch turns
            // that into false. Characters after the eleventh are ignored.
            if ((dg10 == cpf.charAt(9)) && (dg11 == cpf.charAt(10))) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }


}
