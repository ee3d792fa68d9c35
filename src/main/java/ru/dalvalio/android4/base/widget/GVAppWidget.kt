/*
 * Fills the square hero widget from cached JSON. onUpdate lets the base class run first, then
 * passes the data from WidgetUpdateWorker.getCachedData to drawWidgets. For each widget,
 * updateViews colours the empty view and makes the whole widget open LaunchActivity. Unless
 * applyCommonState takes over or there is no data, it also shows the name, health, godpower and
 * gold with two command buttons. The buttons send broadcasts to the class given by widgetClass(),
 * with action GV_ACTION_CMD and the command in the "cmd" extra.
 */
package ru.dalvalio.android4.base.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.achievements.DalvalioApp
import app.achievements.R
import org.json.JSONObject
import ru.dalvalio.android4.base.activities.LaunchActivity
import ru.dalvalio.android4.base.themes.ThemeManager
import kotlin.reflect.KClass

/**
 * The hero widget: the hero's name, health, godpower and gold, with encourage and punish buttons.
 * It also receives the worker's explicit broadcasts (refresh, command replies) for all widgets.
 */
open class GVAppWidget : GVBaseAppWidget() {
    override fun widgetClass(): KClass<*> = GVAppWidget::class

    override fun createViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_sb_square)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        drawWidgets(context, appWidgetManager, WidgetUpdateWorker.getCachedData(3600))
    }

    override fun updateViews(context: Context, views: RemoteViews, json: JSONObject?) {
        applyTheme(context, views)
        // The theme goes first so the empty view is coloured even when applyCommonState returns
        // true (it handled the state) or the JSON is null. Only after that are the content views
        // shown.
        if (applyCommonState(context, views, json) || json == null) return
        views.setViewVisibility(R.id.contentView, View.VISIBLE)
        views.setViewVisibility(R.id.emptyView, View.GONE)
        fillSquareViews(views, json)
    }

    fun applyTheme(context: Context, views: RemoteViews) {
        views.setTextColor(R.id.emptyView, ThemeManager.color_by_name("text_color"))
        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
            Intent(context, LaunchActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    fun fillSquareViews(views: RemoteViews, json: JSONObject) {
        val context = DalvalioApp.getContext()
        views.setTextViewText(R.id.sqName, json.optString("name"))
        // optInt gives 0 for a missing key, so missing health data shows as 0 of 0; a missing name
        // shows as empty text.
        views.setTextViewText(R.id.sqHealth, context.getString(R.string.widget_health, json.optInt("health"), json.optInt("max_health")))
        views.setTextViewText(R.id.sqGodpower, context.getString(R.string.widget_godpower, json.optInt("godpower")))
        views.setTextViewText(R.id.sqGold, context.getString(R.string.widget_gold, json.optInt("gold")))
        views.setOnClickPendingIntent(R.id.sqEncourage, commandIntent(context, "encourage"))
        views.setOnClickPendingIntent(R.id.sqPunish, commandIntent(context, "punish"))
    }

    private fun commandIntent(context: Context, cmd: String): PendingIntent {
        // Addressed to widgetClass(), so a subclass that overrides it receives its own button
        // presses.
        val intent = Intent(context, widgetClass().java).setAction("GV_ACTION_CMD").putExtra("cmd", cmd)
        // The request code differs for each command. PendingIntents compare intents without their
        // extras, so with one shared code the encourage and punish intents would be a single
        // PendingIntent, and FLAG_UPDATE_CURRENT would leave both buttons with the last cmd.
        return PendingIntent.getBroadcast(context, cmd.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
