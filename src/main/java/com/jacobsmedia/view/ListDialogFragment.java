/*
 * Shows a multi-choice AlertDialog built from arguments that newMultiChoiceInstance stores in a
 * Bundle, so the fragment can be rebuilt from them alone. onCreateDialog reads them back, the item
 * callback records each tap in the checked array, and OK turns that array into the list of checked
 * row indexes that goes to the listener.
 */
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing items to choose from; with OK its listener gets the rows that are checked.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogFragmentMultiChoiceListener {

        void onListItemsSelected(ListDialogFragment listDialogFragment, List<Integer> rows);
    }

    /**
     * Bundle keys under which the factory stores its arguments and onCreateDialog reads them back.
     */
    private static final String ARG_TITLE = "com.jacobsmedia.view.TITLE";
    private static final String ARG_ITEMS = "com.jacobsmedia.view.ITEMS";
    private static final String ARG_CHECKED = "com.jacobsmedia.view.CHECKED";
    private static final String ARG_CANCELABLE = "com.jacobsmedia.view.CANCELABLE";

    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    /**
     * title is a string resource id, since onCreateDialog passes it to setTitle(int); checked must
     * hold one flag for each entry of items.
     */
    public static ListDialogFragment newMultiChoiceInstance(int title, String[] items, boolean[] checked, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        args.putBooleanArray(ARG_CHECKED, checked);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the fragment was made without newMultiChoiceInstance.
        Bundle args = requireArguments();
        // Kept up to date as rows are checked and unchecked.
        boolean[] checked = args.getBooleanArray(ARG_CHECKED);
        boolean cancelable = args.getBoolean(ARG_CANCELABLE);
        // When not cancelable, back and outside taps don't dismiss the dialog and no Cancel button
        // is added, so OK is the only way to close it.
        setCancelable(cancelable);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt(ARG_TITLE))
                .setMultiChoiceItems(args.getStringArray(ARG_ITEMS), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Rows are collected in index order: for example checked {false, true, true}
                    // gives [1, 2], and nothing checked gives an empty list.
                    List<Integer> rows = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            rows.add(i);
                        }
                    }
                    // The listener must have been set before OK is pressed.
                    _multiChoiceListener.onListItemsSelected(this, rows);
                });
        if (cancelable) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
