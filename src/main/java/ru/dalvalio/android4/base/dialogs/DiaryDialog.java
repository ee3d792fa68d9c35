/*
 * Shows the hero's diary as a list dialog. onCreateDialog walks DalvalioApp.heroState.diary and
 * adds a header row whenever an entry's day distance from today changes. It wraps each entry in a
 * diary_cell row and ends with a footer, all in the entries list handed to CellAdapter. A long
 * press stores the row position in the inherited listener field. onCreateContextMenu then reads
 * that row and adds group 6 actions, each bound to a DiaryMenuListener that reads the same
 * position again, so both rely on entries indexes matching adapter positions, headers included.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.achievements.DalvalioApp;
import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.R;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.ImageShareActivity;
import app.util.AppHelpers;
import app.util.DateParser;

public class DiaryDialog extends ListDialogFragment {
    /**
     * Adapter rows in display order: header, diary_cell and footer maps, each wrapped
     * unmodifiable. Filled only in onCreateDialog and passed by reference to CellAdapter, so an
     * index here is a list position.
     */
    private ArrayList entries = new ArrayList();


    /**
     * Runs the chosen context-menu action against the row that the last long press selected.
     */
    private class DiaryMenuListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The position comes from the inherited listener set by onCellLongPress, not from the
            // menu item, so it indexes entries with header rows counted.
            int position = DiaryDialog.this.listener.position;
            // Items outside group 6 belong to other menus and are reported as unhandled.
            if (item.getGroupId() != 6)
                return false;

            // Only diary_cell rows get this menu (see onCreateContextMenu), so "object" here holds
            // the diary entry map.
            Map cell = (Map) entries.get(position);
            if (cell != null) {
                Map diary_entry = (Map) cell.get("object");
                final String msg = (String) diary_entry.get("msg");

                switch (item.getItemId()) {
                    case 1:
                        // Copies the time, formatted by DateParser.formatTime, then one space,
                        // then the message.
                        AppHelpers.copyToClipboard(String.format("%s %s", DateParser.formatTime((String) diary_entry.get("time")), msg));
                        break;
                    case 2:
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        String itemText = String.format("%s %s", DateParser.formatTime((String) diary_entry.get("time")), msg);

                        sendIntent.setType("text/plain");
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        // The same "time message" text is substituted into the SHARE_TEXT format
                        // string; the chooser lets the user pick the target app.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getText(R.string.SHARE_TEXT).toString(), itemText));

                        Intent chooserIntent = Intent.createChooser(sendIntent, DiaryDialog.this.getString(R.string.SEND));
                        DiaryDialog.this.startActivity(chooserIntent);
                        return true;
                    case 3:
                        // The profile is opened by name; without a name nothing happens, but the
                        // item still counts as handled.
                        String heroName = (String) diary_entry.get("friend_name");
                        if (heroName != null) {
                            GVBrowser.openGodPage(DiaryDialog.this.getActivity(), heroName);
                        }
                        return true;
                    case 5:
                        //open wiki
                        String page = (String) diary_entry.get("m_wiki");
                        // The wiki path is the m_wiki value with a leading slash, opened on the
                        // alternate host rather than the main one.
                        GVBrowser.launchBrowserWithPath(DiaryDialog.this.getActivity(), AppConfig.getAlternateHost(), String.format("/%s", page));
                        return true;
                    case 7:
                        //ask for confirmation before opening the correction dialog
                        if ((String) diary_entry.get("voice_a") != null) {
                            // With voice_a present, the correction dialog opens only from the
                            // positive button; OK just closes the prompt.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.VOICE_TITLE)
                                    .setNegativeButton(R.string.OK,
                                            null).setPositiveButton(R.string.VOICE_CONFIRM, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DiaryDialog.this.showCorrectionDialog(msg);
                                        }
                                    }).show();
                            return true;
                        }
                        // Entries without voice_a go straight to the correction dialog; the break
                        // falls through to the final return true.
                        DiaryDialog.this.showCorrectionDialog(msg);
                        break;
                    case 9:
                        //share as image
                        Intent ifIntent = new Intent(getActivity(), ImageShareActivity.class);
                        // The image screen receives only the message text, without the time, under
                        // the extra key "text".
                        Bundle images_data = new Bundle();
                        images_data.putString("text", msg);
                        ifIntent.putExtras(images_data);
                        DiaryDialog.this.startActivity(ifIntent);
                        return true;
                    case 10:
                        //show duel log
                        String f_id = (String) diary_entry.get("f_id");
                        // Opens the duel log on the main host, the same page a plain tap on the
                        // row opens in onCellClick.
                        GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getHost(), String.format("/duels/log/%s", f_id));
                        return true;
                    case 11:
                        //copy duel log link
                        String url_id = (String) diary_entry.get("f_id");
                        String host = AppConfig.getDomain();
                        AppHelpers.copyToClipboard(String.format("%s://%s/duels/log/%s", AppConfig.scheme, host, url_id));
                        return true;
                }
            }
            // Reached after copy and after a direct correction, and when the row holds no map;
            // every case reports the item as handled.
            return true;
        }
    }

    /**
     * Opens TextEditDialog with the entry message under "original_text", tagged
     * "correction_dialog". It needs the fragment to be attached to an activity.
     */
    private void showCorrectionDialog(String msg) {
        Bundle args = new Bundle();
        args.putString("original_text", msg);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        TextEditDialog editDialog = new TextEditDialog();
        editDialog.setArguments(args);
        editDialog.show(fm, "correction_dialog");
    }

    @Override
    public void onCellClick(View view, int position, Map cellData) {
        // A tap acts only on entries carrying f_id, opening that duel's log. Header and footer
        // rows have no "object" and are ignored.
        Map callback_data = (Map) cellData.get("object");
        if (callback_data != null) {
            String f_id = (String) callback_data.get("f_id");
            if (f_id != null)
                GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getHost(), String.format("/duels/log/%s", f_id));

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Relies on onCellLongPress having stored the pressed row before the context menu is
        // built.
        int position = this.listener.position;
        Map cell = (Map) entries.get(position);
        String cellType = (String) cell.get("cell");
        // Header and footer rows get no menu.
        if (!cellType.equals("diary_cell"))
            return;

        // np starts at 1 and grows after each add, so np - 2 is the index of the item just added.
        // The first add makes np 2 and calls getItem(0); the second makes np 3 and calls
        // getItem(1).
        int np = 1;
        menu.add(6, 1, 0, getText(R.string.COPY));
        np++;
        menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        menu.add(6, 9, 0, getText(R.string.SHARE));
        np++;
        menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        menu.add(6, 2, 0, getText(R.string.SEND));
        np++;
        menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        // The correction action needs a logged-in hero at level 10 or above; a missing level hides
        // it.
        Integer level = DalvalioApp.heroState.getInt("level");
        if (AppConfig.isLoggedIn && level != null && level >= 10) {
            menu.add(6, 7, 0, getText(R.string.VOICE_ACTION));
            np++;
            menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        }

        Map diary_entry = (Map) cell.get("object");
        if (diary_entry != null) {
            // The profile label names the friend from friend_name, while the test is on
            // friend_link.
            if ((String) diary_entry.get("friend_link") != null) {
                menu.add(6, 3, 0, String.format(getString(R.string.FRIEND_PROFILE), (String) diary_entry.get("friend_name")));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
            }
            if ((String) diary_entry.get("m_wiki") != null) {
                menu.add(6, 5, 0, getText(R.string.WIKI));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
            }
            // An f_id adds two items: open the duel log and copy its link.
            if ((String) diary_entry.get("f_id") != null) {
                menu.add(6, 10, 0, getText(R.string.DUEL_LOG));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
                menu.add(6, 11, 0, getText(R.string.COPY_DUEL_LINK));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A header is added on every change of the day count, so entries from one day share a
        // header only when they sit next to each other in the diary.
        ArrayList diary_data = DalvalioApp.heroState.diary;
        org.joda.time.LocalDate today = new org.joda.time.LocalDate();
        // -1 never equals a day count of zero or more, so the first entry always gets a header.
        int prev_day = -1;

        Map separator_cell;
        for (Integer i = 0; i < diary_data.size(); i++) {
            final Map cell_data = (Map) diary_data.get(i);
            // days between the entry and today
            int days = org.joda.time.Days.daysBetween(DateParser.parse((String) cell_data.get("time")).toLocalDate(), today).getDays();

            if (days != prev_day) {
                int value;
                String span;
                // Counts 0, 1 and 2 use fixed labels; from 3 on, choosePluralForm picks one of
                // three plural resources for the count.
                if (days == 0)
                    value = R.string.TODAY;
                else if (days == 1)
                    value = R.string.YESTERDAY;
                else if (days == 2)
                    value = R.string.DAY_BEFORE;
                else
                    value = AppHelpers.choosePluralForm(days, R.string.DAYS_FEW, R.string.DAYS_SOME, R.string.DAYS_MANY);

                span = getString(value);
                // days is passed to every label. String.format ignores arguments the format does
                // not use, so a label such as TODAY needs no placeholder.
                String str = String.format(span, days);
                separator_cell = new HashMap<String, Object>() {
                    {
                        put("cell", "header");
                        put("type", "string");
                        put("value", str);
                        put("c_type", CellAdapter.HEADER);
                    }
                };
                // Example: a diary dated today, today, yesterday yields header TODAY, cell, cell,
                // header YESTERDAY, cell, and then the footer.
                entries.add(Collections.unmodifiableMap(separator_cell));
                prev_day = days;
            }

            // The variable is reused for the entry row. The raw diary map goes under "object",
            // which the menu and click handlers read.
            separator_cell = new HashMap<String, Object>() {
                {
                    put("cell", "diary_cell");
                    put("type", "string");
                    put("object", cell_data);
                    put("c_type", CellAdapter.DIARY_CELL);
                }
            };
            entries.add(Collections.unmodifiableMap(separator_cell));
        }

        final String footer_text = getString(R.string.FOOTER);
        Map diary_footer = new HashMap<String, Object>() {
            {
                put("cell", "footer");
                put("type", "string");
                put("value", footer_text);
                put("c_type", CellAdapter.FOOTER);
            }
        };
        entries.add(Collections.unmodifiableMap(diary_footer));
        // The adapter shares the entries list, with this dialog as its listener for clicks and
        // long presses.
        CellAdapter adapter = new CellAdapter(getActivity(), entries, this);
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.DIARY_TITLE)).setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNeutralButton(R.string.THIRD_EYE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Third Eye opens that page on the main host; OK only closes the dialog.
                GVBrowser.launchBrowserWithPath(DiaryDialog.this.getActivity(), AppConfig.getHost(), "/user/third_eye_m");

            }
        });
        alert_builder.setView(this.createListView(adapter));
        Dialog dialog = alert_builder.create();
        // Tapping outside the dialog dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
