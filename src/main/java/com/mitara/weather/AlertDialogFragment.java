/*
 * Wraps a single message in a DialogFragment: newInstance stores the text under the "message"
 * argument key, and onCreateDialog reads it back to build a plain AlertDialog without buttons.
 */
package com.mitara.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog that shows one message, kept in the arguments so it survives a re-creation.
 */
public class AlertDialogFragment extends DialogFragment {

    public static AlertDialogFragment newInstance(String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreateDialog.
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message comes from the arguments rather than a field, so a fragment the system
        // re-creates still has its text.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .create();
    }
}
