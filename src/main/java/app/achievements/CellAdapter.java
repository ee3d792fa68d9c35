/*
 * Binds a list of item maps to RecyclerView rows; each map's "cell" string chooses both the row
 * layout and how the row is filled. getItemViewType passes the map to cellType, which returns a
 * layout resource ID, and onCreateViewHolder inflates that ID directly. onBindViewHolder then
 * fills the row from the same map, from theme colours looked up by name in ThemeManager and from
 * the shared hero state. Taps, long presses and hint taps go to a CellListener, while some rows
 * send local broadcasts instead. When accessibility is on, the focused row's position and content
 * key are recorded so setItems can return focus to that row after the list is replaced.
 */
package app.achievements;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GodVoiceEdit;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppHelpers;
import util.BadgeView;
import app.util.DateParser;
import app.util.SimpleTextWatcher;
import app.util.Toaster;
import app.util.ViewClicks;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dalvalio.android4.base.fragments.RoyaleMapFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Keeps the caller's list by reference: the constructor and setItems assign it without copying, so
 * changes the caller makes to that list show up at the next bind or notify.
 */
public class CellAdapter extends RecyclerView.Adapter<CellAdapter.CellHolder> {

    /**
     * Called without a null check from the click and long-press handlers set in onBindViewHolder,
     * so the constructor must be given a listener.
     */
    private CellListener listener;
    private Context context;
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView; setItems,
     * restoreScroll and scrollToPosition act on it only while it is non-null.
     */
    private RecyclerView recyclerView;
    /**
     * Adapter position of the row that last received accessibility focus, or -1 if no row has yet;
     * restoreScroll does nothing while it is -1.
     */
    private int selectedPosition = -1;
    /**
     * Content key from keyOf for that same focused row, so focus can follow the item to its new
     * index after the list is replaced and the item has moved.
     */
    private String selectedKey = null;

    /**
     * Scans every item, recomputes its key with that item's current position and returns the first
     * match, or -1. Keys that fell back to the "_pos_" form match only the item now at that same
     * index, so rows without identifying data are found by position alone. The key must be
     * non-null because equals is called on it.
     */
    private int indexOfKey(String key) {
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(keyOf(items.get(i), i))) return i;
        }
        return -1;
    }

    /**
     * Builds a string that names an item by its content rather than its position. A "gr_idx" entry
     * wins over everything else: gr_idx 3 on a "friend" row gives "3_friend". Otherwise each cell
     * kind uses its own identifying fields, and when none is present the key falls back to the
     * cell and position, e.g. "spacer_pos_5". The "cell" entry must be a non-null String, because
     * a switch on a null String throws.
     */
    private String keyOf(Map item, int pos) {
        String cell = (String) item.get("cell");
        Integer grIdx = (Integer) item.get("gr_idx");
        if (grIdx != null) {
            return String.format("%d_%s", grIdx, cell);
        }

        String title = (String) item.get("title");

        switch (cell) {
            case "messages":
            case "gc_messages":
                Map msg = (Map) item.get("object");
                if (msg != null) {
                    Integer id = (Integer) msg.get("id");
                    String from = (String) msg.get("from");
                    // Message rows are keyed by id when one exists, so id 42 gives "messages_42".
                    // Without an id the sender and the hash of the text are used, and a missing
                    // text leaves an empty tail, giving a key of the form "messages_<sender>_".
                    if (id != null) return cell + "_" + id.toString();
                    if (from != null) {
                        String msgText = (String) msg.get("msg");
                        return cell + "_" + from + "_" + (msgText != null ? (Object) Integer.valueOf(msgText.hashCode()) : "");
                    }
                }

                break;
            case "friend":
            case "inv_cell":
            case "relic_cell":
                // Friend, inventory and relic rows are keyed by the "name" of their object map;
                // with no object or no name the key falls through to the position form.
                Map modes = (Map) item.get("object");
                if (modes != null) {
                    String name = (String) modes.get("name");
                    if (name != null) return cell + "_" + name;
                }

                break;
            case "skill_cell":
                Map skill = (Map) item.get("object");
                if (skill != null) {
                    String name = (String) skill.get("name");
                    if (name != null) return cell + "_" + name;
                }

                break;
            case "button_with_note":
            case "button":
            case "taller_button":
                // Buttons use their visible title first and the string resource ID second, so two
                // buttons with the same title text get the same key and indexOfKey returns the
                // first of them.
                if (title != null) return cell + "_" + title;
                Integer locId = (Integer) item.get("loc_id");
                if (locId != null) return cell + "_" + locId.toString();
                break;
            case "diary_cell":
                Map diaryVal = (Map) item.get("object");
                if (diaryVal != null) {
                    String time = (String) diaryVal.get("time");
                    String msgText = (String) diaryVal.get("msg");
                    // Diary entries need both a time and a text to get a content key; the text's
                    // hash keeps the key short, giving the form "diary_cell_<time>_<hash>".
                    if (time != null && msgText != null) return cell + "_" + time + "_" + msgText.hashCode();
                }

                break;
            default:
                // Other cells accept an Integer or a String "value"; a value of any other type
                // fails the String cast. The title is still tried before the value, so a titled
                // row is keyed by its title.
                Object v = item.get("value");
                String strValue = null;
                if (v instanceof Integer) {
                    strValue = v.toString();
                } else {
                    strValue = (String) v;
                }
                if (title != null) return cell + "_" + title;
                if (strValue != null) return cell + "_" + strValue;
                break;
        }

        // Fallback when no content field was usable: the key holds the position, so it stays valid
        // only while the item stays at that index.
        return cell + "_pos_" + pos;
    }

    // Cell type constants
    public static final Integer CELL_TYPE_0 = 0;
    public static final Integer CELL_TYPE_1 = 1;
    public static final Integer CELL_TYPE_2 = 2;
    public static final Integer CELL_TYPE_3 = 3;
    public static final Integer CELL_TYPE_4 = 4;
    public static final Integer CELL_TYPE_5 = 5;
    public static final Integer CELL_TYPE_6 = 6;
    public static final Integer CELL_TYPE_7 = 7;
    public static final Integer CELL_TYPE_8 = 8;
    public static final Integer CELL_TYPE_9 = 9;
    public static final Integer CELL_TYPE_10 = 10;
    public static final Integer CELL_TYPE_11 = 11;
    public static final Integer CELL_TYPE_12 = 12;
    public static final Integer CELL_TYPE_13 = 13;
    public static final Integer CELL_TYPE_14 = 14;
    public static final Integer CELL_TYPE_15 = 15;
    public static final Integer CELL_TYPE_16 = 16;
    public static final Integer CELL_TYPE_17 = 17;
    public static final Integer CELL_TYPE_18 = 18;
    public static final Integer CELL_TYPE_19 = 19;
    public static final Integer CELL_TYPE_20 = 20;
    public static final Integer CELL_TYPE_21 = 21;
    public static final Integer CELL_TYPE_22 = 22;
    public static final Integer CELL_TYPE_23 = 23;
    public static final Integer CELL_TYPE_24 = 24;
    public static final Integer CELL_TYPE_25 = 25;
    public static final Integer CELL_TYPE_26 = 26;
    public static final Integer CELL_TYPE_27 = 27;
    public static final Integer CELL_TYPE_28 = 28;
    public static final Integer CELL_TYPE_29 = 29;
    public static final Integer CELL_TYPE_30 = 30;
    public static final Integer CELL_TYPE_31 = 31;
    public static final Integer CELL_TYPE_32 = 32;
    public static final Integer CELL_TYPE_33 = 33;
    public static final Integer CELL_TYPE_34 = 34;
    public static final Integer CELL_TYPE_35 = 35;
    public static final Integer CELL_TYPE_36 = 36;
    public static final Integer CELL_TYPE_37 = 37;
    public static final Integer CELL_TYPE_38 = 38;
    public static final Integer CELL_TYPE_39 = 39;
    public static final Integer CELL_TYPE_40 = 40;
    public static final Integer CELL_TYPE_41 = 41;
    public static final Integer CELL_TYPE_42 = 42;
    public static final Integer CELL_TYPE_43 = 43;
    public static final Integer CELL_TYPE_44 = 44;
    public static final Integer CELL_TYPE_45 = 45;
    public static final Integer CELL_TYPE_46 = 46;
    public static final Integer CELL_TYPE_47 = 47;

    // "c_type" values of the item maps: the layout of the row (the adapter itself picks the layout from "cell")
    public static final Integer CELL_TYPE_BUTTON = R.layout.cell_button;
    public static final Integer CELL_BUTTON = R.layout.cell_button;
    public static final Integer CELL_BADGE_BUTTON = R.layout.cell_button;
    public static final Integer TYPE_BUTTON = R.layout.cell_button;
    public static final Integer button_cell = R.layout.cell_button;
    public static final Integer CELL_TYPE_HEADER = R.layout.cell_header;
    public static final Integer CELL_HEADER = R.layout.cell_header;
    public static final Integer TYPE_HEADER = R.layout.cell_header;
    public static final Integer HEADER = R.layout.cell_header;
    public static final Integer header_cell = R.layout.cell_header;
    public static final Integer CELL_TYPE_CENTER_TEXT = R.layout.cell_center_text;
    public static final Integer CELL_CENTER_TEXT = R.layout.cell_center_text;
    public static final Integer TYPE_CENTER_TEXT = R.layout.cell_center_text;
    public static final Integer CENTER_TEXT = R.layout.cell_center_text;
    public static final Integer CELL_TYPE_TEXT = R.layout.cell_center_text;
    public static final Integer CELL_CENTER_ITALIC = R.layout.cell_center_italic;
    public static final Integer center_italic_cell = R.layout.cell_center_italic;
    public static final Integer CELL_TYPE_LEFT_TEXT = R.layout.cell_left_text;
    public static final Integer LEFT_TEXT = R.layout.cell_left_text;
    public static final Integer CELL_TYPE_FOOTER = R.layout.cell_footer;
    public static final Integer CELL_FOOTER = R.layout.cell_footer;
    public static final Integer TYPE_FOOTER = R.layout.cell_footer;
    public static final Integer FOOTER = R.layout.cell_footer;
    public static final Integer footer_cell = R.layout.cell_footer;
    public static final Integer CELL_TYPE_SPACER = R.layout.cell_spacer;
    public static final Integer CELL_DUMMY = R.layout.cell_dummy;
    public static final Integer TYPE_VALUE = R.layout.cell_default;
    public static final Integer CELL_EQUIPMENT = R.layout.cell_default;
    public static final Integer TYPE_PROGRESS = R.layout.cell_progress;
    public static final Integer CELL_INVENTORY = R.layout.cell_inventory;
    public static final Integer CELL_TYPE_DIARY = R.layout.cell_diary;
    public static final Integer DIARY_CELL = R.layout.cell_diary;
    public static final Integer CELL_TYPE_DUNGEON_HEADER = R.layout.cell_header_icon;
    public static final Integer menu_cell = R.layout.cell_menu;
    public static final Integer menu_badge_cell = R.layout.cell_menu;
    public static final Integer CELL_FRIEND = R.layout.cell_friend;
    public static final Integer CELL_FRIENDS_FILTER = R.layout.cell_friends_filter;
    public static final Integer CELL_TYPE_MESSAGE = R.layout.cell_message;
    public static final Integer CELL_TYPE_WALLET = R.layout.cell_wallet;
    public static final Integer CELL_TYPE_GIFT_SELECTED = R.layout.cell_gift_selected;
    public static final Integer CELL_TYPE_RMAP = R.layout.cell_royale_map;
    // the same, under the names the time zone and craft dialogs use
    public static final Integer x = R.layout.cell_center_text;
    public static final Integer y = R.layout.cell_tz;
    public static final Integer s = R.layout.cell_inventory;

    /**
     * Gives tap feedback by painting the row with the theme's "row_pressed_color" now and posting
     * a reset to transparent after duration milliseconds on the row view's own queue. Taps use 180
     * ms and long presses 800 ms.
     */
    private void flashBackground(final CellHolder holder, int duration) {
        int rowPressed = ThemeManager.color_by_name("row_pressed_color");
        holder.itemView.setBackgroundColor(rowPressed);

        holder.itemView.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }, duration);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int pos) {
        final Map item = items.get(pos);
        View ww = holder.itemView;
        ww.setTag(holder);
        String cell = (String) item.get("cell");
        String type = (String) item.get("type");
        String fTitle = "";
        String iv = null;
        // Always true, so every tap the click handler accepts also flashes the row.
        final Boolean highlight = true;

        // Text size and colour are reset on every bind because a recycled holder may still carry
        // the header, button or message colours of its previous item.
        if (holder.titleView != null) {
            holder.titleView.setTextSize(DalvalioApp.getTextSize());
            holder.titleView.setTextColor(ThemeManager.color_by_name("text_color"));
        }

        if (holder.valueView != null) {
            holder.valueView.setTextSize(DalvalioApp.getTextSize());
            holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));
        }

        if (holder.hintIcon != null) {
            final Map fi = item;
            // The hint icon shows only when the item has a "hint" entry and the user preferences
            // allow hints; the item is passed back unchanged to onHintClick.
            boolean hasHint = item.get("hint") != null && DalvalioApp.preferences.isHintsEnabled();
            final View parent = (View) holder.hintIcon.getParent();

            if (hasHint) {
                holder.hintIcon.setVisibility(View.VISIBLE);
                holder.hintIcon.setImageResource(R.drawable.hint);
                holder.hintIcon.setColorFilter(ThemeManager.color_by_name("text_color"));
                holder.hintIcon.setContentDescription(context.getString(R.string.hintDescription));

                holder.hintIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CellAdapter.this.listener.onHintClick(fi);
                    }
                });

                final ImageView iconRef = holder.hintIcon;

                // enlarge the touch area of the hint icon
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs in a Runnable posted to the parent so it executes after
                        // layout; before layout getHitRect reports empty bounds and the touch
                        // delegate would cover nothing.
                        Rect r = new Rect();
                        iconRef.getHitRect(r);

                        DisplayMetrics dm = context.getResources().getDisplayMetrics();

                        // 13 dp converted to pixels: at density 2.0 the margin is 26 px, so a
                        // 48×48 px icon gets a 100×100 px touch area. A parent holds only one
                        // TouchDelegate, so this replaces any delegate set for an earlier item.
                        int extra = (int) (13 * dm.density);

                        r.left   -= extra;
                        r.top    -= extra;
                        r.right  += extra;
                        r.bottom += extra;

                        parent.setTouchDelegate(new TouchDelegate(r, iconRef));
                    }
                });
            } else {
                // A recycled row may still carry the previous item's hint setup, so the icon is
                // hidden, its listener is removed and the parent's enlarged touch area is cleared.
                holder.hintIcon.setVisibility(View.GONE);
                holder.hintIcon.setOnClickListener(null);
                parent.setTouchDelegate(null);
            }
        }

        // Records which row has accessibility focus. The first override catches focus events that
        // bubble up from child views and the second catches events sent by the row itself. Both
        // read the holder's adapter position at event time and skip NO_POSITION and positions past
        // the end of the list, so a row that is being removed does not overwrite the saved focus.
        ww.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && pos < items.size()) {
                        selectedPosition = pos;
                        Map item = items.get(pos);
                        selectedKey = CellAdapter.this.keyOf(item, pos);
                    }
                }
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && pos < items.size()) {
                        selectedPosition = pos;
                        Map item = items.get(pos);
                        selectedKey = CellAdapter.this.keyOf(item, pos);
                    }
                }
                super.sendAccessibilityEvent(host, eventType);
            }
        });

        // Header and button rows get no long-press handler. Other rows flash for 800 ms and pass a
        // PositionInfo to the listener. getItemId is not overridden here, so the id in it is
        // RecyclerView's default NO_ID. Returning false leaves the long press unconsumed.
        if (!cell.equals("header") && !cell.equals("button")) {
            holder.itemView.setLongClickable(true);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    flashBackground(holder, 800);
                    listener.onCellLongPress(new PositionInfo(pos, getItemId(pos)));
                    return false;
                }
            });
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.get("click_disabled") != null) return; // a row marked so takes no taps
                // The position is read when the tap happens rather than taken from bind time, so a
                // row that has moved since binding reports its current index; it is
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                listener.onCellClick(v, holder.getAdapterPosition(), item);
                if (highlight != false)
                    flashBackground(holder, 180);
            }
        });

        if (cell.equals("friends_filter")) {
            EditText fs = (EditText) ww.findViewById(R.id.filterEdit);
            String filterValue = (String) item.get("value");
            // The stored filter is written into the field only when it is non-empty and differs
            // from the current text, so a rebind with the same value does not reset the cursor. An
            // empty or null value leaves whatever the user has typed.
            if (filterValue != null && filterValue.length() > 0) {
                if (!fs.getText().toString().equals(filterValue)) {
                    fs.setText(filterValue);
                    fs.requestFocus();
                }
            }

            // The static filterText is updated before the watcher is attached. The watcher
            // compares each edit against it and sends the "filter_update" broadcast, with the new
            // text under "f_string", only when the text has really changed.
            ru.dalvalio.android4.base.fragments.FriendsFragment.filterText = filterValue;
            fs.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String v = s.toString();
                    if (!v.equals(ru.dalvalio.android4.base.fragments.FriendsFragment.filterText)) {
                        ru.dalvalio.android4.base.fragments.FriendsFragment.filterText = v;

                        Intent intent = new Intent("filter_update");
                        intent.putExtra("f_string", v);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            });
            fs.setEnabled(true);
        } else if (cell == "messages" || cell == "gc_messages" || cell == "gc_separator" || cell == "panth_cell") {
            // Message-style layouts look up their subtitle and header background again, because
            // other branches reassign these holder fields; the branch that moves a button into its
            // row stores that button in bottomRow.
            holder.subtitleView = (TextView) ww.findViewById(R.id.subtitle);
            if (holder.subtitleView != null) {
                holder.subtitleView.setTextSize(DalvalioApp.getTextSize());
            }
            holder.bottomRow = ww.findViewById(R.id.headerBackground);
        } else if (cell == "wallet_cell" || cell == "amz_cell") {
            // Wallet-style layouts look up their action button again so the holder field matches
            // the layout just bound.
            holder.actionButton = (Button) ww.findViewById(R.id.actionButton);
        }

        // Looked up on every bind so the holder field matches the current layout.
        // ThemeManager.color_by_name returns a drawable resource ID here, which is loaded and set
        // as the bar's progress drawable.
        holder.progressBar = (ProgressBar) ww.findViewById(R.id.progressBar);

        if (holder.progressBar != null) {
            Drawable dra = DalvalioApp.getContext().getDrawable(ThemeManager.color_by_name("progress_drawable"));
            holder.progressBar.setProgressDrawable(dra);
        } else if (cell == "god_voice") {
            // The editor is stored in the public godVoice field so the submit handler can read its
            // text later; only the most recently bound god-voice row is referenced.
            this.godVoice = (GodVoiceEdit) ww.findViewById(R.id.godVoiceEdit);

            TextView chc = (TextView) ww.findViewById(R.id.charCounter);
            this.godVoice.setCharCntView(chc);

            String s1 = (String) item.get("text");
            this.godVoice.setText(s1);

            Integer s_start = (Integer) item.get("s_start");
            Integer s_end = (Integer) item.get("s_end");

            // Clamps the saved selection to the text: with text "hello" (5 chars) and s_end 9,
            // both ends become 5. A negative value at either end resets the selection to 0..0.
            // Both "s_start" and "s_end" must be present in the item, since they are unboxed.
            if (s1 != null && s_end > s1.length()) {
                s_start = s_end = s1.length();
            }

            if (s_end < 0 || s_start < 0) {
                s_start = 0;
                s_end = 0;
            }

            this.godVoice.setSelection(s_start, s_end);

            final TextClickListener tcl = (TextClickListener) item.get("listener");
            final Context c1 = context;

            View.OnClickListener toc = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A submit trims the text first. Anything longer than 120 characters is
                    // rejected with a long toast that shows the length. Accepted text goes to the
                    // item's TextClickListener, and the editor is disabled so the same text cannot
                    // be sent twice.
                    String s1 = CellAdapter.this.godVoice.getText().trim();

                    if (s1 != null) {
                        int l1 = s1.length();

                        if (l1 > 120) {
                            String message = String.format(CellAdapter.this.context.getString(R.string.voiceTooLong), l1);
                            Toaster.show(c1, message, Toaster.ToastDuration.Long);
                        } else {
                            tcl.onTextSubmit(s1);
                            CellAdapter.this.godVoice.setEnabled(false);
                        }
                    }
                }
            };

            Boolean cpB = (Boolean) item.get("pressed");

            // A stored "pressed" of true keeps the editor disabled after a rebind; false or an
            // absent value enables it again.
            if (cpB != null && cpB == true) {
                this.godVoice.setEnabled(false);
            } else {
                this.godVoice.setEnabled(true);
            }

            this.godVoice.setOnButtonClickListener(toc);
        }

        if (cell == "header" || cell == "header_town" || cell == "header_diary" || cell == "header_no_top") {
            // In header rows a literal "value" overrides the string resource in "loc_id" when both
            // are present. "t_ref" names a tooltip anchored on the title, and "custom_key" is
            // copied onto the holder.
            Integer loc_id = (Integer) item.get("loc_id");
            if (loc_id != null)
                fTitle = context.getString(loc_id);
            String value = (String) item.get("value");
            if (value != null)
                fTitle = value;

            String tRef = (String) item.get("t_ref");
            if (tRef != null) {
                DalvalioApp.showTooltip(tRef, holder.titleView);
            }

            String custom_key = (String) item.get("custom_key");
            if (custom_key != null) {
                holder.customKey = custom_key;
            }

            if (cell == "header_diary") {
                // "eye_new" must be present because it is unboxed; true shows the "new" variant of
                // the third-eye icon with its own spoken description.
                Boolean eye_new = (Boolean) item.get("eye_new");
                final Integer newImg = ThemeManager.color_by_name("eye_accessory_new");
                final Integer img = ThemeManager.color_by_name("eye_accessory");
                final Context ctx = context;

                if (eye_new) {
                    holder.iconView.setImageResource(newImg);
                    holder.iconView.setContentDescription(context.getString(R.string.thirdEyeNew));
                } else {
                    holder.iconView.setImageResource(img);
                    holder.iconView.setContentDescription(context.getString(R.string.thirdEye));
                }

                // A tap sends "show_third_eye" locally and switches the icon to its plain variant
                // at once, without waiting for the item to be rebound.
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i1 = new Intent("show_third_eye");
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i1);
                        ((ImageView) v).setImageResource(img);
                    }
                });

                Boolean cvs = (Boolean) item.get("can_vote"); // check votes status
                ImageView vi = (ImageView) ww.findViewById(R.id.extraIcon);

                // Boolean.TRUE.equals treats a missing "can_vote" as false, which hides the vote
                // icon. When the icon is shown, a tap sends the local "show_vote_page" broadcast.
                if (Boolean.TRUE.equals(cvs)) {
                    vi.setImageResource(ThemeManager.color_by_name("vote_img"));
                    vi.setVisibility(View.VISIBLE);
                    vi.setContentDescription(context.getString(R.string.voteDescription));
                    vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i1 = new Intent("show_vote_page");
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(i1);
                        }
                    });
                } else {
                    vi.setVisibility(View.GONE);
                }
            }

            // Header titles use the header colour and are two units larger than the base text
            // size.
            holder.titleView.setTextColor(ThemeManager.color_by_name("header_text_color"));
            holder.titleView.setTextSize(DalvalioApp.getTextSize() + 2);
        } else if (cell == "header_nearby_popup") {
            fTitle = (String) item.get("value");
            if (fTitle == null)
                fTitle = "";
            // setTextSize with a plain number uses scaled pixels, so the popup header is a fixed
            // 18 sp whatever the user's text size setting.
            holder.titleView.setTextSize(18);
        } else if (cell == "news_nearby_cell") {
            fTitle = (String) item.get("value");
            String dir = (String) item.get("dir");
            Integer img = ThemeManager.color_by_name("news_arrow_right");

            // The arrow points right unless "dir" is exactly "tt"; a missing or empty "dir" also
            // gives the right arrow.
            if (dir != null && dir.length() > 0) {
                if (dir.equals("tt")) {
                    img = ThemeManager.color_by_name("news_arrow_left");
                }
            }

            holder.titleView.setTextColor(ThemeManager.color_by_name("header_text_color"));
            holder.titleView.setTextSize(DalvalioApp.getTextSize() + 2);
            holder.iconView.setImageResource(img);

            Boolean snow_nearby = (Boolean) item.get("snow_nearby");
            // "snow_nearby" must be present because it is unboxed. The icon's tap listener comes
            // ready-made from the item's "listener" entry and may be null.
            if (snow_nearby) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setContentDescription(context.getString(R.string.snowNearby));
            } else {
                holder.iconView.setVisibility(View.GONE);
                holder.iconView.setContentDescription("");
            }

            View.OnClickListener ocl = (View.OnClickListener) item.get("listener");
            holder.iconView.setOnClickListener(ocl);

            // check if this opening town has a t.notif
            String t_ntf = (String) item.get("t_ntf");
            ImageView tni = (ImageView) ww.findViewById(R.id.extraIcon);

            if (tni != null) {
                if (t_ntf != null && !t_ntf.equals("-1")) { // if t.notif exists and engaged
                    // "on" icon only if some text exists
                    Integer img1 = t_ntf.length() > 0
                            ? ThemeManager.color_by_name("t_notif_on_icon")
                            : ThemeManager.color_by_name("t_notif_icon");

                    // A missing "t_ntf" or "-1" hides the icon, "" shows the plain notification
                    // icon and any other text shows the "on" icon; taps go to the listener stored
                    // under "t_ntf_listener".
                    tni.setImageResource(img1);
                    tni.setVisibility(View.VISIBLE);

                    View.OnClickListener tnl = (View.OnClickListener) item.get("t_ntf_listener");
                    tni.setOnClickListener(tnl);
                } else {
                    tni.setVisibility(View.GONE);
                }
            }
        } else if (cell == "header_hero_stats") {
            // The hero-stats header always shows its icon, with a fixed spoken description and a
            // tap listener taken from the item.
            Integer loc_id = (Integer) item.get("loc_id");
            if (loc_id != null)
                fTitle = context.getString(loc_id);
            holder.titleView.setTextColor(ThemeManager.color_by_name("header_text_color"));
            holder.titleView.setTextSize(DalvalioApp.getTextSize() + 2);

            Integer img = ThemeManager.color_by_name("stats_notif_icon");
            holder.iconView.setImageResource(img);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setContentDescription(context.getString(R.string.heroStatsDescription));

            View.OnClickListener ocl = (View.OnClickListener) item.get("listener");
            holder.iconView.setOnClickListener(ocl);
        } else if (cell == "dungeon_header_cell") {
            // Dungeon headers take their title from "value" and always show the map icon, whose
            // listener comes from the item.
            fTitle = (String) item.get("value");
            Integer img = ThemeManager.color_by_name("map_accessory");

            holder.titleView.setTextColor(ThemeManager.color_by_name("header_text_color"));
            holder.titleView.setTextSize(DalvalioApp.getTextSize() + 2);
            holder.iconView.setImageResource(img);

            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setContentDescription(context.getString(R.string.dungeonMap));

            View.OnClickListener ocl = (View.OnClickListener) item.get("listener");
            holder.iconView.setOnClickListener(ocl);
        } else if (cell == "news_f_left") {
            // A tap on the left arrow sends the local "toggle_news" broadcast; this branch sets
            // the icon and title but does not change the icon's visibility.
            fTitle = (String) item.get("value");

            holder.titleView.setTextColor(ThemeManager.color_by_name("header_text_color"));
            holder.titleView.setTextSize(DalvalioApp.getTextSize() + 2);
            Integer img = ThemeManager.color_by_name("news_arrow_left");
            holder.iconView.setImageResource(img);
            final Context ctx = context;

            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i1 = new Intent("toggle_news");
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(i1);
                }
            });
        } else if (cell == "spacer") {
            // Spacer rows get an empty title so a recycled title view shows no leftover text.
            fTitle = "";
        } else if (cell == "center_text" || cell == "left_text" || cell == "footer") {
            Integer loc_id = (Integer) item.get("loc_id");
            Integer font_size = (Integer) item.get("font_size");

            // Unlike header rows, these rows prefer "loc_id" over "value".
            if (loc_id != null)
                fTitle = context.getString(loc_id);
            else
                fTitle = (String) item.get("value");

            // Footers start two units below the base text size, but an explicit "font_size" in sp
            // overrides that for any of these three cells.
            if (cell.equals("footer")) {
                holder.titleView.setTextSize(DalvalioApp.getTextSize() - 2);
            }

            if (font_size != null) {
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
            }

            Object gdo = item.get("bold");

            // Any non-null "bold" entry, even Boolean false, bolds the whole string. The spanned
            // text is set here and fTitle is cleared so that the final plain setText does not undo
            // the span; fTitle must be non-null at this point.
            if (gdo != null) {
                SpannableString sstr = new SpannableString(fTitle);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                sstr.setSpan(boldSpan, 0, fTitle.length(), 0);
                holder.titleView.setText(sstr);
                fTitle = null;
            }

            Boolean details = (Boolean) item.get("details");

            // A "details" of true shows the details icon; false or absent hides it.
            if (holder.iconView != null) {
                if (details != null) {
                    if (details) {
                        holder.iconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.iconView.setVisibility(View.GONE);
                    }
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }
        } else if (cell == "skill_cell") {
            Map skv = (Map) item.get("object");
            String name = (String) skv.get("name");
            Integer level = (Integer) skv.get("level");
            String gdt = (String) skv.get("type");

            // Only the three known skill types are translated; any other type string is shown
            // unchanged. The level becomes an ordinal through AppHelpers.formatOrdinal before it
            // fills the three-argument skillTitle format.
            if (gdt.trim().equals("travel")) {
                gdt = context.getString(R.string.skillTypeTravel);
            } else if (gdt.trim().equals("trade")) {
                gdt = context.getString(R.string.skillTypeTrade);
            } else if (gdt.trim().equals("fight")) {
                gdt = context.getString(R.string.skillTypeFight);
            }

            fTitle = String.format(context.getString(R.string.skillTitle), name, AppHelpers.formatOrdinal(level), gdt);
        } else if (cell == "inv_cell") {
            Map iv1 = (Map) item.get("object");
            Integer count = (Integer) iv1.get("cnt");
            Integer price = (Integer) iv1.get("price");
            String g1 = (String) iv1.get("type");
            String g2 = (String) iv1.get("name");
            Boolean ai = (Boolean) iv1.get("activate_by_user");
            Boolean aa = (Boolean) iv1.get("activate_on_arena");
            String gd1 = "";

            // A count above 1 uses the counted format; a count of 1, 0 or none uses the plain
            // format.
            if (count != null && count > 1)
                gd1 = String.format(context.getString(R.string.inventoryItemCount), g2, count);
            else
                gd1 = String.format(context.getString(R.string.inventoryItem), g2);

            holder.titleView.setTextColor(ThemeManager.color_by_name("text_color"));

            // Two tests set the style: a price above 100 together with type "heal_potion" gives
            // boldPrefix mode 3 (Typeface.BOLD_ITALIC), the price test alone gives 1 (BOLD), the
            // potion test alone 2 (ITALIC) and neither 0 (NORMAL). Only the price test switches to
            // the bold text colour. Each case wraps the spoken description in its own string, and
            // a price of exactly 100 counts as ordinary.
            if (price != null && price > 100 && g1 != null && g1.equals("heal_potion")) {
                holder.titleView.setText(boldPrefix(gd1, 3));
                holder.titleView.setTextColor(ThemeManager.color_by_name("bold_text_color"));
                gd1 = String.format(context.getString(R.string.inventoryBoldHealItem), gd1);
            } else if (price != null && price > 100) {
                holder.titleView.setText(boldPrefix(gd1, 1));
                holder.titleView.setTextColor(ThemeManager.color_by_name("bold_text_color"));
                gd1 = String.format(context.getString(R.string.inventoryBoldItem), gd1);
            } else if (g1 != null && g1.equals("heal_potion")) {
                holder.titleView.setText(boldPrefix(gd1, 2));
                gd1 = String.format(context.getString(R.string.inventoryHealItem), gd1);
            } else {
                holder.titleView.setText(boldPrefix(gd1, 0));
            }

            // The title view already holds the styled text, so fTitle is cleared; the spoken
            // description uses the wrapped wording instead of the visible text.
            holder.titleView.setContentDescription(gd1);
            fTitle = null;

            // iv "@" marks items that can be activated by the user or on the arena; the empty
            // string clears a marker left by a recycled row.
            if ((aa != null && aa) || (ai != null && ai)) {
                iv = "@";
            } else {
                iv = "";
            }
        } else if (cell.equals("relic_cell")) {
            Map iv1 = (Map) item.get("object");
            String g1 = (String) item.get("title");
            Boolean gd1 = (Boolean) item.get("bold");
            if (gd1 != null && gd1 == true) { // bold, means relic is active
                // Relic titles come from the item's own "title"; active relics are bolded and get
                // the same "@" marker as activatable inventory items.
                holder.titleView.setText(boldPrefix(g1, 1));
                iv = "@";
            } else {
                holder.titleView.setText(boldPrefix(g1, 0));
                iv = "";
            }

            fTitle = null;
        } else if (cell == "inv_empty_cell") {
            // The empty-inventory row sets its text with normal style so no bold or italic span
            // from a recycled row remains.
            String gd1 = context.getString(R.string.inventoryEmpty);
            holder.titleView.setText(boldPrefix(gd1, 0));
            fTitle = null;
            iv = "";
        } else if (cell == "equip_cell") {
            Integer gd1 = (Integer) item.get("index");
            // The equipment list is read straight from the hero state using "index"; an index at
            // or past the end of the list leaves an empty title.
            ArrayList heroEquip = DalvalioApp.heroState.equipment;

            if (gd1 < heroEquip.size()) {
                Map ev = (Map) heroEquip.get(gd1);
                String gt = DalvalioApp.heroState.getSlotLabel(gd1);
                String name = (String) ev.get("name");
                String level = (String) ev.get("level");
                Integer bonus = (Integer) ev.get("b");
                // A level stored as the text "null" means there is no level; otherwise the level
                // is appended to the name, e.g. "Sword" with level "+2" gives "Sword +2".
                if (!level.equals("null")) {
                    name = String.format("%s %s", name, level);
                }

                // A bonus "b" of 0 keeps the name in normal type; any other value bolds it and
                // uses the equipmentBonus wording in the spoken description. The title view shows
                // the slot label and the value view the name, so fTitle is cleared once it has
                // served as the description.
                if (bonus == 0) {
                    holder.valueView.setTypeface(null, Typeface.NORMAL);
                    fTitle = name;
                } else {
                    holder.valueView.setTypeface(null, Typeface.BOLD);
                    fTitle = String.format(context.getString(R.string.equipmentBonus), name);
                }

                holder.titleView.setText(gt);
                holder.valueView.setText(name);
                holder.valueView.setContentDescription(fTitle);
                fTitle = null;
            } else
                fTitle = "";
        } else if (cell == "diary_cell") {
            Map v1 = (Map) item.get("object");
            String ts = (String) v1.get("time");
            iv = (String) v1.get("msg");
            // Diary rows show the formatted time as the title and the message text as the value.
            fTitle = DateParser.formatTime(ts);
            Integer fvc = ThemeManager.color_by_name("text_color");

            Boolean infl = (Boolean) v1.get("infl");
            Boolean oinfl = (Boolean) v1.get("opp_infl");
            Boolean shout = (Boolean) v1.get("voice");
            String b = (String) v1.get("b");

            String tRef = (String) item.get("t_ref");
            if (tRef != null) {
                DalvalioApp.showTooltip(tRef, ww);
            }

            // Only one colour applies, in this order: the hero's own influence, then the
            // opponent's influence, then a voice message; otherwise the normal text colour is
            // used.
            if (infl != null && infl) {
                fvc = ThemeManager.color_by_name("influence_color"); // hero is influencing
            } else if (oinfl != null && oinfl) {
                fvc = ThemeManager.color_by_name("opp_influence_color"); // hero influenced by opponent
            } else if (shout != null && shout) {
                fvc = ThemeManager.color_by_name("shout_color");
            }

            boolean urlified = false;
            String m_wiki = (String) v1.get("m_wiki");

            if (m_wiki != null) {
                // The term is linked only when a dot, comma, whitespace, colon, "!", "?" or "|"
                // follows it, since "|" inside the character class is literal. Text "Found a
                // Sword, nice" with m_wiki "Sword" becomes "Found a <u><a href="#">Sword</a></u>,
                // nice", and $2 puts the comma back. A term at the very end of the text has no
                // follower and stays plain.
                String pattern = "(" + Pattern.quote(m_wiki) + ")([\\.|,|\\s|:|!|\\?])";

                // "<" is escaped first so it shows as text rather than being read as markup;
                // Matcher.quoteReplacement keeps any "$" or "\" in the term from being read as
                // group references.
                m_wiki = iv.replace("<", "&lt;").replaceAll(pattern, Matcher.quoteReplacement(String.format("<u><a href=\"#\">%s</a></u>", m_wiki)) + "$2");
                Spanned sp_url = Html.fromHtml(m_wiki);
                holder.valueView.setText(sp_url);
                iv = null;
                urlified = true;
            }

            String fl = (String) v1.get("friend_link");
            if (fl != null) {
                String friend_name = fl;
                // When the wiki step has run, this builds on its HTML so both links appear
                // together. String.replace wraps every occurrence of the friend's name, not only
                // the first.
                String url = (urlified ? m_wiki : iv.replace("<", "&lt;")).replace(friend_name, String.format("<u><a href=\"#\">%s</a></u>", friend_name));
                Spanned sp_url = Html.fromHtml(url);
                holder.valueView.setText(sp_url);
                iv = null;
                urlified = true;
            }

            Boolean ass = (Boolean) item.get("arena_turn_sep"); // separate arena turns
            if (ass != null)
                holder.separatorView.setBackgroundColor(ThemeManager.color_by_name("duel_turn_sep_color"));
            else
                holder.separatorView.setBackgroundColor(Color.TRANSPARENT);

            Boolean shtv = (Boolean) item.get("show_time");

            // A time hidden this way is painted fully transparent rather than removed, so it keeps
            // its space and the message text stays aligned with its neighbours.
            if (shtv != null && shtv == false)
                holder.titleView.setTextColor(Color.parseColor("#00000000"));
            else
                holder.titleView.setTextColor(ThemeManager.color_by_name("text_color"));

            holder.valueView.setTextColor(fvc);

            String fid = (String) v1.get("f_id"); // if there is a forum id, this item has a forum link
            // The forum marker is added to iv while iv still holds plain text; once a link step
            // has already set spanned text, the marker is appended to the view so that the spans
            // are kept.
            if (fid != null) { if (iv != null) iv += " \u21E8"; else holder.valueView.append(" \u21E8"); }

            TextView signView = (TextView) ww.findViewById(R.id.sign);
            // Only the presence of the "sgn" key matters; the "@" sign gets its spoken label from
            // the hero state's "send_sign_label".
            if (v1.containsKey("sgn")) {
                signView.setText("@");
                signView.setVisibility(View.VISIBLE);
                signView.setContentDescription(DalvalioApp.heroState.getString("send_sign_label"));
            } else {
                signView.setVisibility(View.GONE);
            }

            // Any non-null "b" bolds both the time and the message, and null resets both to normal
            // type.
            if (b == null) {
                holder.titleView.setTypeface(null, Typeface.NORMAL);
                holder.valueView.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.titleView.setTypeface(null, Typeface.BOLD);
                holder.valueView.setTypeface(null, Typeface.BOLD);
            }

            if (urlified) {
                holder.valueView.setAutoLinkMask(Linkify.WEB_URLS);
            }

            String pm = (String) v1.get("pm");

            // pm selects one of four diary background colours, diary_pl1 to diary_pl4. A missing,
            // "null" or empty pm, or one equal to the hero's own "mname", gives a transparent
            // background. A pm that passes these tests must parse as an integer.
            if (pm != null && !pm.equals("null") && pm.length() > 0 && !pm.equals(DalvalioApp.heroState.getString("mname"))) {
                int p = Integer.parseInt(pm);

                if (p > 0 && p <= 4) {
                    ww.setBackgroundColor(ThemeManager.color_by_name(String.format("diary_pl%d", p)));
                }
            } else {
                ww.setBackgroundColor(Color.TRANSPARENT);
            }

        } else if (cell == "news_cell") {
            // The news row shows the hero state's current news message and anchors the "news_ref"
            // tooltip on the row.
            fTitle = DalvalioApp.heroState.newsMsg;

            DalvalioApp.showTooltip("news_ref", ww);
        } else if (cell == "button" || cell == "disabled_button" || cell == "taller_button" || cell == "button_with_note") {
            Boolean pb = (Boolean) item.get("pressed");
            // A missing "pressed" counts as false; a pressed button keeps the theme's pressed
            // background until the item is rebound.
            if (pb == null) pb = false;
            if (pb)
                ww.setBackgroundColor(ThemeManager.color_by_name("button_pressed_color"));
            else
                ww.setBackgroundColor(Color.TRANSPARENT);

            if (cell == "button" || cell == "taller_button") {
                holder.titleView.setTextColor(ThemeManager.color_by_name("button_text_color"));
            }

            // Disabled buttons use normal type and all other button kinds use bold.
            if (cell == "disabled_button") {
                holder.titleView.setTypeface(null, Typeface.NORMAL);
            } else
                holder.titleView.setTypeface(null, Typeface.BOLD);

            // Only the note variant shows a value line, two units below the base text size; the
            // other variants clear iv so that the value view is not overwritten.
            if (cell == "button_with_note") {
                holder.titleView.setTextColor(ThemeManager.color_by_name("button_text_color"));
                holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));
                holder.valueView.setTextSize(DalvalioApp.getTextSize() - 2);
                iv = (String) item.get("note");
            } else {
                iv = null;
            }

            // loc_id wins over "value" for the button label.
            Integer loc_id = (Integer) item.get("loc_id");
            if (loc_id != null)
                fTitle = context.getString(loc_id);
            else
                fTitle = (String) item.get("value");
            String gd1 = (String) item.get("badge");

            // The badge is created once per holder and reused on later binds. A non-empty "badge"
            // string shows it, an empty string hides it, and a row without the key hides any badge
            // left on the recycled holder.
            if (gd1 != null) {
                if (holder.badge == null) {
                    holder.badge = new BadgeView(context, holder.titleView);
                    holder.badge.setTextSize(10);
                    holder.badge.setTextColor(ThemeManager.color_by_name("badge_text_color"));
                    holder.badge.setBadgeBackgroundColor(ThemeManager.color_by_name("badge_bg_color"));
                    holder.badge.setBadgePosition(6);
                    holder.badge.setBadgeMargin(10, 30);
                }

                if (gd1.length() > 0) {
                    holder.badge.setText(gd1);
                    holder.badge.show();
                } else
                    holder.badge.hide();
            } else if (holder.badge != null)
                holder.badge.hide();
        } else if (cell == "friend") {
            String gd1;

            Map hf = (Map) item.get("object");
            String fname = (String) hf.get("name");
            String heroname = (String) hf.get("heroname");
            Map hmsg = (Map) hf.get("msg");
            gd1 = context.getString(R.string.friendHero);
            String gd2 = (String) hf.get("hg");
            // "hg" equal to "f" selects the heroine wording; any other value or none gives the
            // hero wording.
            if (gd2 != null && gd2.equals("f"))
                gd1 = context.getString(R.string.friendHeroine);

            fTitle = String.format(context.getString(R.string.friendTitle), fname, gd1, heroname);

            View msgHeader = ww.findViewById(R.id.messageHeader);
            // A non-null "p" shows the message header, recolours the gradient shape nested in the
            // rotate layer of its background, and adds the highlight word to the spoken
            // description. The layout's background must be a LayerDrawable whose headerShape layer
            // is a RotateDrawable wrapping a GradientDrawable, or these casts fail.
            if (hf.get("p") != null) {
                msgHeader.setVisibility(View.VISIBLE);
                String xn = context.getString(R.string.friendHighlight);
                LayerDrawable frameLayerDrawable = (LayerDrawable) msgHeader.getBackground();
                Drawable iconPathDrawable = ((RotateDrawable) frameLayerDrawable.findDrawableByLayerId(R.id.headerShape)).getDrawable();
                GradientDrawable iconPathDrawableGradient = (GradientDrawable) iconPathDrawable;
                iconPathDrawableGradient.setColor(ThemeManager.color_by_name("msg_header_bg"));
                holder.valueView.setContentDescription(String.format("%s, %s", fTitle, xn));
            } else
                msgHeader.setVisibility(View.GONE);
            if (hmsg != null) { // that's a last message info
                iv = (String) hmsg.get("msg");
                holder.valueView.setVisibility(View.VISIBLE);

                // unread messages indication
                if (DalvalioApp.userData.isNewMessageFrom(fname)) {
                    Integer unreadIcon = ThemeManager.color_by_name("new_msg_icon");
                    holder.iconView.setImageResource(unreadIcon);
                    holder.iconView.setVisibility(View.VISIBLE);
                } else
                    holder.iconView.setVisibility(View.GONE);
            } else { // if there isn't a message from hero
                holder.valueView.setVisibility(View.GONE);
                iv = null;
            }
        } else if (cell.equals("messages")) {
            ViewGroup wu = (ViewGroup) ww.findViewById(R.id.messageBody);
            Map hf = (Map) item.get("object");

            fTitle = (String) hf.get("from");
            String t1 = (String) hf.get("sent_at");
            Boolean it1 = false;
            iv = (String) hf.get("msg");
            // checking if message sent by the hero themself
            if (fTitle.toLowerCase(DalvalioApp.locale).equals(DalvalioApp.heroState.getName().toLowerCase(DalvalioApp.locale))) {
                // The comparison ignores case using the app's locale. The user's own messages get
                // the "mine" colours, a tinted message background and a localized label in place
                // of the sender name.
                fTitle = (String) context.getString(R.string.messageFromMe);
                holder.titleView.setTextColor(ThemeManager.color_by_name("msg_header_mine"));
                holder.subtitleView.setTextColor(ThemeManager.color_by_name("msg_header_mine"));
                wu.setBackgroundColor(ThemeManager.color_by_name("msg_bg_mine"));
                it1 = true;
            } else {
                holder.titleView.setTextColor(ThemeManager.color_by_name("msg_header_to_me"));
                holder.subtitleView.setTextColor(ThemeManager.color_by_name("msg_header_to_me"));
                wu.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.bottomRow.setBackgroundColor(ThemeManager.color_by_name("msg_header_bg"));

            // links open with a single tap
            holder.valueView.setAutoLinkMask(Linkify.WEB_URLS);
            // Replaces the value view's touch listener so that a single tap on a URL span opens
            // it, while a long press still reaches the row.
            enableLinkTaps(holder.valueView);

            // The subtitle shows the send time formatted by DateParser.formatDate.
            String dt1 = DateParser.formatDate(t1);
            holder.subtitleView.setText(dt1);

            LinearLayout reactLayout = (LinearLayout) ww.findViewById(R.id.reactions);
            String reacted = "";
            // "r" holds a single reaction string here; a missing or empty reaction hides the
            // reaction strip.
            if (hf.containsKey("r")) reacted = (String) hf.get("r");

            if (reacted != null && reacted.length() > 0) { // shows if this message was reacted to
                Integer msg_id = (Integer) hf.get("id");

                // Cleared first because a recycled row may still hold reaction views from an
                // earlier message.
                reactLayout.removeAllViews();

                TextView reactView = new TextView(context);

                reactView.setText(String.format("%s", reacted));

                // Padding, margins and the corner radius of 30 are in pixels, so the chip's size
                // in dp depends on screen density.
                reactView.setPadding(10, 10, 10, 10);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, 0, 15, 10);
                reactView.setLayoutParams(params);

                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(30);
                if (it1) { // message sent by the hero
                    shape.setColor(ThemeManager.color_by_name("react_bg_color_mine"));
                } else {
                    shape.setColor(ThemeManager.color_by_name("react_bg_color"));
                }

                reactView.setBackground(shape);

                // Only reactions on other people's messages can be tapped; a tap sends "pm_react"
                // with the message id and the reaction string.
                if (!it1) {
                    final String fReacted = reacted;
                    reactView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent("pm_react");
                            i.putExtra("msg_id", msg_id);
                            i.putExtra("ch", fReacted);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        }
                    });
                }

                reactLayout.addView(reactView);
                reactLayout.setVisibility(View.VISIBLE);
            } else {
                reactLayout.setVisibility(View.GONE);
            }

        } else if (cell.equals("gc_messages")) {
            LinearLayout reactLayout = (LinearLayout) ww.findViewById(R.id.reactions);
            ViewGroup wu = (ViewGroup) ww.findViewById(R.id.messageBody);
            Map hf = (Map) item.get("object");
            // Group chat messages use short keys: "u" for the sender, "t" for the time, "m" for
            // the text and "s" to flag a system message.
            String user = (String) hf.get("u");
            String t1 = (String) hf.get("t");
            Boolean it1 = false;

            iv = (String) hf.get("m");

            if (hf.get("s") != null) {
                holder.valueView.setTextColor(ThemeManager.color_by_name("gc_system_text_color"));
            }

            if (user.toLowerCase(DalvalioApp.locale).equals(DalvalioApp.heroState.getName().toLowerCase(DalvalioApp.locale))) {
                fTitle = (String) context.getString(R.string.messageFromMe);

                holder.titleView.setTextColor(ThemeManager.color_by_name("msg_header_mine"));
                holder.subtitleView.setTextColor(ThemeManager.color_by_name("msg_header_mine"));
                wu.setBackgroundColor(ThemeManager.color_by_name("msg_bg_mine"));
                it1 = true;
            } else {
                holder.titleView.setTextColor(ThemeManager.color_by_name("msg_header_to_me"));
                holder.subtitleView.setTextColor(ThemeManager.color_by_name("msg_header_to_me"));

                Boolean freferred = (Boolean) item.get("fr");
                // A true "fr" appends a marker character to the sender name.
                fTitle = (freferred != null && freferred) ? String.format("%s \u272b", user) : user;

                wu.setBackgroundColor(Color.TRANSPARENT);
            }

            // highlight messages that mention the hero
            if (it1 == false && containsMention(iv, DalvalioApp.heroState.getName())) {
                // Messages the user sent are never highlighted, even if they contain a mention of
                // the hero.
                holder.valueView.setTextColor(ThemeManager.color_by_name("influence_color"));
            } else {
                holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));
            }

            holder.bottomRow.setBackgroundColor(ThemeManager.color_by_name("msg_header_bg"));

            holder.valueView.setTextIsSelectable(false);
            // links open with a single tap
            holder.valueView.setAutoLinkMask(Linkify.WEB_URLS);
            enableLinkTaps(holder.valueView);

            String dt1 = DateParser.formatDate(t1);
            holder.subtitleView.setText(dt1);

            View.OnTouchListener ot = (View.OnTouchListener) item.get("listener");

            // An optional touch listener from the item is attached to the message body, and the
            // row is made focusable only when such a listener is given.
            if (ot != null) {
                ww.setFocusable(true);
                View mm = ww.findViewById(R.id.messageBody);
                mm.setOnTouchListener(ot);
            }

            // reactions
            if (hf.containsKey("r")) {
                // In this layout "r" maps each reaction to its count, and each chip shows "key
                // count", e.g. key "x" with "3" shows "x 3". Chips are added in the map's
                // iteration order. "rs" holds the reaction the user chose; only that chip gets the
                // "mine" colour and a tap handler, which sends "gc_react" with the message id and
                // that choice.
                HashMap<String, String> reactions = (HashMap<String, String>) hf.get("r");

                String reacted = (String) hf.get("rs");
                Integer msg_id = (Integer) hf.get("id");

                reactLayout.removeAllViews();

                for (Object key : reactions.keySet()) {
                    String v = reactions.get(key);
                    TextView reactView = new TextView(context);
                    final String choice = (String) key;

                    reactView.setText(String.format("%s %s", key, v));

                    reactView.setPadding(10, 10, 10, 10);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params.setMargins(0, 0, 15, 10);
                    reactView.setLayoutParams(params);

                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(30);

                    Boolean selected = false;

                    if (reacted != null && key.equals(reacted)) {
                        shape.setColor(ThemeManager.color_by_name("react_bg_color_mine"));
                        selected = true;
                    } else {
                        shape.setColor(ThemeManager.color_by_name("react_bg_color"));
                    }

                    reactView.setBackground(shape);

                    if (selected) {
                        reactView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent("gc_react");
                                i.putExtra("msg_id", msg_id);
                                i.putExtra("ch", choice);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            }
                        });
                    }

                    reactLayout.addView(reactView);
                }

                // An empty reaction map hides the strip; the chips were already cleared at the top
                // of this branch.
                if (reactions.size() > 0)
                    reactLayout.setVisibility(View.VISIBLE);
                else
                    reactLayout.setVisibility(View.GONE);
            } else {
                reactLayout.removeAllViews();
                reactLayout.setVisibility(View.GONE);
            }

        } else if (cell.equals("gc_banned")) {
            Map hf = (Map) item.get("object");
            String fr = (String) hf.get("u");
            String fh = (String) hf.get("h");
            String fm = (String) hf.get("r");

            // The ban notice fills chatBanned with the banned user ("u"), then "h", then "r", in
            // that order.
            fTitle = String.format(context.getString(R.string.chatBanned), fr, fh, fm);
        } else if (cell.equals("gift_selected")) {
            fTitle = (String) item.get("title");
            iv = (String) item.get("value");
        } else if (cell.equals("control_buttons")) {
            // In this layout the title and value views are Buttons: the title is the encourage
            // button and the value the punish button, each with its listener taken from the item.
            // A null transformation method removes text transformations such as all caps, so each
            // label appears exactly as the string resource spells it.
            fTitle = context.getString(R.string.encourage);
            iv = context.getString(R.string.punish);
            holder.titleView.setTextColor(ThemeManager.color_by_name("button_text_color"));
            holder.valueView.setTextColor(ThemeManager.color_by_name("button_text_color"));
            View.OnClickListener encourageListener = (View.OnClickListener) item.get("e_listener");
            View.OnClickListener punishListener = (View.OnClickListener) item.get("p_listener");
            ((Button) holder.titleView).setOnClickListener(encourageListener);
            ((Button) holder.valueView).setOnClickListener(punishListener);
            ((Button) holder.titleView).setTransformationMethod(null);
            ((Button) holder.valueView).setTransformationMethod(null);

            // Each button's pressed state comes from its own flag; a missing flag counts as not
            // pressed and gives a transparent background.
            Boolean encouragePressed = (Boolean) item.get("encourage_pressed");
            if (encouragePressed != null && encouragePressed) {
                holder.titleView.setBackgroundColor(ThemeManager.color_by_name("button_pressed_color"));
            } else {
                holder.titleView.setBackgroundColor(Color.TRANSPARENT);
            }

            Boolean punishPressed = (Boolean) item.get("punish_pressed");
            if (punishPressed != null && punishPressed) {
                holder.valueView.setBackgroundColor(ThemeManager.color_by_name("button_pressed_color"));
            } else {
                holder.valueView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Both buttons are enabled on every bind.
            holder.titleView.setEnabled(true);
            holder.valueView.setEnabled(true);

            // border gradient: start color, border color, start color
            int[] borderColors = new int[3];
            int borderColor = ThemeManager.color_by_name("cell_border_color");
            int borderStart = borderColors[0] = ThemeManager.color_by_name("cell_border_color_start");
            borderColors[1] = borderColor;
            borderColors[2] = borderStart;
            // A top-to-bottom gradient of start, border and start colours, so the border colour is
            // strongest in the middle of the separator.
            setBackground(holder.separatorView, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, borderColors));
        } else if (cell == "gc_separator") {
            Drawable dra = null;
            // The theme names a drawable resource, which is decoded and tiled horizontally as the
            // title view's background. The view's height is the bitmap height divided by screen
            // density; applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so a 30 px
            // bitmap at density 3.0 gives a 10 px tall view. The title view's parent must accept
            // LinearLayout.LayoutParams.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), ThemeManager.color_by_name("gc_sep_bg"));
            dra = new BitmapDrawable(bmp);
            ((BitmapDrawable) dra).setTileModeX(Shader.TileMode.REPEAT);

            View xxx = holder.titleView;
            setBackground(xxx, dra);

            Resources r = context.getResources();
            float bmpWidthPx = bmp.getHeight() / r.getDisplayMetrics().density;
            float bmpDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, bmpWidthPx, r.getDisplayMetrics());

            xxx.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) bmpDp));

            fTitle = "";
        } else if (cell == "nearby_town") {
            fTitle = (String) item.get("title");
            // The minimum height is 54 px, not dp, and the text is centred vertically within it.
            holder.titleView.setMinimumHeight(54);
            holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            // Title fallback order: the item's "title", then its "loc_id" string, then the hero
            // state's title for this cell name.
            fTitle = (String) item.get("title");
            if (fTitle == null) {
                Integer loc_id = (Integer) item.get("loc_id");
                if (loc_id != null)
                    fTitle = context.getString(loc_id);
                if (fTitle == null)
                    fTitle = DalvalioApp.heroState.getTitle(cell);
            }

            Boolean details = (Boolean) item.get("details");

            if (holder.iconView != null) {
                if (details != null && details) {
                    holder.iconView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }

            if (cell == "news_progress") {
                iv = (String) item.get("value");
                // Progress comes from the hero state's "s_progress" and defaults to 0; the spoken
                // description is the value followed by the percentage, e.g. "value - 40%".
                Integer curr = DalvalioApp.heroState.getInt("s_progress");
                if (curr == null)
                    curr = 0;

                if (holder.progressBar != null) {
                    ViewClicks.setProgress(holder.progressBar, curr, "news_progress");
                }

                DalvalioApp.showTooltip("news_ref", ww);
                holder.valueView.setContentDescription(String.format("%s - %d%%", iv, curr));
            } else if (cell == "progress" || cell == "level_progress") {
                // Generic progress rows take both the label and the bar value from the item; the
                // cell name is passed to ViewClicks.setProgress with the bar.
                iv = (String) item.get("value");
                Integer curr = (Integer) item.get("progress");
                if (holder.progressBar != null) {
                    ViewClicks.setProgress(holder.progressBar, curr, cell);
                }
            } else if (cell == "quest" || cell == "side_quest") {
                // Quest rows always reset the number colour and take title, value, number and
                // progress from the item; "t_ref" optionally anchors a tooltip on the row.
                TextView qv = (TextView) ww.findViewById(R.id.questNumber);
                qv.setTextColor(ThemeManager.color_by_name("text_color"));
                String qts = (String) item.get("t_ref");
                if (qts != null) {
                    DalvalioApp.showTooltip(qts, ww);
                }
                String qn = (String) item.get("quest_num");
                Integer curr = (Integer) item.get("progress");
                fTitle = (String) item.get("title");
                iv = (String) item.get("value");
                if (holder.progressBar != null) {
                    ViewClicks.setProgress(holder.progressBar, curr, cell);
                }

                qv.setText(qn);
            } else if (cell == "monster_name") {
                Integer curr = DalvalioApp.heroState.getInt("monster_progress");
                String title = DalvalioApp.heroState.getString("monster_name");
                String sf = DalvalioApp.heroState.getString("monster_s");
                // The monster's name, suffix flag, description and progress all come from the hero
                // state rather than from the item.
                fTitle = String.format(context.getString(R.string.monsterTitle), title);
                TextView mv = (TextView) ww.findViewById(R.id.monsterDescription);
                String sdf = DalvalioApp.heroState.getString("monster_d");
                // The description line shows in a smaller size only when the hero state has
                // non-empty "monster_d"; otherwise it is hidden.
                if (sdf != null && sdf.length() != 0) {
                    mv.setTextColor(ThemeManager.color_by_name("text_color"));
                    mv.setTextSize(DalvalioApp.getTextSize() - 2);
                    mv.setText(sdf);
                    mv.setVisibility(View.VISIBLE);
                } else {
                    mv.setVisibility(View.GONE);
                }

                if (curr == null)
                    curr = 0;

                if (holder.progressBar != null) {
                    ViewClicks.setProgress(holder.progressBar, curr, "monster_name");
                }

                // for suffix
                if (sf != null && sf.equals("1") && title != null) {
                    int start = fTitle.indexOf(title);
                    int end = title.length() + start;

                    SpannableStringBuilder str1 = new SpannableStringBuilder(fTitle);
                    StyleSpan boldSpanner = new StyleSpan(Typeface.BOLD);
                    str1.setSpan(boldSpanner, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.titleView.setText(str1);

                    String xn = context.getString(R.string.monsterSpecial);
                    holder.titleView.setContentDescription(String.format("%s, %s - %d%%", title, xn, curr));
                    fTitle = null;
                } else
                    holder.titleView.setContentDescription(String.format("%s - %d%%", fTitle, curr));
            } else if (cell == "aura") {
                String title = DalvalioApp.heroState.getString("aura_name");
                Integer time = DalvalioApp.heroState.getInt("aura_time");
                // Converts seconds into hours and minutes: 5430 s gives 1 hour and 90 − 60 = 30
                // minutes, shown as "<aura name> (01:30)".
                int hours = time / 3600;
                int minutes = (time / 60) - (hours * 60);
                iv = String.format("%s (%02d:%02d)", title, hours, minutes);
            } else if (cell == "godpower") {
                Integer val = DalvalioApp.heroState.getInt(cell);
                iv = String.format("%d%%", val);
                if (holder.progressBar != null && val != null) {
                    // The bar's maximum is taken from getMaxGp and set before the progress, so the
                    // value is measured against that maximum.
                    int gpMax = DalvalioApp.heroState.getMaxGp();
                    holder.progressBar.setMax(gpMax);
                    ViewClicks.setProgress(holder.progressBar, val, cell);
                }
            } else if (cell == "panth_cell") {
                Map v = (Map) item.get("object");
                String n = (String) v.get("name");
                fTitle = n;
                Object position = v.get("position");
                Integer tt = (Integer) item.get("diff");
                String arrow = "";
                String ct = "";
                holder.subtitleView.setTextSize(DalvalioApp.getTextSize() - 4);

                // diff 3 uses the down colour and the pantheonDown wording with 3, diff -3 is
                // negated to 3 for the up colour and wording, and 0 clears the arrow text.
                if (tt > 0) {
                    holder.subtitleView.setTextColor(ThemeManager.color_by_name("panth_down_color"));
                    arrow = String.format("%d \u2193", tt);
                    ct = String.format(context.getString(R.string.pantheonDown), tt);
                } else if (tt < 0) {
                    tt = -tt;
                    holder.subtitleView.setTextColor(ThemeManager.color_by_name("panth_up_color"));
                    arrow = String.format("%d \u2191", tt);
                    ct = String.format(context.getString(R.string.pantheonUp), tt);
                } else {
                    ct = "";
                    arrow = "";
                }

                holder.subtitleView.setText(arrow);

                String posText = null;

                // position can be an Integer or a String
                if (position instanceof Integer) {
                    posText = ((Integer) position).toString();
                } else if (position instanceof String) {
                    posText = (String) position;
                }

                iv = posText;

                // The spoken description puts the change wording before the position wording; with
                // no change it starts with a space.
                String cs = String.format(context.getString(R.string.pantheonPosition), posText);
                cs = String.format("%s %s", ct, cs);
                holder.valueView.setContentDescription(cs);
            } else if (cell == "opp_cell" || cell == "all_cell") {
                // Active fighter rows are filled by bindFighter, which also sets the title and
                // value itself.
                bindFighter(ww, item, holder);
            } else if (cell.equals("all_cell_finished") || cell.equals("opp_cell_finished")) {
                Map hf = (Map) item.get("object");
                String hero = (String) hf.get("hero");
                // Finished fighters keep the "prfx" numbering for the all-fighters list and the
                // marker character for a true "fr".
                if (cell == "all_cell_finished" && hf.get("prfx") != null) {
                    hero = String.format("%s. %s", hf.get("prfx"), hero);
                }
                Boolean frj = (Boolean) item.get("fr");

                fTitle = (frj != null && frj) ? String.format("%s \u272B", hero) : hero;

                String fType = DalvalioApp.heroState.getString("fight_type");

                // Sail fights show the fighter's "et" text or a sail-specific finished text, while
                // other fights always show the generic finished text.
                if (fType != null && fType.equals("sail")) {
                    iv = (String) hf.get("et");

                    if (iv == null) {
                        iv = DalvalioApp.getContext().getString(R.string.fightFinishedSail);
                    }
                } else {
                    iv = DalvalioApp.getContext().getString(R.string.fightFinished);
                }

                holder.valueView.setContentDescription(iv);
                TextView fTitleView = (TextView) ww.findViewById(R.id.godLine);

                if (fTitleView != null) {
                    bindGodLine(fTitleView, hf);
                }

                String fight_clan = (String) hf.get("clan");
                String my_clan = DalvalioApp.heroState.getClanName();
                int titleStyle = 0;

                if (my_clan != null && fight_clan != null) {
                    if (my_clan.length() > 0 && fight_clan.equals(my_clan)) {
                        titleStyle = 2; //italic style for same clan fighters
                    }
                }

                // Styles the god line after bindGodLine has filled it: titleStyle 2 is
                // Typeface.ITALIC for a fighter from the user's own non-empty clan, and 0 is
                // normal.
                fTitleView.setText(boldPrefix(fTitleView.getText(), titleStyle));

                TextView hpdv = (TextView) ww.findViewById(R.id.hpDiff);

                // Cleared because a recycled fight row may still show an HP change from an active
                // fighter.
                if (hpdv != null)
                    hpdv.setText("");

                holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));
            } else if (cell == "menu_cell") {
                // Menu badges hold an Integer count anchored to the value view; a count of 0 or
                // less hides the badge, and iv "" clears the value text.
                Integer gd1 = (Integer) item.get("badge");
                Integer loc_id = (Integer) item.get("loc_id");
                if (loc_id != null)
                    fTitle = context.getString(loc_id);
                if (gd1 != null) {
                    if (holder.badge == null) {
                        holder.badge = new BadgeView(context, holder.valueView);
                        holder.badge.setTextSize(10);
                        holder.badge.setTextColor(ThemeManager.color_by_name("badge_text_color"));
                        holder.badge.setBadgeBackgroundColor(ThemeManager.color_by_name("badge_bg_color"));
                    }
                    if (gd1 > 0) {
                        holder.badge.setText(gd1.toString());
                        holder.badge.show();
                    } else
                        holder.badge.hide();
                } else if (holder.badge != null) {
                    holder.badge.hide();
                }

                iv = "";
            } else if (cell == "refresh_cell") {
                Integer img = ThemeManager.color_by_name("refresh_icon");
                Integer loc_id = (Integer) item.get("loc_id");
                if (loc_id != null)
                    fTitle = context.getString(loc_id);
                // The refresh row colours its title's parent, so the background covers the whole
                // row container rather than only the text.
                holder.iconView.setImageResource(img);
                View p = (View) holder.titleView.getParent();
                p.setBackgroundColor(ThemeManager.color_by_name("refresh_cell_bg"));
            } else if (cell == "xsolla") {
                fTitle = DalvalioApp.getContext().getString(R.string.xsollaTitle);
                iv = (String) item.get("value");
            } else if (cell == "wallet_cell") {
                Map v = (Map) item.get("object");
                fTitle = (String) v.get("title");
                String act = (String) v.get("price");
                // The button shows the price, and the sku captured at bind time goes to the item's
                // PurchaseListener when the button is tapped.
                holder.actionButton.setText(act);
                final String sku = (String) v.get("sku");
                final PurchaseListener l = (PurchaseListener) item.get("listener");

                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        l.onPurchase(sku);
                    }
                });
            } else if (cell == "amz_cell") {
                Map v = (Map) item.get("object");
                fTitle = (String) v.get("title");
                // This payment row takes its button listener from the object map instead of
                // building one.
                View.OnClickListener l = (View.OnClickListener) v.get("listener");
                holder.actionButton.setOnClickListener(l);
                iv = "";
            } else if (cell == "paypal_cell") {
                Map v = (Map) item.get("object");
                ViewGroup p = (RelativeLayout) holder.titleView.getParent();
                // The button view comes from the item map and is moved into this row's
                // RelativeLayout, pinned to the right and centred vertically. A view can have only
                // one parent, and addView throws IllegalStateException if it already has one,
                // hence the detach below. bottomRow is reused to hold the button.
                holder.bottomRow = (View) v.get("button");
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                // detach the button from its previous parent before adding it here
                ViewGroup prParent = (ViewGroup) holder.bottomRow.getParent();
                if (prParent != null) {
                    prParent.removeView(holder.bottomRow);
                }

                p.addView(holder.bottomRow, rlp);

                fTitle = (String) v.get("title");
                iv = (String) v.get("price");
            } else if (cell == "rmap_cell") {
                // One static web view is moved into whichever row binds this cell: it is removed
                // from any previous parent and appended as the last child with a 10 px top margin.
                // The row's root view must be a LinearLayout.
                LinearLayout liw = (LinearLayout) ww;
                RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                vp.setMargins(0, 10, 0, 0);
                if (RoyaleMapFragment.webView != null) {
                    if (RoyaleMapFragment.webView.getParent() != null) {
                        ((ViewGroup) RoyaleMapFragment.webView.getParent()).removeView(RoyaleMapFragment.webView);
                    }
                    liw.addView(RoyaleMapFragment.webView, liw.getChildCount(), vp);
                }
            } else if (type == "integer") {
                // Integer rows format "value", or the hero state's integer under the cell name
                // when the item has none.
                Integer value = (Integer) item.get("value");
                iv = String.format("%d", value == null ? DalvalioApp.heroState.getInt(cell) : value);
            } else {
                // The default value is the item's "value" String, or the hero state's string under
                // the cell name.
                iv = (String) item.get("value");
                if (iv == null)
                    iv = DalvalioApp.heroState.getString(cell);
            }
        }

        // The shared final step: a null fTitle or iv means the branch has already set that view,
        // or leaves it unchanged.
        if (holder.titleView != null && fTitle != null) {
            holder.titleView.setText(fTitle);
        }

        if (holder.valueView != null && iv != null) {
            holder.valueView.setText(iv);
        }
    }

    private static boolean containsMention(String msg, String heroName) {
        String mention = String.format("@%s", heroName).toLowerCase(DalvalioApp.locale);
        boolean result = false;

        if (msg != null) {
            msg = msg.toLowerCase(DalvalioApp.locale);

            if (StringUtils.contains(msg, mention)) {
                // Each pass cuts the text just after the last match and checks the next character;
                // the loop stops once the rest is shorter than the mention or no further match
                // exists.
                while (msg.length() >= mention.length()) {
                    int p = msg.indexOf(mention);
                    if (p >= 0) {
                        p = p + mention.length();
                        if (p == msg.length()) {
                            result = true;
                            break;
                        } else { // check next symbol
                            msg = StringUtils.substring(msg, p);
                            String nextSym = StringUtils.substring(msg, 0, 1);
                            if (!StringUtils.isEmpty(nextSym) && !"-".equals(nextSym)) {
                                result = true;
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Installs a touch listener that sends a single tap on a URL span to that span and a long
     * press to the enclosing list row, so link text can be tapped without breaking the row's
     * long-press menu.
     */
    void enableLinkTaps(final TextView tv) {
        GestureDetector detector = new GestureDetector(tv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is required, or the detector ignores the rest of the
                // gesture and never reports the tap or the long press.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // forward the long press to the list item containing the text
                View v = tv;
                // Walks up the parents until it finds the view whose parent is the RecyclerView,
                // which is the row, and performs a long click on it so the long-press handler set
                // in onBindViewHolder runs.
                while (v != null) {
                    ViewParent parent = v.getParent();
                    if (parent instanceof RecyclerView) {
                        v.performLongClick();
                        return;
                    }
                    v = parent instanceof View ? (View) parent : null;
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                CharSequence text = tv.getText();
                if (!(text instanceof Spannable)) return false;
                Spanned sp = (Spannable) text;

                // Converts the touch into layout coordinates: a touch at x=50 with 10 px of total
                // left padding and no scroll lands at x=40 in the text layout.
                int x = (int) e.getX() - tv.getTotalPaddingLeft() + tv.getScrollX();
                int y = (int) e.getY() - tv.getTotalPaddingTop()  + tv.getScrollY();
                Layout layout = tv.getLayout();
                if (layout == null) return false;
                int line = layout.getLineForVertical(y);
                int off  = layout.getOffsetForHorizontal(line, x);

                // Only spans covering the touched character offset count; the first one found is
                // clicked and the tap is consumed.
                URLSpan[] spans = sp.getSpans(off, off, URLSpan.class);
                if (spans.length != 0) {
                    spans[0].onClick(tv);
                    return true;
                }
                return false;
            }
        });

        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean r = detector.onTouchEvent(event);

                // Every event other than ACTION_UP is consumed so the view's own handling never
                // starts. On ACTION_UP the detector's result is returned, so an UP that opened a
                // link is consumed, and any other UP falls through to the view's own onTouchEvent.
                return event.getActionMasked() != MotionEvent.ACTION_UP || r;
            }
        });
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View someView = inflater.inflate(viewType, parent, false);
        return new CellHolder(someView);
    }

    /**
     * The public list read by every bind and count; replace it through setItems so the view is
     * notified.
     */
    public ArrayList<Map> items;
    /**
     * The god-voice editor from the most recent bind of that row, read later by its submit
     * handler.
     */
    public GodVoiceEdit godVoice;

    /**
     * The adapter's callbacks: onCellClick gets the tapped row view, its position at tap time and
     * its item map; onCellLongPress gets a PositionInfo; and onHintClick gets the item whose hint
     * icon was tapped.
     */
    public interface CellListener {
        void onCellClick(View v, int position, Map item);

        void onCellLongPress(PositionInfo info);

        void onHintClick(Map item);
    }

    /**
     * Called with the sku of the row whose purchase button was tapped.
     */
    public interface PurchaseListener {
        void onPurchase(String sku);
    }

    /**
     * Receives the trimmed god-voice text once it has passed the 120-character limit.
     */
    public interface TextClickListener {
        void onTextSubmit(String s);
    }

    /**
     * The list is stored as given, not copied; recyclerView stays null until the adapter is
     * attached.
     */
    public CellAdapter(Context context, ArrayList<Map> items, CellListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Rebinds every visible row without any of the accessibility focus handling in setItems.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * With accessibility enabled and the adapter attached, the new list is shown and focus is then
     * restored after a posted Runnable plus a further 100 ms delay, which gives the RecyclerView
     * time to lay out the new rows before restoreScroll looks them up. Otherwise the list is
     * simply swapped and the view notified.
     */
    public void setItems(ArrayList<Map> newItems) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean accessibilityOn = am.isEnabled();
        if (this.recyclerView != null && accessibilityOn) {
            this.items = newItems;
            notifyDataSetChanged();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restoreScroll();
                        }
                    }, 100);
                }
            });
            return;
        }

        this.items = newItems;
        notifyDataSetChanged();
    }

    // moves accessibility focus to the item at the given position
    private void scrollToPosition(final int position) {
        if (recyclerView == null) return;

        // If the target row is already laid out, accessibility focus moves to it at once;
        // otherwise the list scrolls first and a posted Runnable tries again after the next
        // layout. If the row is still missing then, nothing happens.
        RecyclerView.ViewHolder current = recyclerView.findViewHolderForAdapterPosition(position);
        if (current != null && current.itemView != null) {
            current.itemView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            return;
        }

        recyclerView.scrollToPosition(position);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
                if (vh != null && vh.itemView != null) {
                    vh.itemView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
            }
        });
    }

    /**
     * Prefers the saved key's new index over the old position, then clamps the result to the list.
     * Example: focus was at 7, the key is no longer found and the list now has 5 items, so the
     * target becomes 4. An empty list gives target 0, for which no row exists, so focus does not
     * move.
     */
    private void restoreScroll() {
        if (recyclerView == null || selectedPosition == -1) return;

        int targetPosition = selectedPosition;

        if (selectedKey != null) {
            int idx = indexOfKey(selectedKey);
            if (idx != RecyclerView.NO_POSITION) {
                targetPosition = idx;
            }
        }

        if (targetPosition >= items.size()) {
            targetPosition = Math.max(0, items.size() - 1);
        }

        if (targetPosition >= 0) {
            scrollToPosition(targetPosition);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        Map type = items.get(pos);
        return cellType(type);
    }

    private void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Keeps the optional child views of a row. Any of them may be null when the inflated layout
     * lacks that ID, and onBindViewHolder reassigns several of them (subtitle, bottomRow, progress
     * bar, action button) on later binds.
     */
    public class CellHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public String customKey;
        TextView valueView;
        ImageView iconView;
        ImageView hintIcon;
        ProgressBar progressBar;
        BadgeView badge;
        View separatorView;
        TextView subtitleView;
        View bottomRow; // header background in messages, button in the paypal cell
        Button actionButton;

        /**
         * The initial text size comes from the app's text size setting; onBindViewHolder applies
         * it again on every bind.
         */
        public CellHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            valueView = itemView.findViewById(R.id.value);
            iconView = itemView.findViewById(R.id.icon);
            hintIcon = itemView.findViewById(R.id.hintIcon);
            progressBar = itemView.findViewById(R.id.progressBar);
            separatorView = itemView.findViewById(R.id.separator);
            subtitleView = itemView.findViewById(R.id.subtitle);
            bottomRow = itemView.findViewById(R.id.headerBackground);
            actionButton = itemView.findViewById(R.id.actionButton);

            if (titleView != null)
                titleView.setTextSize(DalvalioApp.getTextSize());
            if (valueView != null)
                valueView.setTextSize(DalvalioApp.getTextSize());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Shows the god's name in parentheses, or else the non-empty ability descriptions from "ab"
     * joined with ", ", or else hides the view. For example, "ab" with descs "fast", "" and
     * "strong" shows "(fast, strong)". The text colour is reset first because the view may come
     * from a recycled row.
     */
    public static void bindGodLine(TextView view, Map hf) {
        Integer gtc;
        gtc = ThemeManager.color_by_name("text_color");
        view.setTextColor(gtc);
        ArrayList<HashMap> abw = (ArrayList<HashMap>) hf.get("ab");
        String god = (String) hf.get("god");

        view.setVisibility(View.VISIBLE);

        if (god != null && god.length() > 0) {
            view.setText(String.format("(%s)", god));
        } else {// if there is an array of abilities, parse it
            if (abw != null && abw.size() > 0) {
                ArrayList<String> ars = new ArrayList<String>();

                for (int i = 0; i < abw.size(); i++) {
                    String desc = (String) abw.get(i).get("desc");
                    if (desc != null && desc.length() > 0)
                        ars.add(desc);
                }
                view.setText(String.format("(%s)", StringUtils.join(ars, ", ")));
            } else {
                // hide text view if no god, no abilities
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills an active fight row. The title is built from the hero or creature name plus optional
     * numbering, a marker for a true "fr" and the master's name. The value is "hp / max", and
     * callers must supply both "hp" and "hpm". The HP change, details icon and clan styling apply
     * only to some rows.
     */
    public static void bindFighter(View ww, Map item, CellHolder holder) {
        String fTitle = null;
        String fv = null;

        Map hf = (Map) item.get("object");
        String t = (String) item.get("cell");

        fTitle = (String) hf.get("hero");
        if (fTitle == null) {
            fTitle = (String) hf.get("name");
        }

        // Only the all-fighters list gets the "prfx" numbering, e.g. prfx 2 and name "Rex" give
        // "2. Rex".
        if (t == "all_cell" && hf.get("prfx") != null) {
            fTitle = String.format("%s. %s", hf.get("prfx"), fTitle);
        }

        Boolean frj = (Boolean) item.get("fr");
        if (frj != null && frj) {
            fTitle = String.format("%s \u272B", fTitle);
        }
        Boolean details = (Boolean) item.get("details");

        /* custom key */
        String fKey = (String) item.get("custom_key");

        if (fKey != null) {
            holder.customKey = fKey;
        }

        // A fighter whose "mname" equals the hero state's own "mname" is prefixed with "@. ", and
        // any other named fighter with "<mname>. ".
        String fname = (String) hf.get("mname");
        if (fname != null) {
            String av = DalvalioApp.heroState.getString("mname");

            if (av != null && av.equals(fname)) {
                fTitle = String.format("@. %s", fTitle);
            } else {
                fTitle = String.format("%s. %s", fname, fTitle);
            }
        }

        // low hp is shown in red
        Integer opp_hp = (Integer) hf.get("hp");
        Integer opp_mhp = (Integer) hf.get("hpm");
        String fATag = (String) hf.get("clan");
        String fUTag = DalvalioApp.heroState.getClanName();
        // The HP percentage is computed in floating point: hp 25 of 100 gives 25.0, which is below
        // 30, so the value shows "25 / 100" in red; 30.0 or above uses the normal colour.
        Float hpp = (float) (opp_hp * 1.0 / opp_mhp * 100.0);
        fv = String.format("%d / %d", opp_hp, opp_mhp);
        if (hpp < 30) {
            holder.valueView.setTextColor(ThemeManager.color_by_name("hp_red_color"));
        } else {
            holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));
        }

        String prev = String.format(DalvalioApp.getContext().getString(R.string.fighterHealth), opp_hp, opp_mhp, hpp.intValue());
        holder.valueView.setContentDescription(prev);
        TextView hpdv = (TextView) ww.findViewById(R.id.hpDiff);
        TextView ig = (TextView) ww.findViewById(R.id.godLine);

        bindGodLine(ig, hf);

        if (hpdv != null)
            hpdv.setText("");

        String fType = DalvalioApp.heroState.getString("fight_type");

        // The HP change shows on opponent rows, and on all-fighters rows when a fight type is
        // known and is not "sail". For example, hp_d 5 shows "+5" in green, -3 shows "-3" in red
        // and 0 shows nothing.
        if (t == "opp_cell" || (fType != null && fType.equals("sail") == false && t == "all_cell")) {
            if (hpdv != null && hf.get("hp_d") != null) {
                Integer diff = (Integer) hf.get("hp_d");
                if (diff == 0)
                    hpdv.setText("");
                else if (diff.intValue() > 0) {
                    hpdv.setText(String.format("+%d", diff));
                    hpdv.setTextColor(ThemeManager.color_by_name("hp_green_color"));
                } else {
                    hpdv.setText(String.format("%d", diff));
                    hpdv.setTextColor(ThemeManager.color_by_name("hp_red_color"));
                }
                hpdv.setVisibility(View.VISIBLE);
            }
            // Opponent rows in sail fights always keep the details icon invisible; the other rows
            // reached here follow "details".
            if (t.equals("opp_cell") && fType != null && fType.equals("sail") == true) {
                holder.iconView.setVisibility(View.INVISIBLE);
            } else if (details == true) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.INVISIBLE);
            }
        }

        // Typeface.ITALIC marks fighters from the user's own non-empty clan, and 0 resets to
        // normal type for a recycled row.
        ig.setText(boldPrefix(ig.getText(), (fATag != null && fUTag != null && fUTag.length() > 0 && fATag.equals(fUTag)) ? Typeface.ITALIC : 0));

        TextView ft = holder.titleView;
        if (ft != null && fTitle != null) {
            ft.setText(fTitle);
        }

        // The value view is always overwritten with the HP text, so no other code can leave its
        // own value on a fight row.
        ft = holder.valueView;
        if (ft != null) {
            ft.setText(fv);
        }
    }

    /**
     * Despite the name, applies the given Typeface style constant to the whole text, not just a
     * prefix: 0 normal, 1 bold, 2 italic, 3 bold italic. A new span object is created for each
     * call.
     */
    private static CharSequence boldPrefix(CharSequence s, int mode) {
        StyleSpan fgb_bold = new StyleSpan(mode); // span with the given text style
        SpannableString sstr = new SpannableString(s);
        sstr.setSpan(fgb_bold, 0, s.length(), 0);

        return sstr;
    }

    /**
     * Maps the "cell" string to a layout resource ID, and any unknown or missing cell falls back
     * to cell_default. Several cells share a layout: for example, inv_cell, inv_empty_cell,
     * relic_cell and t_orders all use cell_inventory, so their binds must reset each other's
     * state.
     */
    private int cellType(Map map) {
        String cellType = (String) map.get("cell");

        Integer cpid = R.layout.cell_default;

        if ("godpower".equals(cellType) || "progress".equals(cellType) || "level_progress".equals(cellType)) {
            cpid = R.layout.cell_progress;
        } else if ("quest".equals(cellType) || "side_quest".equals(cellType)) {
            cpid = R.layout.cell_quest;
        } else if ("monster_name".equals(cellType)) {
            cpid = R.layout.cell_monster;
        } else if ("header".equals(cellType)) {
            cpid = R.layout.cell_header;
        } else if ("dummy".equals(cellType)) {
            cpid = R.layout.cell_dummy;
        } else if ("header_town".equals(cellType)) {
            cpid = R.layout.cell_header;
        } else if ("header_diary".equals(cellType)) {
            cpid = R.layout.cell_header_icon;
        } else if ("header_no_top".equals(cellType)) {
            cpid = R.layout.cell_header_no_top;
        } else if ("news_nearby_cell".equals(cellType)) {
            cpid = R.layout.cell_header_icon;
        } else if ("dungeon_header_cell".equals(cellType)) {
            cpid = R.layout.cell_header_icon;
        } else if ("header_nearby_popup".equals(cellType)) {
            cpid = R.layout.cell_header_popup;
        } else if ("header_hero_stats".equals(cellType)) {
            cpid = R.layout.cell_header_icon;
        } else if ("center_text".equals(cellType)) {
            cpid = R.layout.cell_center_text;
        } else if ("center_italic".equals(cellType)) {
            cpid = R.layout.cell_center_italic;
        } else if ("footer".equals(cellType)) {
            cpid = R.layout.cell_footer;
        } else if ("left_text".equals(cellType)) {
            cpid = R.layout.cell_left_text;
        } else if ("skill_cell".equals(cellType)) {
            cpid = R.layout.cell_skill;
        } else if ("diary_cell".equals(cellType)) {
            cpid = R.layout.cell_diary;
        } else if ("friend".equals(cellType)) {
            cpid = R.layout.cell_friend;
        } else if (("messages".equals(cellType) || "gc_messages".equals(cellType))) {
            cpid = R.layout.cell_message;
        } else if ("news_cell".equals(cellType)) {
            cpid = R.layout.cell_news;
        } else if ("inv_cell".equals(cellType) || "inv_empty_cell".equals(cellType) || "relic_cell".equals(cellType)) {
            cpid = R.layout.cell_inventory;
        } else if ("button".equals(cellType) || "disabled_button".equals(cellType)) {
            cpid = R.layout.cell_button;
        } else if ("taller_button".equals(cellType)) {
            cpid = R.layout.cell_taller_button;
        } else if ("button_with_note".equals(cellType)) {
            cpid = R.layout.cell_button_with_note;
        } else if ("god_voice".equals(cellType)) {
            cpid = R.layout.cell_god_voice;
        } else if ("news_progress".equals(cellType)) {
            cpid = R.layout.cell_news_progress;
        } else if ("spacer".equals(cellType)) {
            cpid = R.layout.cell_spacer;
        } else if ("menu_cell".equals(cellType)) {
            cpid = R.layout.cell_menu;
        } else if ("xsolla".equals(cellType)) {
            cpid = R.layout.cell_xsolla;
        } else if ("wallet_cell".equals(cellType) || "amz_cell".equals(cellType)) {
            cpid = R.layout.cell_wallet;
        } else if ("gift_selected".equals(cellType)) {
            cpid = R.layout.cell_gift_selected;
        } else if ("refresh_cell".equals(cellType)) {
            cpid = R.layout.cell_refresh;
        } else if ("control_buttons".equals(cellType)) {
            cpid = R.layout.cell_control_buttons;
        } else if ("gc_separator".equals(cellType)) {
            cpid = R.layout.cell_chat_separator;
        } else if ("friends_filter".equals(cellType)) {
            cpid = R.layout.cell_friends_filter;
        } else if ("paypal_cell".equals(cellType)) {
            cpid = R.layout.cell_paypal;
        } else if ("panth_cell".equals(cellType)) {
            cpid = R.layout.cell_pantheon;
        } else if ("nearby_town".equals(cellType)) {
            cpid = R.layout.cell_nearby_town;
        } else if ("ab_cell".equals(cellType)) {
            cpid = R.layout.cell_ab;
        } else if ("opp_cell".equals(cellType) || "all_cell".equals(cellType)
                || "opp_cell_finished".equals(cellType) || "all_cell_finished".equals(cellType)) {
            cpid = R.layout.cell_fight;
        } else if ("rmap_cell".equals(cellType)) {
            cpid = R.layout.cell_royale_map;
        } else if ("tz_cell".equals(cellType)) {
            cpid = R.layout.cell_tz;
        } else if ("t_orders".equals(cellType)) {
            cpid = R.layout.cell_inventory;
        } else if ("wl_cell".equals(cellType)) {
            cpid = R.layout.cell_wl;
        } else if ("rc_voices".equals(cellType)) {
            cpid = R.layout.cell_rc_voices;
        }

        return cpid;
    }


    /**
     * Context-menu info passed to onCellLongPress: the first constructor argument becomes position
     * and the second becomes id.
     */
    public static class PositionInfo implements ContextMenu.ContextMenuInfo {

        public int position;
        public long id;

        public PositionInfo(int absPos, long pos) {
            this.position = absPos;
            this.id = pos;
        }
    }
}
