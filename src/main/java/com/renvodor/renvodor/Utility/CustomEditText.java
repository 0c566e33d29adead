/*
 * EditText that installs the same input filter from every constructor, so XML-inflated and
 * code-built instances behave alike. The filter rejects a typed or pasted chunk whenever any
 * character in it is a surrogate or an "other symbol".
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
        initFilters();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFilters();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFilters();
    }

    /**
     * setFilters replaces the whole filter array, so a maxLength set in XML does not survive this
     * call.
     */
    private void initFilters()
    {
        // Set the filters
    setFilters(new InputFilter[] { new InputFilter() {

        //Custom filters should implement the InputFilter interface, which declares
        //a single method CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend).
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning "" discards the entire source range, not just the offending character, and
            // returning null accepts the input unchanged; e.g. pasting "hi" followed by an emoji
            // inserts nothing.
            for (int i = start; i < end; i++) {
                // Rejects surrogate characters and other symbols, which keeps emoji out
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    } });
}
}
