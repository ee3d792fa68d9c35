/*
 * Lists the fonts registered in FontRegistry in an AlertDialog, draws each entry in its own
 * typeface, and reports the chosen Typeface to the hosting activity. onAttach captures the
 * activity as the listener. onCreateDialog fills two parallel lists, file paths and labels, and
 * builds the dialog around FontListAdapter, which reads those lists and the static
 * selectedFontPath to place the check mark.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.R;
import app.util.AppHelpers;
import app.util.FontRegistry;

public class FontPickerDialog extends BaseDialogFragment {

    private Context context;
    private List<String> fontPaths;
    private List<String> fontLabels;

    /**
     * Implemented by the host activity, which receives the font loaded from the picked file.
     */
    public interface OnFontSelectedListener {
        void onFontSelected(Typeface font);
    }

    OnFontSelectedListener listener2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosts must implement OnFontSelectedListener; otherwise attaching fails with a
        // ClassCastException naming the activity.
        try {
            listener2 = (OnFontSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement FontPickerDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        // Paths and labels are filled in the same loop, so index i in both lists refers to one
        // font. Their order is the HashMap's iteration order, not sorted, and a null map leaves
        // both lists empty.
        fontPaths = new ArrayList<String>();
        fontLabels = new ArrayList<String>();
        HashMap<String, String> fonts = FontRegistry.loadFontPaths();
        if (fonts != null) for (String key : fonts.keySet()) {
            fontPaths.add(key);
            String lbl = fonts.get(key);
            // Labels get a fixed suffix when AppConfig.baseUrl is "ru".
            if (AppConfig.baseUrl.equals("ru")) lbl=lbl+" (пример)";
            fontLabels.add(lbl);
        }

        ListAdapter adapter = new FontListAdapter();

        // Cancel needs no action here, because AlertDialog closes itself when one of its buttons
        // is pressed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        };

        FragmentActivity activity = getActivity();
        getActivity().getLayoutInflater();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.fontPickerTitle)
                .setNegativeButton(R.string.cancel, listener)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Records the path in the static field before loading it, so the next
                        // opening of the picker shows this font as checked.
                        Typeface font = Typeface.createFromFile(selectedFontPath = fontPaths.get(item));
                        listener2.onFontSelected(font);
                    }
                }).create();

        setupDialog(dialog);
        AppHelpers.postResizeDialog(dialog, getResources());
        return dialog;
    }
    /**
     * Static, so the checked font persists across dialog instances. It starts empty, so no row is
     * checked until a font is picked.
     */
    public static String selectedFontPath = "";

    public class FontListAdapter extends BaseAdapter {

        public FontListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return fontLabels.size();
        }

        @Override
        public Object getItem(int position) {
            return fontLabels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is available, otherwise inflates the platform
         * single-choice row. Each bind creates a Typeface from the font file, applies the text
         * size from DalvalioApp, and checks only the row whose path equals selectedFontPath.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                Activity activity = getActivity();
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }

            if (convertView != null) {
                CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                textView.setTextSize(DalvalioApp.getTextSize().intValue());
                textView.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
                String font = fontPaths.get(position);
                textView.setText(fontLabels.get(position));

                if (selectedFontPath.equals(font)) {
                    textView.setChecked(true);
                } else {
                    textView.setChecked(false);
                }
            }

            return convertView;
        }
    }
}
