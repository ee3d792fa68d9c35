/*
 * Shows a blocking loading dialog that Back and outside taps cannot close. setProgress can switch
 * it from a spinner to a horizontal 0–100 bar.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import app.achievements.R;

public class ProgressDialogFragment extends DialogFragment {

    private ProgressDialog progressDialog;

    /**
     * Set by whichever dismiss path runs first, so repeated dismiss calls reach the superclass
     * only once.
     */
    private Boolean dismissed = false;

    @Override
    public void dismiss() {
        if(!dismissed) {
            dismissed = true;
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if(!dismissed) {
            dismissed = true;
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dismissed = true;
        super.onDismiss(dialogInterface);

        // Clearing the reference makes any later setProgress call do nothing.
        progressDialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is consumed so it does not close the dialog
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        return progressDialog;

    }

    /**
     * Switches the indeterminate spinner to a horizontal bar with max 100, so progress is on a
     * 0–100 scale.
     */
    public void setProgress(Integer progress) {
        if(progressDialog != null) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress);
        }
    }

}
