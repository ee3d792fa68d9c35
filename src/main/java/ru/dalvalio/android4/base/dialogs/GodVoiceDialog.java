/*
 * Shows a dialog listing the stored phrases for the hero's current situation (arena, dungeon or
 * neither) and lets the user edit and send one. Phrases come from DalvalioApp.preferences and are
 * turned into cell maps for a CellAdapter. Tapping a cell copies its phrase into the edit field,
 * and the context menu deletes a phrase and reloads the list. Each edit is broadcast locally as
 * "hero_update"; sending broadcasts "send_god_phrase" and closes the dialog. onCreateDialog must
 * run first, because it creates the adapter and looks up the views the other methods use.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.achievements.DalvalioApp;
import app.achievements.CellAdapter;
import app.achievements.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ru.dalvalio.android4.base.fragments.HeroControlFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;
import app.util.Toaster;

public class GodVoiceDialog extends ListDialogFragment {
    private List<String> phrases;
    private CellAdapter phraseAdapter;
    /**
     * Never reassigned: buildCells clears and refills this same list, and this instance is the one
     * onCreateDialog passes to the CellAdapter.
     */
    private ArrayList cells = new ArrayList();
    private EditText godvoiceField;
    private Button sendButton;
    private Button clearButton;
    private TextView titleView;
    /**
     * Group id shared by both context menu items.
     */
    public final Integer menuGroupId = 0;
    /**
     * Label the clear button shows while the field holds only whitespace or nothing.
     */
    private static String EMPTY_TEXT = "";

    /**
     * The length is measured after trimming, so 125 characters with 10 trailing spaces count as
     * 115 and are sent. An empty field gives length 0, so an empty phrase is broadcast too. When
     * the phrase is over the limit, a long toast shows the actual length and the dialog stays
     * open.
     */
    private void sendGodPhrase(EditText field) {
        String godPhrase = field.getText().toString().trim();
        int phrase_length = godPhrase.length();
        // phrases longer than 120 characters are not sent
        if (phrase_length <= 120) {
            Intent intent = new Intent("send_god_phrase");
            intent.putExtra("god_phrase", godPhrase);
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            dismissAllowingStateLoss();
        } else {
            String s = String.format(getString(R.string.godvoice_too_long), phrase_length);
            Toaster.show(getActivity(), s, Toaster.ToastDuration.Long);
        }
    }

    /**
     * in_dungeon becomes true only when fight_type is exactly "dungeon"; a null fight_type leaves
     * it false. The delete handler repeats this test so it removes the phrase from the same list
     * that was loaded.
     */
    private List<String> loadPhrases() {
        Boolean in_arena = DalvalioApp.heroState.getFlag("arena_fight");
        Boolean in_dungeon = false;
        String fight_type = DalvalioApp.heroState.getString("fight_type");
        if (fight_type != null) {
            if (fight_type.equals("dungeon")) {
                in_dungeon = true;
            }
        }
        return DalvalioApp.preferences.getPhrases(in_arena,in_dungeon);
    }

    /**
     * Reloads phrases, then rebuilds the cells, then notifies the adapter, in that order. It needs
     * phraseAdapter, so it only works after onCreateDialog.
     */
    private void refresh() {
        phrases = loadPhrases();
        buildCells();
        phraseAdapter.notifyDataSetChanged();
    }

    /**
     * Whitespace-only text counts as empty, so the button shows no label.
     */
    private void updateButtonLabel(Editable s) {
        if (s.toString().trim().length() > 0) {
            clearButton.setText("X");
        } else {
            clearButton.setText(EMPTY_TEXT);
        }
    }

    /**
     * With no phrases, one centred placeholder cell is added with clicks disabled. Otherwise one
     * tappable cell is added per phrase, in list order, so a cell position equals its phrase
     * index. onCellClick and the context menu both rely on that.
     */
    void buildCells() {
        cells.clear();
        if (phrases.size() == 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", DalvalioApp.getContext().getString(R.string.no_phrases));
                    put("click_disabled",1);
                }
            }));
        } else {
            for (final String phrase_item : phrases) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                    {
                        put("cell", "left_text");
                        put("type", "string");
                        put("value", phrase_item);
                        put("tap", true);
                    }
                }));
            }
        }
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        // With no phrases, the only cell is the placeholder, and phrases.get(0) would throw.
        if (phrases.size() > 0) {
            String selected_value = phrases.get(position);
            godvoiceField.setText(selected_value);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The inherited listener field carries the long-pressed row's position; when it is null,
        // no menu is built.
        CellAdapter.PositionInfo positionInfo = this.listener;
        if (positionInfo == null) {
            return;
        }
        int position = positionInfo.position;
        // The phrase text is captured now, so the delete action removes this text even if the list
        // is reloaded before the item is clicked.
        final String phrase = phrases.get(position);
        menu.add(menuGroupId, 1, 0, getText(R.string.delete_phrase));
        // getItem(0) and getItem(1) address items by the order they were added, so they assume the
        // menu started empty.
        menu.getItem(0).setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Boolean in_arena = DalvalioApp.heroState.getFlag("arena_fight");
                    Boolean in_dungeon = false;
                    String fight_type = DalvalioApp.heroState.getString("fight_type");
                    if (fight_type != null) {
                        if (fight_type.equals("dungeon")) {
                            in_dungeon = true;
                        }
                    }
                    // Removes the phrase from the situation-specific list, then refreshes so the
                    // dialog shows the change.
                    DalvalioApp.preferences.removePhrase(phrase, in_arena,in_dungeon);
                    refresh();
                    return true;
                }
            }
        );
        menu.add(menuGroupId, 3, 0, getText(R.string.cancel));
        menu.getItem(1).setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                // Returning true consumes the click without doing anything else.
                public boolean onMenuItemClick(MenuItem item) {
                    return true;
                }
            }
        );
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        phrases = loadPhrases();
        buildCells();
        phraseAdapter = new CellAdapter(getActivity(), cells, this);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                // No extra work: the AlertDialog closes itself when a button is
                                // pressed.
                                public void onClick(DialogInterface dialog, int which) { return; }
                            }
                        );
        View view = inflateListView(phraseAdapter,R.layout.godvoice_dialog);
        builder.setView(view);
        godvoiceField = view.findViewById(R.id.godvoice_edit);
        // The field is filled before the TextWatcher is attached, so restoring the last phrase
        // does not trigger a "hero_update" broadcast.
        if (HeroControlFragment.lastGodPhrase.length() > 0) {
            godvoiceField.setText(HeroControlFragment.lastGodPhrase);
        }
        godvoiceField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence ss, int start, int count, int after) { }

            // This fires for every change, including cell taps and the clear button. Each time it
            // broadcasts the untrimmed current text.
            public void afterTextChanged(Editable ss) {
                updateButtonLabel(ss);
                Intent intent = new Intent("hero_update");
                intent.putExtra("godvoice_edit", ss.toString());
                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            }

            public void onTextChanged(CharSequence ss, int start, int before, int count) { }
        });
        godvoiceField.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int action_id, KeyEvent event) {
                    if (action_id == EditorInfo.IME_ACTION_SEND) {
                        sendGodPhrase(godvoiceField);
                    }
                    // Returning false leaves the action unconsumed, even after a send.
                    return false;
                }
            }
        );
        titleView = view.findViewById(R.id.title_text);
        titleView.setTextColor(ThemeManager.color_by_name("text_color"));
        // The title is drawn 6 units larger than the app's base text size.
        titleView.setTextSize(DalvalioApp.getTextSize()+6);
        sendButton = view.findViewById(R.id.send_button);
        clearButton = view.findViewById(R.id.clear_button);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        clearButton.setGravity(Gravity.CENTER);
        // Sets the initial label by hand, because the watcher was not attached when the restored
        // text was set.
        if (!godvoiceField.getText().toString().trim().isEmpty()) {
            clearButton.setText("X");
        } else {
            clearButton.setText(EMPTY_TEXT);
        }
        clearButton.setTextColor(ThemeManager.color_by_name("button_text_color"));
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setText("") also triggers the TextWatcher, which broadcasts its own
                // "hero_update" before this one.
                godvoiceField.setText("");
                Intent intent = new Intent("hero_update");
                intent.putExtra("godvoice_edit", "");
                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            }
        });
        // Alias for godvoiceField, captured for the send button listener.
        final EditText field = godvoiceField;
        sendButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    sendGodPhrase(field);
                }
            }
        );
        final Dialog dialog = builder.create();
        // Tapping outside the dialog closes it without sending.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
