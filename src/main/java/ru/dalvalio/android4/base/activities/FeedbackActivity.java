/*
 * A screen where the user picks a feedback category, and for "equip" an equipment sub-category,
 * then sends a message with an optional comment to the server. buildFeedbackTypes turns flags in
 * the hero state into lists of category maps before the layout is built. buildTypeNames and
 * buildEquipNames turn those maps into spinner labels and find the initial positions. Unsent text
 * is kept as drafts in app preferences, under a key per category. It is saved before each
 * selection change and on pause, and restored after a selection change and on resume. Sending goes
 * through a confirmation dialog, then loader 0 calls MobApi.sendFeedback in the background, and
 * onLoadFinished shows the outcome in a dialog.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.achievements.ThemedActivity;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * The activity is its own loader callback. Each result is a HashMap holding the loader id under
 * "cmd" and, when the server answered, the JSON reply under "response".
 */
public class FeedbackActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<HashMap> {

    /**
     * This is the only loader id used, and also the starting spinner position for both spinners.
     */
    private final Integer defaultCmd = 0;

    /**
     * Each entry is an unmodifiable map with "capt" (caption string resource), "desc" (hint string
     * resource) and "id" (category sent to the server). List order is spinner order, so a spinner
     * position indexes straight into the list.
     */
    private ArrayList<Map> feedbackTypes;
    private ArrayList<Map> equipTypes;
    private Spinner typeSpinner;
    private Spinner equipSpinner;
    private Button questButton;
    private Button sendButton;
    private EditText messageField;
    private EditText commentField;
    private TextView commentLabel;

    /**
     * The current category id. Once onCreate has run it is never null, and saveDraftFields,
     * restoreDraftFields and updateVisibilityState all call equals on it. The value "equip" means
     * equipId is used as the draft key and as the submitted type.
     */
    private String feedbackType = null;
    /**
     * Both captions are used only to build the confirmation prompt text.
     */
    private String feedbackCaption = "";
    private String equipCaption = "";
    private String equipId = null;
    /**
     * These are the positions selected at startup. buildTypeNames and buildEquipNames set them
     * from feedbackType and equipId; when no id matches, they stay at 0.
     */
    private Integer typeIndex = defaultCmd, equipIndex = defaultCmd;

    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the window is created with it. The category
        // lists are built before the adapters that read them.
        setTheme(R.style.app_theme);
        buildFeedbackTypes();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();

        typeSpinner = (Spinner) findViewById(R.id.feedback_type_spinner);
        equipSpinner = (Spinner) findViewById(R.id.feedback_equip_spinner);

        messageField = (EditText) findViewById(R.id.feedback_message);
        commentField = (EditText) findViewById(R.id.feedback_comment);
        commentLabel = (TextView) findViewById(R.id.feedback_comment_label);
        questButton = (Button) findViewById(R.id.quest_button);
        // The quest button stays hidden until updateVisibilityState finds the "quest" category.
        questButton.setVisibility(View.GONE);

        sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = messageField.getText().toString();
                String comment = commentField.getText().toString();
                // For the equip category the chosen equipment id, for example "equip_weapon", is
                // sent as the type instead of "equip".
                if (feedbackType.equals("equip")) {
                    confirmSubmitDialog(equipId, message, comment);
                } else {
                    confirmSubmitDialog(feedbackType, message, comment);
                }
            }
        });

        // While a finger is on the message field, the parent is told not to intercept, so the
        // field scrolls its own text. Releasing on ACTION_UP gives scrolling back to the parent.
        // Returning false lets the EditText still handle the event.
        messageField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK strips the pointer-index bits so that only the action itself is
                // compared.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        // An optional "feedback_type" extra preselects a category. A missing or empty value falls
        // back to "bug_report".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            feedbackType = extras.getString("feedback_type");
        }

        if (feedbackType == null || feedbackType.length() == 0) {
            feedbackType = "bug_report";
        }

        // Running this before the spinners fire makes the quest button and the comment field match
        // the preselected category right away.
        updateVisibilityState();

        // This must follow the feedbackType resolution above, because it computes typeIndex from
        // it.
        List<String> features = buildTypeNames();
        ArrayAdapter<String> feedbackAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, features);
        feedbackAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(feedbackAdapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The draft is saved before feedbackType changes, so it lands under the old
                // category's key. restoreDraftFields below then loads the new category's draft.
                saveDraftFields();
                Map item = feedbackTypes.get(position);
                Integer descId = (Integer) item.get("desc");
                feedbackType = (String) item.get("id");
                // The equip entry's own "desc" is 0, so its hint is taken from the equipment entry
                // at equipIndex. equipTypes is filled in the same branch that adds "equip", so it
                // is never empty here.
                if (feedbackType.equals("equip")) {
                    if (equipId == null) {
                        // When no equipment has been chosen yet, the first one becomes the draft
                        // key.
                        Map firstEquip = equipTypes.get(0);
                        equipId = (String) firstEquip.get("id");
                    }
                    equipSpinner.setVisibility(View.VISIBLE);
                    Map eItem = equipTypes.get(equipIndex);
                    descId = (Integer) eItem.get("desc");
                } else {
                    equipSpinner.setVisibility(View.INVISIBLE);
                }
                // The caption is stored so confirmSubmitDialog can show it in the prompt.
                feedbackCaption = getString((Integer) item.get("capt"));
                restoreDraftFields();
                updateVisibilityState();
                String hint = getString(descId);
                messageField.setHint(hint);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        typeSpinner.setSelection(typeIndex);


        // equipIndex changes from 0 only if equipId already matches an equipment id at this point.
        List<String> modifiers = buildEquipNames();
        ArrayAdapter<String> modAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, modifiers);
        modAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        equipSpinner.setAdapter(modAdapter);

        equipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Equipment changes are ignored unless the equip category is active. Until then
                // equipCaption stays empty.
                if (feedbackType.equals("equip")) {
                    // The save, switch, restore order mirrors the type spinner, so drafts follow
                    // the equipment id.
                    saveDraftFields();
                    Map item = equipTypes.get(position);
                    equipId = (String) item.get("id");
                    equipCaption = getString((Integer) item.get("capt"));
                    restoreDraftFields();
                    updateVisibilityState();
                    Integer descId = (Integer) item.get("desc");
                    String hint = getString(descId);
                    messageField.setHint(hint);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        equipSpinner.setSelection(equipIndex);

        questButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GVBrowser.openPage(FeedbackActivity.this, AppConfig.getHost(), "/ideabox/quests");
            }
        });

        // Action Bar
        ActionBar actionBar = getSupportActionBar();
        // The action bar colour comes from the theme by name. The up arrow is handled in
        // onOptionsItemSelected.
        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeManager.color_by_name("act_bar_bg_color")));
        actionBar.setTitle(getString(R.string.feedback_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply closes the screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saving on pause keeps typed text when the user leaves. The matching restore in onResume also
     * runs right after onCreate.
     */
    protected void onPause() {
        super.onPause();
        saveDraftFields();
    }

    protected void onResume() {
        super.onResume();
        restoreDraftFields();
    }

    /**
     * Destroying loader 0 when the screen is no longer visible discards a send still in flight, so
     * its result never reaches onLoadFinished.
     */
    public void onStop() {
        super.onStop();
        getSupportLoaderManager().destroyLoader(defaultCmd);
    }


    public Loader<HashMap> onCreateLoader(int cmd, Bundle args) {
        // The loader captures cmd and args from this call, so each loader sends exactly the
        // arguments it was created with.
        Loader<HashMap> dataLoader = new AsyncTaskLoader<HashMap>(getBaseContext()) {
            public HashMap loadInBackground() {
                HashMap data = new HashMap();
                data.put("cmd", cmd);
                // Only id 0 sends anything. Any other id returns a map holding just "cmd".
                if (cmd == defaultCmd) {
                    String f_type = args.getString("f_type");
                    String message = args.getString("message");
                    String comment = args.getString("comment");
                    JSONObject response = MobApi.sendFeedback(f_type, message, comment);
                    // A null reply leaves "response" absent, and onLoadFinished reports that as no
                    // response.
                    if (response != null) data.put("response", response);
                }
                return data;
            }
        };

        // AsyncTaskLoader does no work in its default onStartLoading, so forceLoad is what starts
        // the background send.
        dataLoader.forceLoad();
        return dataLoader;
    }


    public void onLoaderReset(Loader<HashMap> dataLoader) {
    }


    /**
     * The outcome is chosen in this order. A non-empty "desc" from the server is shown as-is;
     * otherwise "status" equal to "success" shows feedback_sent; a missing reply shows
     * error_no_response.
     */
    public void onLoadFinished(Loader<HashMap> dataLoader, HashMap data) {
        if (data != null) {
            Integer cmd = (Integer) data.get("cmd");
            JSONObject response = (JSONObject) data.get("response");

            if (cmd==defaultCmd) {
                invalidateOptionsMenu();
                if (response != null) {
                    String desc = response.optString("desc");
                    if (desc != null && desc.length() > 0) {
                        new AlertDialog.Builder(this).setMessage(desc).setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // An IllegalArgumentException from dismiss is caught and ignored,
                                // so closing the dialog cannot crash the activity.
                                try {
                                    dialog.dismiss();
                                } catch (IllegalArgumentException iae) {
                                    /* do nothing */
                                }
                            }
                        }).show();
                    } else if (response.optString("status").equals("success")) {
                        new AlertDialog.Builder(this).setMessage(R.string.feedback_sent).setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                } catch (IllegalArgumentException iae) {
                                    /* do nothing */
                                }
                            }
                        }).show();
                    }

                    // The fields are cleared on success even when a "desc" dialog was shown. The
                    // stored drafts are removed on the next saveDraftFields, because empty fields
                    // delete their keys.
                    if (response.optString("status").equals("success")) {
                        messageField.setText("");
                        commentField.setText("");
                    }

                } else {
                    new AlertDialog.Builder(this).setMessage(DalvalioApp.getContext().getString(R.string.error_no_response)).setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException iae) {
                                /* do nothing */
                            }
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * The key is the category id, or the equipment id for equip. For example, "idea" gives
     * "ib_idea" and "ibc_idea", and equip with equip_head gives "ib_equip_head". An empty field
     * removes its key instead of storing an empty string.
     */
    private void saveDraftFields() {
        String key = feedbackType;
        if (key.equals("equip")) {
            key = equipId;
        }
        String draftKey = String.format("ib_%s", key);
        if (messageField.getText().length() > 0) {
            DalvalioApp.preferences.putString(draftKey, messageField.getText().toString());
        } else {
            DalvalioApp.preferences.remove(draftKey);
        }
        String commentKey = String.format("ibc_%s", key);
        if (commentField.getText().length() > 0) {
            DalvalioApp.preferences.putString(commentKey, commentField.getText().toString());
        } else {
            DalvalioApp.preferences.remove(commentKey);
        }
    }

    /**
     * "bug_report" and "idea" are always added. Each other category is added only when its
     * hero-state flag is true, and the order of the adds is the spinner order.
     */
    private void buildFeedbackTypes() {
        feedbackTypes = new ArrayList<Map>();
        equipTypes = new ArrayList<Map>();

        // Each entry is an anonymous HashMap filled in its initializer and wrapped as
        // unmodifiable.
        feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("capt", R.string.feedback_bug_report_caption);
                put("desc", R.string.feedback_bug_report_desc);
                put("id", "bug_report");
            }
        }));

        // The idea hint depends on the hero level. Level 11 gets feedback_idea_desc, while level
        // 10 or a missing level gets the novice text.
        Integer descIdea = R.string.feedback_idea_desc_novice;
        Integer level = DalvalioApp.heroState.getInteger("level");
        if (level != null && level > 10) {
            descIdea = R.string.feedback_idea_desc;
        }
        // The anonymous initializer below can capture only an effectively final local, and
        // descIdea is reassigned above.
        final Integer finalDescIdea = descIdea;

        feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("capt", R.string.feedback_idea_caption);
                put("desc", finalDescIdea);
                put("id", "idea");
            }
        }));

        if (DalvalioApp.heroState.getBoolean("diary")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_diary_caption);
                    put("desc", R.string.feedback_diary_desc);
                    put("id", "diary");
                }
            }));
        }

        if (DalvalioApp.heroState.getBoolean("news_fields")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_news_fields_caption);
                    put("desc", R.string.feedback_news_fields_desc);
                    put("id", "news_fields");
                }
            }));
        }

        if (DalvalioApp.heroState.getBoolean("arena")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_arena_caption);
                    put("desc", R.string.feedback_arena_desc);
                    put("id", "arena");
                }
            }));
        }

        if (DalvalioApp.heroState.getBoolean("monster")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_monster_caption);
                    put("desc", R.string.feedback_monster_desc);
                    put("id", "monster");
                }
            }));
        }

        if (DalvalioApp.heroState.getBoolean("dungeon")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_dungeon_caption);
                    put("desc", R.string.feedback_dungeon_desc);
                    put("id", "dungeon");
                }
            }));
        }

        if (DalvalioApp.heroState.getBoolean("sail")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_sail_caption);
                    put("desc", R.string.feedback_sail_desc);
                    put("id", "sail");
                }
            }));
        }

        if (DalvalioApp.heroState.getBoolean("trophy")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_trophy_caption);
                    put("desc", R.string.feedback_trophy_desc);
                    put("id", "trophy");
                }
            }));
        }

        // The "quest" flag adds the quest, equip and newspaper categories and all seven equipment
        // entries. Without it, equipTypes stays empty and "equip" can never be selected.
        if (DalvalioApp.heroState.getBoolean("quest")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_quest_caption);
                    put("desc", R.string.feedback_quest_desc);
                    put("id", "quest");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_caption);
                    // The hint for equip comes from the selected equipment entry, so this value is
                    // never read as a resource.
                    put("desc", 0);
                    put("id", "equip");
                }
            }));

            equipTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_weapon_caption);
                    put("desc", R.string.feedback_equip_weapon_desc);
                    put("id", "equip_weapon");
                }
            }));

            equipTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_shield_caption);
                    put("desc", R.string.feedback_equip_shield_desc);
                    put("id", "equip_shield");
                }
            }));

            equipTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_head_caption);
                    put("desc", R.string.feedback_equip_head_desc);
                    put("id", "equip_head");
                }
            }));

            equipTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_body_caption);
                    put("desc", R.string.feedback_equip_body_desc);
                    put("id", "equip_body");
                }
            }));

            equipTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_arms_caption);
                    put("desc", R.string.feedback_equip_arms_desc);
                    put("id", "equip_arms");
                }
            }));

            equipTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_legs_caption);
                    put("desc", R.string.feedback_equip_legs_desc);
                    put("id", "equip_legs");
                }
            }));

            equipTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_equip_talisman_caption);
                    put("desc", R.string.feedback_equip_talisman_desc);
                    put("id", "equip_talisman");
                }
            }));

            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_newspaper_caption);
                    put("desc", R.string.feedback_newspaper_desc);
                    put("id", "newspaper");
                }
            }));
        }

        if (DalvalioApp.heroState.getBoolean("other")) {
            feedbackTypes.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("capt", R.string.feedback_other_caption);
                    put("desc", R.string.feedback_other_desc);
                    put("id", "other");
                }
            }));
        }
    }

    /**
     * The caption resources are resolved in list order, and typeIndex is set to the position whose
     * id equals feedbackType. With types [bug_report, idea, diary] and feedbackType "idea",
     * typeIndex becomes 1.
     */
    private List<String> buildTypeNames() {
        List<String> features = new ArrayList<String>();
        for (int k = 0; k < feedbackTypes.size(); ++k) {
            Map item = feedbackTypes.get(k);
            Integer lvl = (Integer) item.get("capt");
            String id = (String) item.get("id");
            if (id.equals(feedbackType)) {
                typeIndex = k;
            }
            features.add(getString(lvl));
        }
        return features;
    }

    /**
     * This works like buildTypeNames for the equipment list, matching against equipId. When
     * equipId is null nothing matches, and equipIndex keeps its value.
     */
    private List<String> buildEquipNames() {
        List<String> features = new ArrayList<String>();
        for (int k = 0; k < equipTypes.size(); ++k) {
            Map item = equipTypes.get(k);
            Integer lvl = (Integer) item.get("capt");
            String id = (String) item.get("id");

            if (id.equals(equipId)) {
                equipIndex = k;
            }

            features.add(getString(lvl));
        }
        return features;
    }

    /**
     * This uses the same key scheme as saveDraftFields. A missing or empty draft clears the field,
     * so text from one category never carries over to another.
     */
    private void restoreDraftFields() {
        String key = feedbackType;
        if (key.equals("equip")) {
            key = equipId;
        }

        String draftKey = String.format("ib_%s", key);
        String draft = DalvalioApp.preferences.getString(draftKey);

        if (draft != null && draft.length() > 0) {
            messageField.setText(draft);
        } else {
            messageField.setText("");
        }

        String commentKey = String.format("ibc_%s", key);
        String draftComment = DalvalioApp.preferences.getString(commentKey);

        if (draftComment != null && draftComment.length() > 0) {
            commentField.setText(draftComment);
        } else {
            commentField.setText("");
        }
    }

    /**
     * An empty message skips confirmation and is submitted at once.
     */
    private void confirmSubmitDialog(String type, final String message, final String comment) {
        if (message.length() ==0) {
            submitToServer(type, message, comment);
            return;
        }
        // For equip the category shows both captions, for example "Equipment (Shield)".
        String subtype = feedbackCaption;
        if (feedbackType.equals("equip")) {
            subtype = String.format("%s (%s)", feedbackCaption, equipCaption);
        }

        // The prompt is the header, a blank line, the message, "[category subtype]", another blank
        // line, then the footer.
        final String prompt = String.format("%s\n\n%s\n[%s %s]\n\n%s",
                getString(R.string.feedback_confirm_header),
                message,
                getString(R.string.feedback_confirm_category),
                subtype,
                getString(R.string.feedback_confirm_footer));

        new AlertDialog.Builder(FeedbackActivity.this).setMessage(prompt).setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                submitToServer(type, message, comment);
            }
        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog and leaves the fields untouched.
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        }).show();
    }

    /**
     * The submitted type is the category id, or the equipment id for equip.
     */
    private void submitToServer(String type, String message, String comment) {
        invalidateOptionsMenu();
        Bundle args = new Bundle();
        args.putString("f_type", type);
        args.putString("message", message);

        // For idea, bug_report and other the comment field is hidden by updateVisibilityState. For
        // these types the comment is replaced with device and app details: model, API, version
        // name, whether serverType equals 100, and a proxy tag.
        if (type.equals("idea") || type.equals("bug_report") || type.equals("other")) {
            String turbo = "";
            int serverPort = DalvalioApp.preferences.getInt2("p_port");

            // The proxy tag is added only for a positive stored port. Port 8080 gives
            // "[Proxy:8080]"; 0 or less adds nothing.
            if (serverPort > 0) {
                turbo = String.format("[Proxy:%d]", serverPort);
            }

            Boolean untrust = AppConfig.serverType == 100;
            comment = String.format("GVP(Android)[HW:%s][API:%s][Version:%s][Turbo:%b]%s",
                    Build.MODEL,
                    DalvalioApp.sdkVersion,
                    DalvalioApp.versionName,
                    untrust,
                    turbo);

        }

        args.putString("comment", comment);
        getSupportLoaderManager().destroyLoader(defaultCmd); // a new send, not the last one's result again
        getSupportLoaderManager().initLoader(defaultCmd, args, this);
    }


    /**
     * The quest button shows only for "quest". The comment field and its label are hidden for
     * exactly the three types whose comment submitToServer replaces.
     */
    private void updateVisibilityState() {
        if (feedbackType.equals("quest")) {
            questButton.setVisibility(View.VISIBLE);
        } else {
            questButton.setVisibility(View.GONE);
        }

        if (feedbackType.equals("idea") || feedbackType.equals("bug_report") || feedbackType.equals("other")) {
            commentField.setVisibility(View.GONE);
            commentLabel.setVisibility(View.GONE);
        } else {
            commentField.setVisibility(View.VISIBLE);
            commentLabel.setVisibility(View.VISIBLE);
        }
    }
}
