package ru.dalvalio.android4.base.dialogs;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's own dialog fragments (list dialogs, motto, dungeon map, font picker).
 */
public class BaseDialogFragment extends DialogFragment {

    /** Prepares an AlertDialog built by a subclass: a tap outside closes it. */
    public void setupDialog(AlertDialog dialog){
        dialog.setCanceledOnTouchOutside(true);
    }
}
