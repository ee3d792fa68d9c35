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

class GVWidgetNewsTodo : GVAppWidgetNews() {

    override fun widgetClass() =  GVWidgetNewsTodo::class

    override fun createViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews
    {
        return RemoteViews(context.packageName, R.layout.widget_news_todo);
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
            .edit().putBoolean("wg_todo_en",true).apply()
        scheduleUpdate(true)
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        // Removing the flag stops the worker from adding "nw_2do" to later requests.
        context.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
            .edit().remove("wg_todo_en").apply()
        scheduleUpdate(true)
        super.onDisabled(context)
    }

    override fun updateViews(context: Context, views: RemoteViews, json: JSONObject?) {
        val intent = Intent(context, GVBrowser::class.java)
        intent.setAction(Intent.ACTION_VIEW)
        val params = Bundle()
        val api = AppConfig.getHost()
        val uri = String.format("%s://%s/news", AppConfig.scheme, api)
        params.putString("URL", uri)
        intent.putExtras(params)
        val pendingIntent = PendingIntent.getActivity(
            DalvalioApp.instance, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Make TODO click open news
        views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)

        // Because widgetClass() returns this class, the refresh button broadcasts
        // GV_ACTION_FORCE_UPDATE to the to-do widget rather than to the plain news widget.
        val i2 = Intent(context, widgetClass().java)
        i2.setAction("GV_ACTION_FORCE_UPDATE")
        val pi2 = PendingIntent.getBroadcast(
            context, 0, i2,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.refreshButton, pi2)

        if (applyCommonState(context, views, json, allowExpired = true) || json == null) return

        views.setViewVisibility(R.id.contentView, View.VISIBLE)
        views.setViewVisibility(R.id.emptyView, View.GONE)

        val todo = json.optString("todo")
        if ((todo != null) && (todo.length > 0)) {
            views.setTextViewText(R.id.todoText, todo)
        }
        views.setTextViewTextSize(R.id.todoText, TypedValue.COMPLEX_UNIT_SP, 28.0f)
    }
}
