/*
 * Hosts the signed-out flow as a two-tab pager: registration is tab 0 and login is tab 1. At
 * creation it opens the login tab when a login or token is already stored, and a local broadcast
 * "sw_to_login_tab" lets other code switch to that tab later. The receiver is registered in
 * onCreate and unregistered in onDestroy. On every start, if the app config holds a crash report,
 * a dialog offers to email it to support. Both buttons clear the stored report.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.DalvalioApp;
import app.achievements.R;
import app.achievements.StringIds;
import app.achievements.TabPagerAdapter;
import app.achievements.ThemedActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.dalvalio.android4.base.fragments.LoginFragment;
import ru.dalvalio.android4.base.fragments.RegistrationFragment;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class LoginTabsPager extends ThemedActivity {
    ViewPager2 viewPager;
    TabPagerAdapter pagerAdapter;
    /**
     * Non-null while the crash-report dialog is on screen. The dismiss listener resets it, so each
     * onStart shows at most one dialog.
     */
    AlertDialog loginDialog;
    private BroadcastReceiver sessionReceiver;

    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.color_by_name("current_theme_no_ab"));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_tabs);

        viewPager = findViewById(R.id.pager);
        // The shared layout's toolbar is hidden here, because this screen shows only the tab
        // strip.
        TabLayout tabLayout = findViewById(R.id.tabs); ((Toolbar) findViewById(R.id.toolbar)).setVisibility(View.GONE);
        findViewById(R.id.login_layout).setBackgroundResource(ThemeManager.color_by_name("bg_image"));
        int sivs = R.id.main_layout; applyInsetsPadding(findViewById(sivs), true, true, true, true, true);

        pagerAdapter = new TabPagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);

        // The order of the addTabWithArgs calls fixes the indices: 0 is registration and 1 is
        // login. setCurrentItem(1) here and in the receiver depends on this order.
        pagerAdapter.addTabWithArgs(RegistrationFragment.class, getString(R.string.registration_tab), null);
        pagerAdapter.addTabWithArgs(LoginFragment.class, getString(R.string.login_tab), null);
        pagerAdapter.attachTabLayout(tabLayout);

        String login = DalvalioApp.preferences.getLogin(), token = DalvalioApp.preferences.getToken();

        // && binds tighter than ||, so a non-empty login or a non-empty token is enough to open
        // the login tab. For example, no login but a stored token still selects tab 1.
        if (login != null && login.length() > 0 || token != null && token.length() > 0) viewPager.setCurrentItem(1, false);
        else viewPager.setCurrentItem(0, false);

        // Looping is turned off after the starting tab is chosen, so swiping stops at either end
        // of the two tabs.
        pagerAdapter.setLooping(false);
        applyStatusBarStyle();

        sessionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only this action, so the check repeats it. The switch to the
                // login tab is animated, unlike the initial selection.
                if(intent.getAction().equals("sw_to_login_tab")) {
                    pagerAdapter.setCurrentItem(1, Boolean.TRUE);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, new IntentFilter("sw_to_login_tab"));
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered on LocalBroadcastManager, so it must be removed from there
        // too, or the manager keeps a reference to this destroyed activity.
        if(sessionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
            sessionReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs on each start, not only on creation, so a report is offered again after
        // returning to the screen if it was not cleared.
        if(loginDialog == null && DalvalioApp.appConfig.hasCrashReport()) {
            // The "[L]" prefix in front of the localized subject and the report info becomes the
            // email subject.
            final String message = String.format("[L]%s %s", getText(R.string.crash_report_subject), DalvalioApp.appConfig.getReportInfo());

            // The dialog is cancelable, and cancelling by back or an outside tap reaches neither
            // button. The report stays stored in that case and is offered again on the next start.
            loginDialog = new AlertDialog.Builder(this).setMessage(R.string.crash_report_message)
                    .setCancelable(true).setPositiveButton(R.string.send_report, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("plain/text");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
                            intent.putExtra(Intent.EXTRA_SUBJECT, message);
                            intent.putExtra(Intent.EXTRA_TEXT, DalvalioApp.appConfig.getCrashReport());

                            startActivity(Intent.createChooser(intent, getText(R.string.send_email_chooser)));
                            // The report is cleared as soon as the chooser is launched, whether or
                            // not the email is actually sent.
                            DalvalioApp.appConfig.clearCrashReport();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DalvalioApp.appConfig.clearCrashReport();
                        }
                    }).create();

            loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loginDialog = null;
                }
            });

            loginDialog.show();
        }
    }
}
