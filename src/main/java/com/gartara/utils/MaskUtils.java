/*
 * Applies a fixed input mask to a text field. removeFormatting strips the separators . - / ( ),
 * and each edit, the watcher from createMaskWatcher rebuilds the field text from those stripped
 * characters.
 */
package com.gartara.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class MaskUtils  {

    public static String removeFormatting(String string) {
        return string.replaceAll("[.]", "").replaceAll("[-]", "").replaceAll("[/]", "")
                .replaceAll("[(]", "").replaceAll("[)]", "");
    }

    /**
     * Each # in the mask takes the next character. Other mask characters are inserted only while
     * the text is growing. With mask ###.###, typing a third digit gives 123. with the dot added.
     * Deleting back from 123.4 gives 123, because when the text shrinks the dot slot takes a
     * character instead.
     */
    public static TextWatcher createMaskWatcher(final String mask, final EditText field) {


        TextWatcher maskedTextWatcher = new TextWatcher() {
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = MaskUtils.removeFormatting(s.toString());
                String maskFinal = "";
                int index = 0;
                if (!isUpdating) {


                    for (char m : mask.toCharArray()) {


                        if (m != '#' &&
                                str.length() > old.length()) {
                            maskFinal += m;
                            continue;
                        }
                        try {
                            maskFinal += str.charAt(index);

                        } catch (Exception e) {
                            break;
                        }
                        index++;
                    }
                    // setText fires onTextChanged again. That nested call skips masking and stores
                    // the text in old, which the next edit compares against.
                    isUpdating = true;

                    field.setText(maskFinal);

                    field.setSelection(maskFinal.length());
                    return;

                }
                isUpdating = false;
                old = str;
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        return maskedTextWatcher;
    }
}
