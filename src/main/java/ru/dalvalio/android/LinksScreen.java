/*
 * Preference screen of web links and status information. onCreate inflates the links XML and binds
 * each web link to a LinkClickListener that carries its URL and an analytics event name, with URLs
 * built from the game or wiki host; other entries get their own listeners. setupInfoPreferences
 * attaches listeners to the info entries. updateInfoPreferences runs on every onActivate and
 * rewrites those titles from the app version, the host and the session status, so they show
 * current values whenever the screen returns.
 */
package ru.dalvalio.android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import ru.dalvalio.android.api.Hosts;
import ru.dalvalio.android.components.GVActivity$GVPreferenceActivity;
import ru.dalvalio.android.model.EventBus;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.info.AppInfo;

public class LinksScreen extends GVActivity$GVPreferenceActivity {
    EventBus session;

    /**
     * With no args the resource title is set as is; otherwise it is formatted, for example
     * prefsHeaderServer with the game host as its one argument. The preference is returned for
     * chaining. The key must exist in the inflated XML, because findPreference returns null for
     * unknown keys.
     */
    private Preference setPreferenceTitle(final String key, final int resourceId, final Object ... args) {
        final Preference preference = findPreference(key);
        if (0 == args.length)
            preference.setTitle(resourceId);
        else
            preference.setTitle(getString(resourceId, args));
        return preference;
    }

    static GVApplication applicationOf(final LinksScreen screen) {
        return GVApplication.from(screen);
    }

    private PreferenceScreen bindLinkPreference(final String key, final String url, final String eventName) {
        // Each linked key must be a PreferenceScreen in the XML, or the cast fails.
        final PreferenceScreen preference = (PreferenceScreen)findPreference(key);
        preference.setOnPreferenceClickListener(new LinkClickListener(this, url, eventName, key));
        return preference;
    }
    private void setupInfoPreferences() {
        final Preference.OnPreferenceClickListener onPreferenceClickListener = new InfoClickListener(this);
        // These four info entries share one InfoClickListener instance.
        for(Iterator iterator = Arrays.asList("info_server", "info_push", "info_last_activity", "info_notifications").iterator(); iterator.hasNext();) {
            final String bindKey = (String)iterator.next();
            findPreference(bindKey).setOnPreferenceClickListener(onPreferenceClickListener);
        }

        findPreference("info_version").setOnPreferenceClickListener(new VersionClickListener(this));
        // There are no args, so the title comes straight from the resource.
        final Preference tosPreference = setPreferenceTitle("info_tos", R.string.termsOfServiceHint);
        tosPreference.setOnPreferenceClickListener(new TermsClickListener(this));
        tosPreference.setSummary(R.string.openTermsOfService);
        final Preference rulesPreference = setPreferenceTitle("info_rules", R.string.prefsHeaderRules);
        rulesPreference.setOnPreferenceClickListener(new RulesClickListener(this));
        rulesPreference.setSummary(R.string.prefsDescriptionRules);
        final PreferenceScreen permissionsPreference = (PreferenceScreen)findPreference("info_screen");
        permissionsPreference.setOnPreferenceClickListener(new InfoScreenClickListener(this));
    }

    final void updateInfoPreferences() {
        final String versionName = new AppInfo((GVApplication)getApplication()).getVersion().getName();
        setPreferenceTitle("info_version", R.string.prefsHeaderVersion, versionName).setSummary(getString(R.string.prefsDescriptionVersion, versionName));
        setPreferenceTitle("info_server", R.string.prefsHeaderServer, Hosts.getGameHost());
        setPreferenceTitle("info_push", R.string.prefsHeaderPush, getText(session.getStatus().isPushEnabled() ? R.string.enotenabled : R.string.enotdisabled));

        final boolean isChecking = session.getStatus().notifications.isChecking();
        // Connected takes priority. If not connected but enabled, the text is empty while a check
        // runs and "enabled" otherwise. If disabled, the text is "disabled".
        final CharSequence text = getText(session.getStatus().notifications.isConnected() ? R.string.enotconnected : (session.getStatus().notifications.isEnabled() ? (isChecking ? R.string.empty : R.string.enotenabled) : R.string.enotdisabled));
        final String type = session.getStatus().notifications.getType();

        // The notification type string is appended directly to that status text, and the summary
        // is blanked while a check runs.
        setPreferenceTitle("info_notifications", R.string.prefsHeaderNotifications, text + type).setSummary(isChecking ? R.string.empty : R.string.mightNotWorkWithSystemBarHidden);
        // Last activity is formatted with the enotlastactivity pattern and the default locale.
        setPreferenceTitle("info_last_activity", R.string.prefsHeaderLastActivity, session.getStatus().getLastActivity().format(getText(R.string.enotlastactivity).toString(), Locale.getDefault()));
    }

    @Override
    protected final void onActivate() {
        updateInfoPreferences();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        session = GVApplication.from(this).getSession();

        setTheme(R.style.LightShort);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.links);

        getActionBarHelper().setup();

        bindLinkPreference("prefsFAQ", String.format("http://%s/help/faq", Hosts.getGameHost()), "open_faq_page");
        findPreference("hints").setOnPreferenceClickListener(new HintsClickListener(this));
        bindLinkPreference("prefsForum", String.format("http://%s/forums", Hosts.getGameHost()), "open_forums");
        findPreference("prefsFeedback").setOnPreferenceClickListener(new FeedbackClickListener(this));

        final PreferenceScreen blogPreference = bindLinkPreference("prefsBlog", String.format("http://%s/blog", Hosts.getGameHost()), "open_blog");

        // The unread blog count is appended in parentheses. For example, a count of 3 turns the
        // title into its text followed by " (3)". A zero count leaves the title unchanged.
        if(session.blog.getUnreadCount() > 0)
            blogPreference.setTitle(blogPreference.getTitle() + String.format(" (%s)", session.blog.getUnreadCount()));

        bindLinkPreference("prefsNews", String.format("http://%s/news", Hosts.getGameHost()), "open_newspaper");

        bindLinkPreference("prefsWiki", String.format("http://%s/", Hosts.getWikiHost()), "open_wiki");

        // Info entries are bound last; their titles are filled in on onActivate.
        setupInfoPreferences();
    }
}
