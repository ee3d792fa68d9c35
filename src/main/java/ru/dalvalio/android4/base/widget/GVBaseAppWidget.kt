/*
 * Shared base of the home-screen widget providers: a subclass names its provider class and builds
 * and fills RemoteViews, and this class loops over every placed widget of that class to draw it.
 * Data comes from WidgetUpdateWorker's cache; broadcasts either redraw from the cache or enqueue
 * the worker, through one unique "widget_update_now" job for refreshes and plain one-off jobs for
 * commands and manual updates. The "dalvalio" SharedPreferences file holds the shared state: a
 * counter raised in onEnabled and lowered in onDisabled, the api key that decides the setup
 * prompt, and an expired flag.
 */
package ru.dalvalio.android4.base.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.achievements.DalvalioApp
import app.achievements.R
import org.json.JSONObject
import ru.dalvalio.android4.base.activities.LaunchActivity
import kotlin.reflect.KClass

/**
 * Base of the home-screen widgets: draws every widget of its class from the data WidgetUpdateWorker keeps
 * (/gods/wg_api), asks the worker for fresh data and handles the widget broadcasts.
 */
abstract class GVBaseAppWidget : AppWidgetProvider() {

    /**
     * Provider class whose placed widget ids are looked up by drawWidgets and showSetupPrompt.
     */
    abstract fun widgetClass(): KClass<*>

    /**
     * Called once per widget id on each redraw, so every redraw starts from new views and nothing
     * set on earlier views carries over.
     */
    abstract fun createViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews

    /**
     * Fills the views from the worker's JSON; json is null when getCachedData returns nothing.
     */
    abstract fun updateViews(context: Context, views: RemoteViews, json: JSONObject?)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Draws right away from whatever getCachedData(3600) returns, then asks for a fetch only
        // when the no-argument getCachedData has nothing.
        drawWidgets(context, appWidgetManager, WidgetUpdateWorker.getCachedData(3600))
        // KEEP leaves an update job that is already queued in place instead of restarting it on
        // each system onUpdate.
        if (WidgetUpdateWorker.getCachedData() == null) scheduleUpdate(false)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val prefs = context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
        // A missing counter reads -1 and is clamped to 0 before the increment, so the first enable
        // stores 1.
        prefs.edit().putInt("wg_active_cnt", maxOf(prefs.getInt("wg_active_cnt", -1), 0) + 1).apply()
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val prefs = context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
        // A stored 1 gives 0 and a missing key gives -2; both remove the key, so the counter is
        // never left at zero or below.
        val count = prefs.getInt("wg_active_cnt", -1) - 1
        if (count > 0) prefs.edit().putInt("wg_active_cnt", count).apply()
        else prefs.edit().remove("wg_active_cnt").apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; the custom actions below are matched after it.
        super.onReceive(context, intent)
        val prefs = context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
        // FORCE_UPDATE with the expired flag set enqueues a separate "wg_manual" job instead of
        // replacing the unique update; REFRESH always replaces it; CMD passes the "cmd" extra,
        // which may be null, to a "wg_action" job.
        when (intent.action) {
            "GV_ACTION_FORCE_UPDATE" ->
                if (prefs.getBoolean("wg_expired", false)) enqueue(context, "wg_manual", null) else scheduleUpdate(true)
            "GV_ACTION_REFRESH_WIDGET" -> scheduleUpdate(true)
            "GV_ACTION_REDRAW_VIEWS" ->
                drawWidgets(context, AppWidgetManager.getInstance(context), WidgetUpdateWorker.getCachedData(3600))
            "GV_ACTION_CMD" -> enqueue(context, "wg_action", intent.getStringExtra("cmd"))
            "GV_ACTION_UPDATE_RESP" -> {
                val text = intent.getStringExtra("val")
                // A missing or empty "val" extra shows no toast.
                if (!text.isNullOrEmpty()) Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Draws all widgets of this class. */
    fun drawWidgets(context: Context, appWidgetManager: AppWidgetManager, json: JSONObject?) {
        // Only ids placed for this subclass's provider are redrawn; with none placed the loop does
        // nothing.
        for (id in appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass().java))) {
            val views = createViews(context, appWidgetManager, id)
            updateViews(context, views, json)
            // updateAppWidget replaces the whole layout of that id with the views just built.
            appWidgetManager.updateAppWidget(id, views)
        }
    }

    /** The fresh data has come: the widgets of this class show it. */
    fun migrateUpdates(context: Context) {
        // Same cache read and redraw as the GV_ACTION_REDRAW_VIEWS broadcast.
        drawWidgets(context, AppWidgetManager.getInstance(context), WidgetUpdateWorker.getCachedData(3600))
    }

    /** Shows "no data" states; true when one of them is shown (no key, nothing loaded yet, data expired). */
    fun applyCommonState(context: Context, views: RemoteViews, json: JSONObject?, allowExpired: Boolean = false): Boolean {
        val prefs = context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
        // The flag is set here and cleared nowhere in this class, so a later response without
        // "expired" does not reset it.
        if (json != null && json.optBoolean("expired")) prefs.edit().putBoolean("wg_expired", true).apply()
        // Checked in order: a missing api key wins over missing data, which wins over expiry; no
        // key with json null shows the setup text. allowExpired true skips only the expiry case.
        val message = when {
            prefs.getString("api_key", null) == null -> R.string.widget_setup
            json == null -> R.string.widget_loading
            !allowExpired && prefs.getBoolean("wg_expired", false) -> R.string.widget_expired
            else -> return false
        }
        views.setTextViewText(R.id.emptyView, context.getString(message))
        views.setViewVisibility(R.id.emptyView, View.VISIBLE)
        views.setViewVisibility(R.id.contentView, View.GONE)
        // A tap on the message opens LaunchActivity; UPDATE_CURRENT refreshes an existing
        // PendingIntent with request code 0 instead of keeping its old extras.
        views.setOnClickPendingIntent(R.id.emptyView, PendingIntent.getActivity(context, 0,
            Intent(context, LaunchActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // true means the content view is hidden and the message is showing.
        return true
    }

    /** Asks the player to open the app and log in, on every widget of this class. */
    fun showSetupPrompt(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (id in appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass().java))) {
            val views = createViews(context, appWidgetManager, id)
            // Unlike applyCommonState, no key or data check is made: the setup text is always
            // shown.
            views.setTextViewText(R.id.emptyView, context.getString(R.string.widget_setup))
            views.setViewVisibility(R.id.emptyView, View.VISIBLE)
            views.setViewVisibility(R.id.contentView, View.GONE)
            views.setOnClickPendingIntent(R.id.emptyView, PendingIntent.getActivity(context, 0,
                Intent(context, LaunchActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            appWidgetManager.updateAppWidget(id, views)
        }
    }

    /** Asks WidgetUpdateWorker for fresh widget data; a forced request replaces one that is waiting. */
    fun scheduleUpdate(force: Boolean) {
        // Uses the application instance, so no context is needed; the unique name keeps a single
        // update job queued or running under it, with force choosing between replacing it and
        // keeping it.
        WorkManager.getInstance(DalvalioApp.instance).enqueueUniqueWork(
            "widget_update_now",
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<WidgetUpdateWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf("work_type" to "wg_update"))
                .build()
        )
    }

    private fun enqueue(context: Context, type: String, action: String?) {
        // Plain enqueue: these jobs are not unique, so two commands in a row both run; like the
        // unique update, they wait for a connected network.
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequestBuilder<WidgetUpdateWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf("work_type" to type, "action" to action))
                .build()
        )
    }

    /** Home-screen cells a widget of this size in dp spans (70 n - 30 dp). */
    fun cellsFor(dp: Int): Int = (dp + 30) / 70
}
