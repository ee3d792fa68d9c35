/*
 * Builds the app's menu as a list of unmodifiable maps, each holding a cell layout key, an action
 * "type", a label (a string resource id or literal text) and a CellAdapter cell type, and handles
 * taps on those cells by their type string. prepareItems chooses the entries from state shared
 * through DalvalioApp, AppConfig, stored preferences and GVBrowser.currentUrl. reloadData is
 * called from onStart, after the news tap and after a successful status response. Two commands go
 * through the inherited loader: checkUpdate and startUpdate put a cmd_type in the Bundle,
 * loadResponse fetches data or downloads a file into the response box, and handleResponse reads
 * that box. The download command saves gv_app.apk in the app's external files directory and hands
 * it to the package installer, and deleteApk removes that same file.
 */
package ru.dalvalio.android4.base.fragments;

import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.HeroUpdateTask;
import app.achievements.MobApi;
import app.achievements.AppConfig;
import app.achievements.StringIds;
import app.achievements.R;
import app.achievements.ThemeIds;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import androidx.core.content.FileProvider;
import ru.dalvalio.android4.base.activities.FeedbackActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.activities.WebImageShareActivity;
import ru.dalvalio.android4.base.dialogs.AboutDialog;
import ru.dalvalio.android4.base.dialogs.HintsDialog;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;

public class MenuFragment extends ReminderSheetFragment {
    /**
     * Set by prepareItems whenever the community section is built: true only while the news badge
     * is positive. setUserVisibleHint reads it to decide whether to reload.
     */
    private Boolean hasUnreadNews = false;
    /**
     * Created in loadResponse for the download command, updated by downloadFile while bytes
     * arrive, and dismissed in handleResponse; it stays null until the first download starts.
     */
    public ProgressDialogFragment progressDialog;

    @Override
    protected void prepareItems() {
        // The list is rebuilt from scratch on every call, so entries follow the current shared
        // state, and the order of the add calls is the order shown on screen.
        items = new ArrayList<>();
        if(DalvalioApp.heroState.isDmoOn()) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_italic");
                put("type", "finish_reg");
                put("loc_id", R.string.finish_registration);
                put("c_type", CellAdapter.center_italic_cell);
            }}));
        }
        // The version comparison runs only when mainActivityClass is null, isDirty is false and
        // sessionId is set. For example, sessionId 42 against version code 40 adds the "update"
        // entry, while a sessionId of 40 or lower deletes any APK left from an earlier download.
        if(DalvalioApp.mainActivityClass == null && !DalvalioApp.isDirty && DalvalioApp.sessionId != null) {
            Integer a_version = DalvalioApp.appConfig.getVersionCode();
            if (DalvalioApp.sessionId > a_version) {
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "menu_cell");
                    put("type", "update");
                    put("loc_id", R.string.menu_update);
                    put("c_type", CellAdapter.menu_cell);
                }}));
            } else {
                deleteApk();
            }
        }
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "menu_cell");
            put("type", "settings");
            put("loc_id", R.string.menu_settings);
            put("c_type", CellAdapter.menu_cell);
        }}));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "menu_cell");
            put("type", "about");
            put("loc_id", R.string.menu_about);
            put("c_type", CellAdapter.menu_cell);
        }}));
        // A non-empty pendingToast adds a footer with that text plus a button whose tap opens
        // DalvalioApp.pendingMessage.
        if (DalvalioApp.pendingToast.length() > 0) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "footer");
                put("type", "string");
                put("value", DalvalioApp.pendingToast);
                put("c_type", CellAdapter.footer_cell);
            }}));
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "app_wrnl");
                put("loc_id", R.string.app_warning_button);
                put("c_type", CellAdapter.button_cell);
            }}));
        }
        // The whole community section is skipped when the stored "ugc_d" value equals 1.
        if(DalvalioApp.preferences.getInt("ugc_d") != 1) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("value", getString(R.string.menu_header_community));
                put("c_type", CellAdapter.header_cell);
            }}));
            Integer badge = 0;
            Integer lp_brp = DalvalioApp.preferences.getInt("lbp");
            Integer n_pnd = DalvalioApp.pendingRequests;
            // The badge is pendingRequests minus the stored "lbp" count, and only when both are
            // positive and pendingRequests is larger. For example, lbp 5 and 8 pending gives badge
            // 3 and hasUnreadNews true; lbp 0 gives badge 0, because the stored count must be
            // positive.
            if (lp_brp > 0 && n_pnd > 0 && n_pnd > lp_brp) {
                hasUnreadNews = true;
                badge = n_pnd - lp_brp;
            } else {
                hasUnreadNews = false;
            }
            // The anonymous HashMap initializer can only capture effectively final locals, and
            // badge is reassigned above, so its value is copied here first.
            Integer finalBadge = badge;
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "menu_cell");
                put("type", "news");
                put("loc_id", R.string.menu_news);
                put("badge", finalBadge);
                put("c_type", CellAdapter.menu_badge_cell);
            }}));
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "menu_cell");
                put("type", "newspaper");
                put("loc_id", R.string.menu_newspaper);
                put("c_type", CellAdapter.menu_cell);
            }}));
            if(!DalvalioApp.heroState.isDmoOn()) {
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "menu_cell");
                    put("type", "wiki");
                    put("loc_id", R.string.menu_wiki);
                    put("c_type", CellAdapter.menu_cell);
                }}));
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "menu_cell");
                    put("type", "forum");
                    put("loc_id", R.string.menu_forum);
                    put("c_type", CellAdapter.menu_cell);
                }}));
            }
        }
        // The entry appears only when GVBrowser.currentUrl is non-empty; its tap reopens that
        // exact URL.
        String l_url = GVBrowser.currentUrl;
        if(l_url != null && l_url.length() > 0) {
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "menu_cell");
                    put("type", "last_web_page");
                    put("loc_id", R.string.menu_last_web_page);
                    put("c_type", CellAdapter.menu_badge_cell);
                }}));
        }
        // The feedback section is hidden while isDmoOn is true, and its ideabox entry also needs
        // "ugc_d" to differ from 1.
        if(!DalvalioApp.heroState.isDmoOn()) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("value", getString(R.string.menu_header_feedback));
                put("c_type", CellAdapter.header_cell);
            }}));
            if(DalvalioApp.preferences.getInt("ugc_d") != 1) {
                items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "menu_cell");
                    put("type", "ideabox");
                    put("loc_id", R.string.menu_ideabox);
                    put("c_type", CellAdapter.menu_cell);
                }}));

            }
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "menu_cell");
                put("type", "feedback_web");
                put("loc_id", R.string.menu_feedback);
                put("c_type", CellAdapter.menu_cell);
            }}));
        }
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "header");
            put("type", "string");
            put("value", getString(R.string.menu_header_help));
            put("c_type", CellAdapter.header_cell);
        }}));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "menu_cell");
            put("type", "faq");
            put("loc_id", R.string.menu_faq);
            put("c_type", CellAdapter.menu_cell);
        }}));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "menu_cell");
            put("type", "hints");
            put("loc_id", R.string.menu_hints);
            put("c_type", CellAdapter.menu_cell);
        }}));

        // The server notice footer appears while serverType is positive. handleResponse sets
        // serverType to -1 after a successful status response, so the next rebuild drops this
        // footer.
        if (AppConfig.serverType > 0) {
            String w_message = getString(R.string.menu_server_notice);
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "footer");
                put("type", "string");
                put("value", w_message);
                put("c_type", CellAdapter.footer_cell);
            }}));
        }
    }
    @Override
    protected void loadItems() {
        // menu has static data
    }

    @Override
    void handleResponse(HashMap response_box) {
        super.handleResponse(response_box);

        // cmd_type is the value that loadResponse copied into the box, so both methods branch on
        // the same command.
        Integer cmd_type = (Integer) response_box.get("cmd_type");
        JSONObject response = (JSONObject) response_box.get("response");
        // Only a "status" field equal to "success" resets serverType and removes the stored "prx"
        // value before reloading. A null response or any other status leaves the state as it was.
        if(cmd_type == typeId27) {
            if (response != null) {
                String result_status = response.optString("status");
                if (result_status != null && result_status.equals("success")) {
                    AppConfig.serverType = -1;
                    DalvalioApp.preferences.remove("prx");
                    this.reloadData();
                }
            }
        } else if (cmd_type == typeId28) {
            // The dialog is dismissed before the result is checked, so it closes on a failed
            // download too. The result is the Boolean that downloadFile returned in loadResponse.
            progressDialog.dismiss();
            Boolean result = (Boolean) response_box.get("result");
            if (result) {
                File apkfile = new File(getContext().getExternalFilesDir(null), "gv_app.apk");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri =
                        FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", apkfile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Uri apkUri = Uri.fromFile(apkfile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    void loadResponse(HashMap response_box, Bundle args) {
        super.loadResponse(response_box, args);
        // The command id comes from the Bundle built in checkUpdate or startUpdate.
        Integer cmd_type = args.getInt("cmd_type");
        response_box.put("cmd_type", cmd_type);
        JSONObject responseBody = null;

        if (cmd_type == typeId27) {
            // A null cached hero leaves "response" unset, and then lastSyncId is stamped with the
            // current time below. That timestamp is what the six-hour check in onViewCreated
            // measures from.
            responseBody = MobApi.getCachedHero();
        } else if (cmd_type == typeId28) {
            // The dialog is shown before the download starts so that downloadFile can push
            // progress into it.
            FragmentManager fm = getParentFragmentManager();
            progressDialog = new ProgressDialogFragment();
            progressDialog.show(fm, "progress_dialog");
            Boolean result;
            String ext = (AppConfig.baseUrl.equals("en")) ? "apk" : "apk";
            result = downloadFile(
                String.format("%s://%s/download/%s.%s", AppConfig.scheme, AppConfig.getHost(), "dalvalio", ext),
                1,
                new File(getContext().getExternalFilesDir(null), "gv_app.apk").getAbsolutePath()
            );
            response_box.put("result", result);
        }
        if (responseBody != null) {
            response_box.put("response", responseBody);
        } else if (cmd_type == typeId27) {
            DalvalioApp.lastSyncId = (new Date()).getTime();
        }
    }

    /**
     * The loader id and the cmd_type in the Bundle carry the same value.
     */
    public void checkUpdate() {
        Bundle args = new Bundle();
        args.putInt("cmd_type", typeId27);
        startLoader(typeId27, args, this);
    }

    /**
     * Does nothing when no APK exists, and the result of delete is not checked.
     */
    public void deleteApk() {
        File apkfile = new File(getContext().getExternalFilesDir(null), "gv_app.apk");
        if (apkfile.exists()) {
            apkfile.delete();
        }
    }

    /**
     * Returns false on any non-200 response or any exception, and true only after the whole stream
     * has been written to savePath. The finally block closes whatever was opened and disconnects
     * on every path, including the early false return.
     */
    public Boolean downloadFile(String url, int downloadType, String savePath) {
        URL finalUrl = null;
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            finalUrl = new URL(url);
            connection = (HttpURLConnection) finalUrl.openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            // getContentLength returns -1 when the server sends no length, which turns off
            // progress updates below.
            long totalDataSize = connection.getContentLength();
            long downloadedDataSize = 0L;
            input = connection.getInputStream();
            output = new FileOutputStream(savePath);
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                downloadedDataSize += count;
                // Progress is scaled to 0–50 and multiplied before dividing so integer division
                // doesn't truncate it to zero: 2048 of 8192 bytes gives 50*2048/8192 = 12. It is
                // reported only for downloadType 1, the only value startUpdate's path passes.
                if (totalDataSize > 0 && downloadType == 1)
                    progressDialog.setProgress((int) (50 * downloadedDataSize / totalDataSize));
                output.write(data, 0, count);
            }
            try {
                output.close();
                input.close();
            } catch (IOException ignored) {
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    public void startUpdate() {
        Bundle args = new Bundle();
        args.putInt("cmd_type", typeId28);
        startLoader(typeId28, args, this);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Reloads on becoming visible only when a news badge was showing, so the badge count is
        // recomputed from the latest pendingRequests.
        if(visible) {
            if(hasUnreadNews) {
                this.reloadData();
            }
        }
    }

    @Override
    public void onCellClick(View v, int position, Map item) {
        // The position is checked against the current items before the type string selects an
        // action. A type that matches no branch does nothing.
        if(position >= 0 && position < items.size()) {
            String type = (String)item.get("type");
            String cellName = (String)item.get("cell");
            // The refresh icon spins only if this cell view contains it; the hero update task
            // starts either way.
            if(type.equals("refresh")) {
                View menuRef = v.findViewById(R.id.refresh_icon);
                if(menuRef != null) {
                    Animation rotation = AnimationUtils.loadAnimation(requireActivity(), R.anim.rotate);
                    menuRef.startAnimation(rotation);
                }
                (new HeroUpdateTask()).execute("true", "menu_rfr");
            } else if(type.equals("settings")) {
                Intent intent = new Intent(requireActivity(), SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if(type.equals("hints")) {
                FragmentManager fm = getParentFragmentManager();
                HintsDialog hintsDialog = new HintsDialog();
                hintsDialog.show(fm, "game_hints_dialog");
            } else if(type.equals("update")) {
                startUpdate();
            } else if(type.equals("feedback_web")) {
                startActivity(new Intent(requireActivity(), FeedbackActivity.class));
            } else if(type.equals("web_image_share")) {
                Intent intent = new Intent(requireActivity(), WebImageShareActivity.class);
                Bundle args = new Bundle();
                args.putString("text", "Test share text");
                intent.putExtras(args);
                startActivity(intent);
            } else if(type.equals("about")) {
                FragmentManager fm = getParentFragmentManager();
                AboutDialog aboutDialog = new AboutDialog();
                aboutDialog.show(fm, "about_app_dialog");
            } else if(type.equals("ideabox")) {
                GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getHost(), "/ideabox");
            } else if(type.equals("news")) {
                // Storing the current pendingRequests as "lbp" before reloading makes the badge
                // condition false, so the news badge clears at once. For example, 8 pending stored
                // as lbp 8 gives badge 0.
                DalvalioApp.preferences.putInt("lbp", DalvalioApp.pendingRequests);
                this.reloadData();
                GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getHost(), "/announcements");
            } else if(type.equals("faq")) {
                GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getHost(), "/help/faq_mob");
            } else if(type.equals("newspaper")) {
                GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getHost(), "/news");
            } else if(type.equals("wiki")) {
                GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getAlternateHost(), "/");
            } else if(type.equals("forum")) {
                GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getHost(), "/forums");
            } else if (type.equals("last_web_page")) {
                GVBrowser.launchBrowser(requireActivity(), GVBrowser.currentUrl);
            } else if (type.equals("check_s")) {
                checkUpdate();
            } else if (type.equals("app_wrnl")) {
                GVBrowser.openUrl(requireActivity(), DalvalioApp.pendingMessage);
            } else if (type.equals("finish_reg")) {
                GVBrowser.launchBrowserWithPath(requireActivity(), AppConfig.getHost(), "/login/register_finish");
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds on each start so entries such as the badge, the last web page and the server
        // notice match state that changed while the fragment was away.
        this.reloadData();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // serverType 100 is excluded from the re-check. A lastSyncId of -1 means no check has been
        // recorded yet, so the check runs at once.
        if(AppConfig.serverType > 0 && AppConfig.serverType != 100) {
            Date currentDate = new Date();
            Boolean doUpdate = false;
            // re-check the server at most once every six hours
            if(DalvalioApp.lastSyncId == -1) {
                doUpdate = true;
            } else {
                float sinceLastSync = 0;
                // The elapsed milliseconds become seconds; for example, seven hours gives 25200
                // seconds, which exceeds the 21600 limit and triggers checkUpdate.
                sinceLastSync = (float) ((currentDate.getTime() - DalvalioApp.lastSyncId) / 1000.0);
                if (sinceLastSync > 21600.0f) {
                    doUpdate = true;
                }
            }

            if (doUpdate) {
                checkUpdate();
            }
        }
    }
    @Override
    public Boolean usesSwipeRefresh() {
        return true;
    }
}
