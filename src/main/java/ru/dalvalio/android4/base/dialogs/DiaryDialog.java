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

import core.AppContext;
import core.AppSettings;
import core.CellType;
import core.StringRes;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.ImageShareActivity;
import util.ClipboardUtils;
import util.Dates;

public class DiaryDialog extends ListDialogFragment {
    private ArrayList entries = new ArrayList();


    private class DiaryMenuListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int position = DiaryDialog.this.listener.position;
            if (item.getGroupId() != 6)
                return false;

            Map cell = (Map) entries.get(position);
            if (cell != null) {
                Map diary_entry = (Map) cell.get("object");
                final String msg = (String) diary_entry.get("msg");

                switch (item.getItemId()) {
                    case 1:
                        ClipboardUtils.copyToClipboard(String.format("%s %s", Dates.format((String) diary_entry.get("time")), msg));
                        break;
                    case 2:
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        String itemText = String.format("%s %s", Dates.format((String) diary_entry.get("time")), msg);

                        sendIntent.setType("text/plain");
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(p0(StringRes.SHARE_TEXT).toString(), itemText));

                        Intent chooserIntent = Intent.createChooser(sendIntent, DiaryDialog.this.k0(StringRes.SEND));
                        DiaryDialog.this.e2(chooserIntent);
                        return true;
                    case 3:
                        String heroName = (String) diary_entry.get("friend_name");
                        if (heroName != null) {
                            GVBrowser.openGodPage(DiaryDialog.this.B(), heroName);
                        }
                        return true;
                    case 5:
                        //open wiki
                        String page = (String) diary_entry.get("m_wiki");
                        GVBrowser.launchBrowserWithPath(DiaryDialog.this.B(), AppSettings.getAlternateHost(), String.format("/%s", page));
                        return true;
                    case 7:
                        //ask for confirmation before opening the correction dialog
                        if ((String) diary_entry.get("voice_a") != null) {
                            new AlertDialog.Builder(B())
                                    .h(StringRes.VOICE_TITLE)
                                    .k(StringRes.OK,
                                            null).q(StringRes.VOICE_CONFIRM, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DiaryDialog.this.showCorrectionDialog(msg);
                                        }
                                    }).x();
                            return true;
                        }
                        DiaryDialog.this.showCorrectionDialog(msg);
                        break;
                    case 9:
                        //share as image
                        Intent ifIntent = new Intent(B(), ImageShareActivity.class);
                        Bundle images_data = new Bundle();
                        images_data.putString("text", msg);
                        ifIntent.putExtras(images_data);
                        DiaryDialog.this.e2(ifIntent);
                        return true;
                    case 10:
                        //show duel log
                        String f_id = (String) diary_entry.get("f_id");
                        GVBrowser.launchBrowserWithPath(B(), AppSettings.getHost(), String.format("/duels/log/%s", f_id));
                        return true;
                    case 11:
                        //copy duel log link
                        String url_id = (String) diary_entry.get("f_id");
                        String host = AppSettings.getDomain();
                        ClipboardUtils.copyToClipboard(String.format("%s://%s/duels/log/%s", AppSettings.scheme, host, url_id));
                        return true;
                }
            }
            return true;
        }
    }

    private void showCorrectionDialog(String msg) {
        Bundle args = new Bundle();
        args.putString("original_text", msg);
        FragmentManager fm = B().getSupportFragmentManager();
        TextEditDialog editDialog = new TextEditDialog();
        editDialog.U1(args);
        editDialog.y2(fm, "correction_dialog");
    }

    @Override
    public void onCellClick(View view, int position, Map cellData) {
        Map callback_data = (Map) cellData.get("object");
        if (callback_data != null) {
            String f_id = (String) callback_data.get("f_id");
            if (f_id != null)
                GVBrowser.launchBrowserWithPath(B(), AppSettings.getHost(), String.format("/duels/log/%s", f_id));

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = this.listener.position;
        Map cell = (Map) entries.get(position);
        String cellType = (String) cell.get("cell");
        if (!cellType.equals("diary_cell"))
            return;

        int np = 1;
        menu.add(6, 1, 0, p0(StringRes.COPY));
        np++;
        menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        menu.add(6, 9, 0, p0(StringRes.SHARE));
        np++;
        menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        menu.add(6, 2, 0, p0(StringRes.SEND));
        np++;
        menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        Integer level = AppContext.hero.getStat("level");
        if (AppSettings.isLoggedIn && level != null && level >= 10) {
            menu.add(6, 7, 0, p0(StringRes.VOICE_ACTION));
            np++;
            menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
        }

        Map diary_entry = (Map) cell.get("object");
        if (diary_entry != null) {
            if ((String) diary_entry.get("friend_link") != null) {
                menu.add(6, 3, 0, String.format(k0(StringRes.FRIEND_PROFILE), (String) diary_entry.get("friend_name")));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
            }
            if ((String) diary_entry.get("m_wiki") != null) {
                menu.add(6, 5, 0, p0(StringRes.WIKI));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
            }
            if ((String) diary_entry.get("f_id") != null) {
                menu.add(6, 10, 0, p0(StringRes.DUEL_LOG));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
                menu.add(6, 11, 0, p0(StringRes.COPY_DUEL_LINK));
                np++;
                menu.getItem(np - 2).setOnMenuItemClickListener(new DiaryDialog.DiaryMenuListener());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList diary_data = AppContext.hero.diaryEntries;
        org.joda.time.o_2 today = new org.joda.time.o_2();
        int prev_day = -1;

        Map separator_cell;
        for (Integer i = 0; i < diary_data.size(); i++) {
            final Map cell_data = (Map) diary_data.get(i);
            // days between the entry and today
            int days = org.joda.time.g_2.z(Dates.parse((String) cell_data.get("time")).J(), today).B();

            if (days != prev_day) {
                int value;
                String span;
                if (days == 0)
                    value = StringRes.TODAY;
                else if (days == 1)
                    value = StringRes.YESTERDAY;
                else if (days == 2)
                    value = StringRes.DAY_BEFORE;
                else
                    value = ClipboardUtils.choosePluralForm(days, StringRes.DAYS_FEW, StringRes.DAYS_SOME, StringRes.DAYS_MANY);

                span = k0(value);
                String str = String.format(span, days);
                separator_cell = new HashMap<String, Object>() {
                    {
                        put("cell", "header");
                        put("type", "string");
                        put("value", str);
                        put("c_type", CellType.HEADER);
                    }
                };
                entries.add(Collections.unmodifiableMap(separator_cell));
                prev_day = days;
            }

            separator_cell = new HashMap<String, Object>() {
                {
                    put("cell", "diary_cell");
                    put("type", "string");
                    put("object", cell_data);
                    put("c_type", CellType.DIARY_CELL);
                }
            };
            entries.add(Collections.unmodifiableMap(separator_cell));
        }

        final String footer_text = k0(StringRes.FOOTER);
        Map diary_footer = new HashMap<String, Object>() {
            {
                put("cell", "footer");
                put("type", "string");
                put("value", footer_text);
                put("c_type", CellType.FOOTER);
            }
        };
        entries.add(Collections.unmodifiableMap(diary_footer));
        CellType adapter = new CellType(B(), entries, this);
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(B()).v(k0(StringRes.DIARY_TITLE)).k(StringRes.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).m(StringRes.THIRD_EYE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GVBrowser.launchBrowserWithPath(DiaryDialog.this.B(), AppSettings.getHost(), "/user/third_eye_m");

            }
        });
        alert_builder.w(this.createListView(adapter));
        Dialog dialog = alert_builder.a();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
