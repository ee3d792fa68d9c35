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

import broadcast.LocalBroadcaster;
import app.push.PushProvider;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.themes.ThemeManager;
import util.ClipboardUtils;
import util.Toaster;

public class AboutDialog extends DialogFragment {

    private ArrayList<Map> buildInfoItems() {
        ArrayList<Map> items = new ArrayList<>();

        final String version_title = String.format(getString(AppResources.StringRes.about_version_title), AppResources.AppContext.appInfo.getHost());
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", version_title);
            put("value", getString(AppResources.StringRes.about_version_value));
            put("type", "version");
        }}));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", getString(AppResources.StringRes.about_tos_title));
            put("value", getString(AppResources.StringRes.about_tos_value));
            put("type", "tos");
        }}));
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", getString(AppResources.StringRes.about_rules_title));
            put("value", getString(AppResources.StringRes.about_rules_value));
            put("type", "rules");
        }}));
        if (AppResources.AppContext.storeInfo != null || AppResources.AppContext.isRuStore) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("title", getString(AppResources.StringRes.about_rate_title));
                put("value", getString(AppResources.StringRes.about_rate_value));
                put("type", "rate");
            }}));
        }

        if (AppResources.AppConfig.language.equals("ru")) {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("title", getString(AppResources.StringRes.about_vk_title));
                put("value", getString(AppResources.StringRes.about_social_value));
                put("type", "vk_link");
            }}));
        } else {
            items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("title", getString(AppResources.StringRes.about_twitter_title));
                put("value", getString(AppResources.StringRes.about_social_value));
                put("type", "twitter");
            }}));
        }

        final String server_title = getString(AppResources.StringRes.about_server_value);
        final String server_value = AppResources.AppConfig.serverMode > 0 ? getString(AppResources.StringRes.about_server_value_alt) : server_title;
        final String host_title = String.format(getString(AppResources.StringRes.about_host_title), AppResources.AppConfig.getServerHost());
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", host_title);
            put("value", server_value);
            put("type", "");
            put("click_disabled", 1);
        }}));

        PackageInfo webViewPackage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webViewPackage = WebView.getCurrentWebViewPackage();
        } else {
            webViewPackage = null;
            try {
                // before API 26 the loaded WebView package is only reachable through the hidden factory
                webViewPackage = (PackageInfo) Class.forName("android.webkit.WebViewFactory")
                        .getMethod("getLoadedPackageInfo").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String web_view_name;
        String web_view_version;
        if (webViewPackage != null) {
            web_view_version = webViewPackage.versionName;
            web_view_name = String.format("WebView: %s", webViewPackage.packageName);
        } else {
            web_view_name = "";
            web_view_version = "";
        }
        org.joda.time.p_2 hero_time = AppResources.AppContext.hero.lastUpdate;
        String _str = "";
        if (hero_time != null) {
            _str = hero_time.B(getText(AppResources.StringRes.last_status_date_format).toString(), Locale.getDefault());
        }
        final String last_status_prefix = String.format(getString(AppResources.StringRes.last_status_title), _str);
        final String web_view_info = web_view_name + " " + web_view_version;
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", last_status_prefix);
            put("value", web_view_info);
            put("type", "");
            put("click_disabled", 1);
        }}));

        String turbo_current_value = getString(AppResources.StringRes.turbo_state_default);
        String turbo_test_value = getString(AppResources.StringRes.turbo_value_default);
        String tag = "";

        if (!AppResources.AppContext.turbo.available) {
            turbo_current_value = getString(AppResources.StringRes.turbo_state_unavailable);
            turbo_test_value = getString(AppResources.StringRes.turbo_value_unavailable);
        } else if (AppResources.AppContext.turbo.testMode) {
            turbo_current_value = getString(AppResources.StringRes.turbo_state_test);
            turbo_test_value = getString(AppResources.StringRes.turbo_value_test);
            tag = "turbo_test";
         }

        final String turbo_title = String.format(getString(AppResources.StringRes.turbo_title), turbo_current_value);
        final String turbo_value = turbo_test_value;
        final String type = tag;
        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", turbo_title);
            put("value", turbo_value);
            put("type", type);
        }}));

        String push_info = getString(AppResources.StringRes.push_state_default);
        if (AppResources.AppContext.push.isEnabled()) {
            if (AppResources.AppContext.customPush) {
                push_info = getString(AppResources.StringRes.push_state_custom);
            } else  if (PushProvider.pushKit) {
                push_info = "PushKit";
            } else if (PushProvider.ruStore){
                push_info = "RuStore";
            } else {
                push_info = getString(AppResources.StringRes.push_state_enabled);
            }
        } else if (!AppResources.AppContext.settings.pushAllowed()) {
            push_info = getString(AppResources.StringRes.push_state_disallowed);
        } else if (AppResources.AppContext.push.isPending()) {
            push_info = getString(AppResources.StringRes.push_state_pending);
        }

        final String push_title = String.format(getString(AppResources.StringRes.push_title), push_info);

        items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("title", push_title);
            put("value", "");
            put("type", "");
            put("click_disabled", 1);
        }}));

        return items;
    }

    private void startSync(long now) {
        Bundle status = new Bundle();
        status.putLong("now", now);
        SendStatusTask task = new SendStatusTask();
        task.execute(status);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Map> items = buildInfoItems();
        InfoAdapter listAdapter = new InfoAdapter(
                getActivity(),
                items,
                new InfoAdapter.OnItemClickListener() {
                    public void onItemClick(int position) {
                        if (position < 0 || position >= items.size()) {
                            return;
                        }
                        Map item = items.get(position);
                        String type = (String)item.get("type");
                        if ("version".equals(type)) {
                            GVBrowser.openPage(getActivity(), AppResources.AppConfig.getServerHost(), "/announcements/android_history");
                        } else if ("tos".equals(type)) {
                            GVBrowser.openPage(getActivity(), AppResources.AppConfig.getServerHost(), "/login/tos");
                        } else if ("rules".equals(type)) {
                            GVBrowser.openPage(getActivity(), AppResources.AppConfig.getServerHost(),"/login/rules");
                        } else if ("rate".equals(type)) {
                            if (ClipboardUtils.isAmazon()) {
                                GVBrowser.openUrl(getActivity(),  String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", AppResources.AppContext.appInfo.packageName));
                            } else if (AppResources.AppContext.isRuStore) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("rustore://apps.rustore.ru/app/" + getActivity().getPackageName()));
                                    startActivity(i);
                                } catch (Exception e) {}
                            } else {
                                GVBrowser.openUrl(getActivity(), String.format("market://details?id=%s", AppResources.AppContext.appInfo.packageName));
                            }
                            AppResources.AppContext.rateReminder.markRated();
                        } else if ("vk_link".equals(type)) {
                            GVBrowser.openUrl(getActivity(), "https://vk.com/examplegame");
                        } else if ("tg_link".equals(type)) {
                            GVBrowser.openUrl(getActivity(), "https://t.me/s/examplegame_news");
                        } else if ("twitter".equals(type)) {
                            String url = String.format("https://twitter.com/%s", getString(AppResources.StringRes.twitter_account));
                            GVBrowser.openUrl(getActivity(), url);
                        } else if ("lux_debug".equals(type)) {
                            Toaster.show(AppResources.AppContext.getContext(), "Toggled!", Toaster.ToastDuration.Short);
                            AppResources.AppContext.luxDebug = !AppResources.AppContext.luxDebug;
                            Intent local = new Intent("lux_debug");
                            LocalBroadcaster.getInstance(AppResources.AppContext.getContext()).sendBroadcast(local);
                            dismiss();
                        } else if ("turbo_test".equals(type)) {
                            Date now = new Date();
                            AppResources.AppContext.turboTestTime = now.getTime();
                            startSync(now.getTime() / 1000);
                            dismiss();
                        }
                    }
                }
        );

        LayoutInflater li = LayoutInflater.from(getActivity());
        View listView = li.inflate(AppResources.LayoutRes.about_dialog, null);

        RecyclerView recycler = listView.findViewById(AppResources.IdRes.list);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(listAdapter);
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(AppResources.StringRes.about_title)
                .setView(listView)
                .setPositiveButton(AppResources.StringRes.close, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int item) {
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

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
            if (items.size() > 0 && position < items.size()) {
                item = items.get(position);
            } else {
                item = null;
            }

            if (item != null) {
                holder.titleView.setTextSize(AppResources.AppContext.getFontSize());
                holder.valueView.setTextSize(AppResources.AppContext.getFontSize());

                holder.titleView.setTextColor(ThemeManager.color_by_name("text_color"));
                holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));

                holder.titleView.setText((String) item.get("title"));
                holder.valueView.setText((String) item.get("value"));

                if ((Integer) item.get("click_disabled") != null) {
                    holder.itemView.setEnabled(false);
                    holder.itemView.setOnClickListener(null);
                } else {
                   holder.itemView.setEnabled(true);
                   holder.itemView.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           if (listener != null) {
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
            View v = inflater.inflate(AppResources.LayoutRes.about_item, parent, false);
            return new InfoViewHolder(v);
        }

        @Override
        public int getItemCount() {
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
                titleView = itemView.findViewById(AppResources.IdRes.title);
                valueView = itemView.findViewById(AppResources.IdRes.value);
            }

        }

        interface OnItemClickListener {
            void onItemClick(int position);
        }

    }

    private class SendStatusTask extends AsyncTask<Bundle, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Bundle... status) {
            long now = status[0].getLong("now");
            return AppResources.ServerApi.sendTestPush(now);
        }

        @Override
        protected void onPostExecute(JSONObject status) {
            if (status != null) {
                String result_status = status.optString("status", "");
                if (result_status.equals("success")) {
                    Toaster.show(
                            AppResources.AppContext.getContext(),
                            AppResources.AppContext.getContext().getString(AppResources.StringRes.test_push_sent),
                            Toaster.ToastDuration.Short
                    );
                }
            } else {
                Toaster.show(
                        AppResources.AppContext.getContext(),
                        AppResources.AppContext.getContext().getString(AppResources.StringRes.request_failed),
                        Toaster.ToastDuration.Long
                );
            }
        }
    }
}
