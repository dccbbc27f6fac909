/*
 * A modal dialog in which the driver types the fare for a race and saves it. setRace supplies the
 * race object that the click handler writes to, so it must be called before confirm is pressed. A
 * text watcher reformats the input as currency on every edit. Confirm parses that same formatted
 * text back into a number, stores it on the race and closes the dialog only once the save
 * succeeds.
 */
package com.gartara.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gartara.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.text.NumberFormat;

public class FinishRaceDialog extends DialogFragment {

    private EditText valueInput;
    private Button confirmButton;
    private ParseObject race;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_finalizar, container);


        // Not cancellable, so back or an outside tap cannot close it; the only exit shown here is
        // a successful save.
        setCancelable(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        valueInput = (EditText) rootView.findViewById(R.id.editValor);
        confirmButton = (Button) rootView.findViewById(R.id.btInserirValor);

        valueInput.requestFocus();

        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run after valueInput is bound, since it attaches the watcher to that field.
        setupCurrencyInput();

        confirmButton.setOnClickListener(confirmClickListener);

        return rootView;
    }

    public void setRace(ParseObject race) {
        this.race = race;
    }


    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // If the text cannot be parsed as currency in the device locale, for example when it
            // is empty, the exception is only logged. Nothing is saved and the dialog stays open.
            try {
                // The number the formatted text shows is stored ("R$ 12,34" as 12.34), as the
                // "total" column (AppConstants.fieldTotal) is a Number.
                race.put("total", NumberFormat.getCurrencyInstance().parse(valueInput.getText().toString()));
                // Saved in the background; the dialog closes once the total is stored, and a
                // failure is shown.
                race.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            dismiss();
                        } else {
                            Toast.makeText(getActivity(), R.string.problem_with_internet, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }

        }
    };


    /**
     * Keeps only the typed digits, reads them as cents and writes them back as a currency string
     * in the default locale. The cursor is moved to the end so new digits append. Typing 5 after
     * the text for 12.34 gives the digits 12345, which are shown as 123.45.
     */
    public void setupCurrencyInput() {

        // A digit-only keyboard; the currency symbol and separators come from the watcher, not
        // from the user.
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        valueInput.addTextChangedListener(new TextWatcher() {
            private NumberFormat formatter = NumberFormat.getCurrencyInstance();
            // Guards against re-entry. setText fires onTextChanged again, and this flag makes that
            // nested call just reset itself instead of formatting a second time.
            private boolean editing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (editing) {
                    editing = false;
                } else {
                    editing = true;

                    String value = s.toString();

                    // Text counts as formatted if it holds anything but digits (a currency symbol,
                    // a separator or a space). Only then is all of that stripped.
                    boolean hasMask = !value.matches("[0-9]*");

                    if (hasMask) {
                        value = value.replaceAll("[^0-9]", "");
                    }

                    try {
                        double parsed = Double.parseDouble(value) / 100;
                        String formatted = formatter.format(parsed);
                        valueInput.setText(formatted);
                        valueInput.setSelection(valueInput.getText().length());
                    } catch (NumberFormatException e) {
                        // You will get this exception if your text is not a number; the next
                        // change is formatted again.
                        editing = false;
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
