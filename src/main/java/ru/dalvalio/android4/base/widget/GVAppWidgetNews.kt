/*
 * Drives the news widget and serves as the base for the to-do widget. onUpdate draws from the
 * worker's cache, createViews picks a layout by widget size, and updateViews wires two click
 * targets and fills the forecast lines from the "fc" array. onEnabled and onDisabled keep the
 * "wg_news_en" preference, which WidgetUpdateWorker reads to decide whether to request forecast
 * data. onReceive reacts to the migrate broadcast that the worker sends after a fetch.
 */
package ru.dalvalio.android4.base.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.achievements.AppConfig
import app.achievements.DalvalioApp
import app.achievements.R
import app.achievements.StringIds
import org.json.JSONObject
import ru.dalvalio.android4.base.activities.GVBrowser

open class GVAppWidgetNews : GVBaseAppWidget() {
    override fun widgetClass(): kotlin.reflect.KClass<*> = GVAppWidgetNews::class

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Cache up to 3600 seconds old is accepted here, far longer than the worker's default of
        // 30, so a redraw can still use data from the last hour.
        val cachedData = WidgetUpdateWorker.getCachedData(3600);
        // The setup prompt appears only when there is neither an API key nor usable cache; with a
        // key but no cache, drawWidgets still runs with null data.
        if (DalvalioApp.instance.getSharedPreferences("dalvalio", Context.MODE_PRIVATE).getString("api_key", null) == null && cachedData == null)
        {
            showSetupPrompt(context)
            return
        }
        drawWidgets(context, appWidgetManager, cachedData)
    }

    override fun createViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews
    {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        val h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        val w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        val cellsH = cellsFor(h);
        val cellsW = cellsFor(w);

        // The big layout needs at least 2 cells high and 3 wide as reported by cellsFor, so a
        // widget of 2 by 2 cells gets the small layout.
        return if (cellsH < 2 || cellsW < 3)
      {
            RemoteViews(context.packageName, R.layout.widget_news_small);
        }
        else
        {
            RemoteViews(context.packageName, R.layout.widget_news_big);
        }
    }

    override fun updateViews(context: Context, views: RemoteViews, json: JSONObject?) {
        val intent = Intent(context, GVBrowser::class.java);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        val params = Bundle();
        var api = AppConfig.getHost();
        val uri = String.format("%s://%s/news", AppConfig.scheme, api);
        params.putString("URL", uri);
        intent.putExtras(params);
        val pendingIntent = PendingIntent.getActivity(DalvalioApp.instance, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT);
        // Make a click on the widget open news
        views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);

        // widgetClass() sends the refresh broadcast to the class that is actually drawing, so a
        // subclass receives its own force-update action.
        val i2 = Intent(context, widgetClass().java);
        i2.setAction("GV_ACTION_FORCE_UPDATE");
        val pi2 = PendingIntent.getBroadcast(context, 0, i2, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.refreshButton, pi2);

        // Both click handlers are set before this check, so they keep working even when the common
        // state view is shown and the method returns early.
        if (applyCommonState(context, views, json, allowExpired = true) || json == null) return

        views.setViewVisibility(R.id.contentView, View.VISIBLE);
        views.setViewVisibility(R.id.emptyView, View.GONE);

        val fc = json.optJSONArray("fc")

        if ((fc != null) && (fc.length() >= 1)) {
            val first = fc.get(0).toString();
            views.setTextViewText(R.id.fcFirstText, first);
            views.setTextViewTextSize(R.id.fcFirstText, TypedValue.COMPLEX_UNIT_SP, 14.0f);

            // The second line is filled only for an array of exactly two entries; with one entry,
            // or with three or more, it is set to an empty string.
            val second = if (fc.length() == 2) fc.get(1).toString() else ""
            views.setTextViewText(R.id.fcSecondText, second);
            views.setTextViewTextSize(R.id.fcSecondText, TypedValue.COMPLEX_UNIT_SP, 14.0f);
        }
    }

    override fun onDisabled(context: Context) {
        // The flag removal and the rescheduling happen before the base class is told the widget is
        // disabled.
        scheduleUpdate(true);
        context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE).edit()
            .remove("wg_news_en").apply()
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE).edit()
            .putBoolean("wg_news_en", true).apply()
        scheduleUpdate(true)
        super.onEnabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // The worker's sendRefreshAction broadcasts this action after each fresh fetch once
        // "wg_active_cnt" is set.
        if (intent.action == "GV_ACTION_MIGRATE_UPD") {
            migrateUpdates(context)
        }
    }
}
