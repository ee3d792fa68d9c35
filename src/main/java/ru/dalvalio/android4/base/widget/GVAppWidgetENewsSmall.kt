package ru.dalvalio.android4.base.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import app.achievements.LayoutIds2
import app.achievements.StringIds
import org.json.JSONObject

class GVAppWidgetENewsSmall : GVAppWidget() {
    override fun widgetClass() = GVAppWidgetENewsSmall::class

    override fun createViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        return RemoteViews(context.packageName, LayoutIds2.WIDGET_ENEWS_SMALL)
    }
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun updateViews(context: Context, views: RemoteViews, json: JSONObject?) {
        applyTheme(context, views)
        if (applyCommonState(context, views, json) || json == null) return
        views.setViewVisibility(StringIds.contentView, View.VISIBLE)
        views.setViewVisibility(StringIds.emptyView, View.GONE)

        val news = json.optString("ns")
        if (news != null) {
            views.setTextViewText(StringIds.newsText, news)
        } else {
            // The action is only created here, it is not run
            HideTextAction(views)
        }
    }

    private class HideTextAction(val views: RemoteViews): () -> Unit
    {
        override fun invoke() {
            hideText()
        }

        fun hideText()
        {
            views.setViewVisibility(StringIds.newsText, View.GONE)
        }
    }
}
