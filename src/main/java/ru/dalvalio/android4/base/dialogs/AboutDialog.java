/*
 * Builds and shows the About dialog as a list of rows, each an unmodifiable map with "title",
 * "value" and "type", filled once from app-wide state. onCreateDialog calls buildInfoItems and
 * hands the list to InfoAdapter together with a click listener. That listener looks up the tapped
 * row's "type" string and opens a page or store, or starts a test push. Rows that carry
 * "click_disabled" only show information and get no click handler. The test push runs in
 * SendStatusTask off the main thread and reports its outcome through a toast.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.push.PushProvider;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.themes.ThemeManager;
import app.util.AppHelpers;
import app.util.Toaster;

public class AboutDialog extends DialogFragment {

    /**
     * Returns rows in a fixed order: version, terms, rules, an optional rating row, one social
     * row, server host, last status with WebView info, turbo state and push state. The "type"
     * string is the only key the click listener matches on, so an empty type makes a tap do
     * nothing.
     */
    private ArrayList<Map> buildInfoItems() {
        ArrayList<Map> items = new ArrayList<>();

        // The host from appConfig is substituted into the resource template to form the version
        // row's title.
        final String version_title = String.format(getString(R.string.about_version_title), DalvalioApp.appConfig.getHost());
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", version_title);
            put("value", getString(R.string.about_version_value));
            put("type", "version");
        }}));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", getString(R.string.about_tos_title));
            put("value", getString(R.string.about_tos_value));
            put("type", "tos");
        }}));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", getString(R.string.about_rules_title));
            put("value", getString(R.string.about_rules_value));
            put("type", "rules");
        }}));
        // The rating row appears only when the cache is non-null or the user is premium; otherwise
        // the list has one row fewer and later positions shift down by one.
        if (DalvalioApp.cache != null || DalvalioApp.isPremium) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("title", getString(R.string.about_rate_title));
                put("value", getString(R.string.about_rate_value));
                put("type", "rate");
            }}));
        }

        // A language of "ru" adds a row typed "vk_link" and any other language adds one typed
        // "twitter"; both show the same value string.
        if (AppConfig.language.equals("ru")) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("title", getString(R.string.about_vk_title));
                put("value", getString(R.string.about_social_value));
                put("type", "vk_link");
            }}));
        } else {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("title", getString(R.string.about_twitter_title));
                put("value", getString(R.string.about_social_value));
                put("type", "twitter");
            }}));
        }

        final String server_title = getString(R.string.about_server_value);
        // A serverType above zero selects the alternate text; zero or below reuses the default
        // server string as the value.
        final String server_value = AppConfig.serverType > 0 ? getString(R.string.about_server_value_alt) : server_title;
        final String host_title = String.format(getString(R.string.about_host_title), AppConfig.getServerHost());
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", host_title);
            put("value", server_value);
            put("type", "");
            // Only the presence of "click_disabled" matters: the adapter checks it for non-null
            // and never reads the number.
            put("click_disabled", 1);
        }}));

        PackageInfo webViewPackage;
        // From API 26 the loaded WebView package comes from a public call; older versions take the
        // reflective path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webViewPackage = WebView.getCurrentWebViewPackage();
        } else {
            webViewPackage = null;
            try {
                // before API 26 the loaded WebView package is only reachable through the hidden factory
                webViewPackage = (PackageInfo) Class.forName("android.webkit.WebViewFactory")
                        .getMethod("getLoadedPackageInfo").invoke(null);
            } catch (Exception e) {
                // If the reflective lookup fails, the trace is printed and the package stays null,
                // so the row gets an empty name and version.
                e.printStackTrace();
            }
        }
        String web_view_name;
        String web_view_version;
        // For example, package "p" with versionName "1.2" gives the value "WebView: p 1.2"; with
        // no package the value is a single space.
        if (webViewPackage != null) {
            web_view_version = webViewPackage.versionName;
            web_view_name = String.format("WebView: %s", webViewPackage.packageName);
        } else {
            web_view_name = "";
            web_view_version = "";
        }
        org.joda.time.DateTime hero_time = DalvalioApp.heroState.lastUpdate;
        String _str = "";
        // Without a recorded last update, the status title template receives an empty string in
        // place of the date.
        if (hero_time != null) {
            _str = hero_time.toString(getText(R.string.last_status_date_format).toString(), Locale.getDefault());
        }
        final String last_status_prefix = String.format(getString(R.string.last_status_title), _str);
        final String web_view_info = web_view_name + " " + web_view_version;
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", last_status_prefix);
            put("value", web_view_info);
            put("type", "");
            put("click_disabled", 1);
        }}));

        String turbo_current_value = getString(R.string.turbo_state_default);
        String turbo_test_value = getString(R.string.turbo_value_default);
        String tag = "";

        // An unavailable connection takes precedence over test mode. Only test mode sets the type
        // to "turbo_test", which makes a tap send a test push.
        if (!DalvalioApp.connectionState.available) {
            turbo_current_value = getString(R.string.turbo_state_unavailable);
            turbo_test_value = getString(R.string.turbo_value_unavailable);
        } else if (DalvalioApp.connectionState.testMode) {
            turbo_current_value = getString(R.string.turbo_state_test);
            turbo_test_value = getString(R.string.turbo_value_test);
            tag = "turbo_test";
         }

        final String turbo_title = String.format(getString(R.string.turbo_title), turbo_current_value);
        final String turbo_value = turbo_test_value;
        final String type = tag;
        // This row has no "click_disabled", so it stays tappable even when its type is empty and
        // the tap does nothing.
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", turbo_title);
            put("value", turbo_value);
            put("type", type);
        }}));

        String push_info = getString(R.string.push_state_default);
        // When the sender is enabled, a paused app wins, then the two provider flags in order,
        // then the generic enabled text. When it is disabled, a push preference that is off gives
        // "disallowed", a pending sender gives "pending", and otherwise the default text remains.
        if (DalvalioApp.notificationSender.isEnabled()) {
            if (DalvalioApp.isPaused) {
                push_info = getString(R.string.push_state_custom);
            } else  if (PushProvider.pushKit) {
                push_info = "PushKit";
            } else if (PushProvider.ruStore){
                push_info = "RuStore";
            } else {
                push_info = getString(R.string.push_state_enabled);
            }
        } else if (!DalvalioApp.preferences.isPushEnabled()) {
            push_info = getString(R.string.push_state_disallowed);
        } else if (DalvalioApp.notificationSender.isPending()) {
            push_info = getString(R.string.push_state_pending);
        }

        final String push_title = String.format(getString(R.string.push_title), push_info);

        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", push_title);
            put("value", "");
            put("type", "");
            put("click_disabled", 1);
        }}));

        return items;
    }

    /**
     * Packs the timestamp in seconds into a Bundle and starts SendStatusTask; the caller does not
     * wait for the result.
     */
    private void startSync(long now) {
        Bundle status = new Bundle();
        status.putLong("now", now);
        SendStatusTask task = new SendStatusTask();
        task.execute(status);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener closes over this same list, so a clicked position picks the same map the
        // adapter bound for that row.
        final ArrayList<Map> items = buildInfoItems();
        InfoAdapter listAdapter = new InfoAdapter(
                getActivity(),
                items,
                new InfoAdapter.OnItemClickListener() {
                    public void onItemClick(int position) {
                        // The guard covers the adapter's one-row placeholder for an empty list and
                        // a position of -1, which RecyclerView reports while a row is not laid
                        // out.
                        if (position < 0 || position >= items.size()) {
                            return;
                        }
                        Map item = items.get(position);
                        String type = (String)item.get("type");
                        if ("version".equals(type)) {
                            GVBrowser.openPage(getActivity(), AppConfig.getServerHost(), "/announcements/android_history");
                        } else if ("tos".equals(type)) {
                            GVBrowser.openPage(getActivity(), AppConfig.getServerHost(), "/login/tos");
                        } else if ("rules".equals(type)) {
                            GVBrowser.openPage(getActivity(), AppConfig.getServerHost(),"/login/rules");
                        } else if ("rate".equals(type)) {
                            // Picks a store by platform and premium status. reportReviewStatus
                            // runs after every branch, whether or not the store actually opened.
                            if (AppHelpers.isAmazon()) {
                                GVBrowser.openUrl(getActivity(),  String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", DalvalioApp.appConfig.packageName));
                            } else if (DalvalioApp.isPremium) {
                                // An exception from startActivity, for example when no app handles
                                // the scheme, is swallowed and the dialog stays open.
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("rustore://apps.rustore.ru/app/" + getActivity().getPackageName()));
                                    startActivity(i);
                                } catch (Exception e) {}
                            } else {
                                GVBrowser.openUrl(getActivity(), String.format("market://details?id=%s", DalvalioApp.appConfig.packageName));
                            }
                            DalvalioApp.ratingPrompt.reportReviewStatus();
                        } else if ("vk_link".equals(type)) {
                            GVBrowser.openUrl(getActivity(), "https://vk.com/examplegame");
                        } else if ("tg_link".equals(type)) {
                            GVBrowser.openUrl(getActivity(), "https://t.me/s/examplegame_news");
                        } else if ("twitter".equals(type)) {
                            String url = String.format("https://twitter.com/%s", getString(R.string.twitter_account));
                            GVBrowser.openUrl(getActivity(), url);
                        } else if ("lux_debug".equals(type)) {
                            Toaster.showText(DalvalioApp.getContext(), "Toggled!", Toaster.ToastDuration.Short);
                            DalvalioApp.luxDebug = !DalvalioApp.luxDebug;
                            Intent local = new Intent("lux_debug");
                            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(local);
                            dismiss();
                        } else if ("turbo_test".equals(type)) {
                            // The same instant is stored in milliseconds as lastActivityTime and
                            // sent in seconds: 1700000000123 ms becomes 1700000000. The dialog is
                            // then dismissed, and the task's toast uses the application context,
                            // so it still appears afterwards.
                            Date now = new Date();
                            DalvalioApp.lastActivityTime = now.getTime();
                            startSync(now.getTime() / 1000);
                            dismiss();
                        }
                    }
                }
        );

        LayoutInflater li = LayoutInflater.from(getActivity());
        // The layout is inflated with a null root because the AlertDialog becomes its parent
        // through setView.
        View listView = li.inflate(R.layout.about_dialog, null);

        RecyclerView recycler = listView.findViewById(R.id.list);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(listAdapter);
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.about_title)
                .setView(listView)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int item) {
                    }
                });
        Dialog dialog = builder.create();
        // Tapping outside the dialog closes it, in addition to the Close button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Binds each row map to a title and a value view. Stable ids equal the position, which stays
     * valid because the list is never changed after construction.
     */
    private final class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoViewHolder> {
        private final ArrayList<Map> items;
        private final Context context;
        private final OnItemClickListener listener;

        InfoAdapter(Context context, ArrayList<Map> items, OnItemClickListener listener) {
            this.items = items;
            this.context = context;
            this.listener = listener;
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, final int position) {
            final Map item;
            // A position past the list occurs only in the empty case, where getItemCount reports
            // 1; that row is bound blank and disabled.
            if (items.size() > 0 && position < items.size()) {
                item = items.get(position);
            } else {
                item = null;
            }

            if (item != null) {
                holder.titleView.setTextSize(DalvalioApp.getTextSize());
                holder.valueView.setTextSize(DalvalioApp.getTextSize());

                holder.titleView.setTextColor(ThemeManager.color_by_name("text_color"));
                holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));

                holder.titleView.setText((String) item.get("title"));
                holder.valueView.setText((String) item.get("value"));

                // A row carrying "click_disabled" is disabled and has any recycled listener
                // removed, so an old holder's handler cannot fire on it.
                if ((Integer) item.get("click_disabled") != null) {
                    holder.itemView.setEnabled(false);
                    holder.itemView.setOnClickListener(null);
                } else {
                   holder.itemView.setEnabled(true);
                   holder.itemView.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           if (listener != null) {
                               // The position is read when the tap happens rather than captured at
                               // bind time, so it reflects where the row is now.
                               listener.onItemClick(holder.getAdapterPosition());
                           }
                       }
                   });
                }
            } else {
                holder.titleView.setText("");
                holder.valueView.setText("");
                holder.itemView.setOnClickListener(null);
                holder.itemView.setEnabled(false);
            }
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.about_item, parent, false);
            return new InfoViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, so the dialog shows a blank line instead of
            // collapsing.
            return items.size() == 0 ? 1 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class InfoViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView valueView;

            InfoViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
                valueView = itemView.findViewById(R.id.value);
            }

        }

        interface OnItemClickListener {
            void onItemClick(int position);
        }

    }

    /**
     * Sends the test push in the background and shows the outcome on the main thread. A null
     * result means the request failed and produces a long toast; a non-null result whose status is
     * not "success" produces no message.
     */
    private class SendStatusTask extends AsyncTask<Bundle, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Bundle... status) {
            long now = status[0].getLong("now");
            return MobApi.sendTestPush(now);
        }

        @Override
        protected void onPostExecute(JSONObject status) {
            if (status != null) {
                String result_status = status.optString("status", "");
                if (result_status.equals("success")) {
                    Toaster.show(
                            DalvalioApp.getContext(),
                            DalvalioApp.getContext().getString(R.string.test_push_sent),
                            Toaster.ToastDuration.Short
                    );
                }
            } else {
                Toaster.show(
                        DalvalioApp.getContext(),
                        DalvalioApp.getContext().getString(R.string.request_failed),
                        Toaster.ToastDuration.Long
                );
            }
        }
    }
}
