/*
 * Application base that sets process-wide defaults in its constructor and routes shop and store
 * requests. openShop starts the prana shop screen for the given activity. openAppStore opens a
 * store page in the current activity when InstallSource reports an Amazon install and defers to
 * the base otherwise. Subclasses supply the payment config.
 */
package com.galrevio.android.config;

import android.app.Activity;
import android.content.Intent;
import android.preference.TimePickerPreference;

import com.galrevio.android.GGActivityHelper;
import com.galrevio.android.PranaShopScreen;
import com.galrevio.android.store.InstallSource;

import ru.dalvalio.android.GVBrowser;
import ru.dalvalio.android.common.DateFormats;
import ru.dalvalio.android.components.ComponentConfig;
import ru.dalvalio.android.model.PaymentRequest;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.AppCallbacks;
import ru.dalvalio.android.tools.GVApplication;

public abstract class BaseGGApplication extends GVApplication {
    /**
     * These static fields are set when the application object is created, before any activity uses
     * them.
     */
    public BaseGGApplication() {
        PaymentRequest.endpoint = "charges";
        TimePickerPreference.use24HourView = false;
        DateFormats.datePattern = "MM/dd/yyyy";
        ComponentConfig.isGlobalBuild = true;
    }

    /**
     * One callbacks object per application, returned on every getCallbacks call.
     */
    private final AppCallbacks helper = new GGAppCallbacks(this);

    @Override
    public final AppCallbacks getCallbacks() {
        return helper;
    }

    @Override
    public final void openShop(Activity activity) {
        Intent intent = new Intent(activity, PranaShopScreen.class);
        activity.startActivity(intent);
    }

    @Override
    public final boolean openAppStore() {
        if (InstallSource.isAmazonInstall()) {
            Activity a = getCurrentActivity();
            // Needs a live, non-finishing current activity; without one it returns false and does
            // not fall back to the base store.
            if (a != null && !a.isFinishing()) {
                Analytics.logEvent("information.open_amazon_appstore");
                GVBrowser.openUri(a, "http://www.amazon.com/gp/mas/dl/android?p=com.galrevio.android");
                return true;
            }
            return false;
        } else {
            return super.openAppStore();
        }
    }

    @Override
    public final void initActivity(Activity activity) {
        super.initActivity(activity);
        GGActivityHelper.init(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Logs the install source on every application start as "true" or "false".
        Analytics.logEvent("Install from Amazon", "is", String.valueOf(InstallSource.isAmazonInstall()));
    }

}
