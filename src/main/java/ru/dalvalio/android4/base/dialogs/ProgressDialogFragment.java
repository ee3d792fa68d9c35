package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.n_2;

import app.StringRes;

public class ProgressDialogFragment extends n_2 {

    private ProgressDialog progressDialog;

    private Boolean dismissed = false;

    @Override
    public void l2() {
        if(!dismissed) {
            dismissed = true;
            super.l2();
        }
    }

    @Override
    public void m2() {
        if(!dismissed) {
            dismissed = true;
            super.m2();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        dismissed = true;
        super.onDismiss(dialogInterface);

        progressDialog = null;
    }

    @Override
    public Dialog q2(Bundle savedInstanceState) {

        progressDialog = new ProgressDialog(B());
        progressDialog.setMessage(k0(StringRes.loading));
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

    public void setProgress(Integer progress) {
        if(progressDialog != null) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress);
        }
    }

}
