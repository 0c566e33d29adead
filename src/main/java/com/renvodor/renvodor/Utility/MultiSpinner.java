/*
 * Spinner that opens a multi-choice dialog instead of a dropdown and shows the checked items as
 * one comma-separated line. setItems must run before the first click, because performClick and
 * onCancel read the list and the flag array it creates. Ticks write straight into checkedItems
 * through onClick. When the dialog closes, by OK or by cancelling, onCancel rebuilds the
 * single-entry adapter and passes the flags to the listener.
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

public class MultiSpinner extends Spinner implements DialogInterface.OnCancelListener,DialogInterface.OnMultiChoiceClickListener {

    private List<String> items;
    /**
     * Matches items by index; the listener receives this array itself, not a copy.
     */
    private boolean[] checkedItems;
    private String defaultText;
    private OnSelectionChangedListener selectionListener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the choices, all checked at first, so the spinner shows the default text.
     */
    public void setItems(List<String> items, String defaultText, OnSelectionChangedListener listener) {
        this.items = items;
        this.defaultText = defaultText;
        this.selectionListener = listener;
        // Every item starts checked, which onCancel treats as the full selection and shows as
        // defaultText.
        checkedItems = new boolean[items.size()];
        Arrays.fill(checkedItems, true);
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[] { defaultText }));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUnselected = false;
        // Builds "a, b, " from the checked items in list order; the trailing comma and space are
        // cut below.
        for (int i = 0; i < items.size(); i++) {
            if(checkedItems[i] ) {
                spinnerBuffer.append( items.get(i));
                spinnerBuffer.append(", ");
            } else {
                someUnselected = true;
            }
        }
        // With every item checked the default text is shown instead of the list
        String spinnerText;
        // With items [A, B, C] and only B unchecked the text is "A, C". If every item is
        // unchecked, the buffer stays empty and the spinner shows an empty string.
        if (someUnselected) {
            spinnerText = spinnerBuffer.toString();
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else
            spinnerText = defaultText;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                new String[] { spinnerText });
        setAdapter(adapter);
        selectionListener.onSelectionChanged(checkedItems);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if(isChecked)
            checkedItems[which] = true;
        else
            checkedItems[which] = false;
    }

    @Override
    public boolean performClick() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());

        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checkedItems, this);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Selected Items ","Selected Items "+ String.valueOf(items));
                        // Cancelling instead of dismissing sends the OK button through onCancel,
                        // the one place that updates the text and notifies the listener.
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(this);
        builder.show();
        // Returning true without calling super keeps the normal dropdown from opening.
        return true;
    }

    /**
     * Receives the live checked flags, indexed like the list passed to setItems.
     */
    public interface OnSelectionChangedListener{
        void onSelectionChanged(boolean[] selected);
    }

}
