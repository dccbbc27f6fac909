/*
 * Tests the sign-up form rules directly, without opening a screen. check() builds a FormValidator
 * with an empty field list and runs the whole registration check. Invalid CPFs must fail with one
 * toast. The mask watcher is tested on plain EditTexts while typing, overflowing and deleting.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.gartara.utils.FormValidator;
import com.gartara.utils.MaskUtils;

import org.junit.Test;

import java.util.ArrayList;

/** The rules the sign-up form rests on: FormValidator's checks and MaskUtils' masks. */
public class FormRulesTest extends AppTest {

    private boolean check(String email, String cpf, String password, String confirmation) {
        return new FormValidator(new ArrayList<EditText>(), app).validateRegistration(email, cpf, password, confirmation);
    }

    @Test
    public void cpfCheckDigitsAndEmptyEmail() {
        // both check digits computed as 10 or 11 read as 0
        assertTrue(check("ana@test.example", "94208093900", "123456", "123456"));

        // a wrong first check digit, equal digits, too short
        for (String cpf : new String[]{"52998224735", "11111111111", "5299822472"}) {
            // Passing the CPF as the assertion message names which case failed; each rejection
            // must show the same toast.
            assertFalse(cpf, check("ana@test.example", cpf, "123456", "123456"));
            assertEquals("Digite um CPF válido.", lastToast());
        }

        // A null email is rejected rather than throwing.
        assertFalse(FormValidator.isValidEmail(null));
    }

    @Test
    public void maskWatcherFormatsTypingAndDropsSeparatorsOnDelete() {
        EditText cpf = new EditText(app);
        cpf.addTextChangedListener(MaskUtils.createMaskWatcher("###.###.###-##", cpf));
        for (char c : "52998224725".toCharArray()) {
            cpf.append(String.valueOf(c));
        }
        assertEquals("529.982.247-25", cpf.getText().toString());
        // After each masked append the cursor stays at the end of the formatted text.
        assertEquals(cpf.length(), cpf.getSelectionEnd());

        // extra digits are cut at the mask's end
        cpf.append("9");
        // The mask has room for 11 digits, so a 12th digit is dropped and the text is unchanged.
        assertEquals("529.982.247-25", cpf.getText().toString());

        // deleting drops the separators, typing again puts them back
        cpf.getText().delete(cpf.length() - 1, cpf.length());
        // Deleting the last digit makes the watcher strip every separator, leaving the bare
        // digits.
        assertEquals("5299822472", cpf.getText().toString());
        cpf.append("5");
        assertEquals("529.982.247-25", cpf.getText().toString());

        EditText date = new EditText(app);
        date.addTextChangedListener(MaskUtils.createMaskWatcher("##/##/####", date));
        // the next separator comes as soon as its group is full
        date.setText("0102");
        // "0102" fills the day and month groups, and the slash after the month is added at once,
        // before any year digit is typed.
        assertEquals("01/02/", date.getText().toString());
    }
}
