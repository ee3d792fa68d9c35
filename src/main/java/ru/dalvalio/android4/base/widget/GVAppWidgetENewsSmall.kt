/*
 * Fills the small news widget. It inflates a fixed layout, then on each redraw applies the theme
 * and the base class's shared state handling. Only when that handling does not take over and JSON
 * is present does it show the content view with the "ns" text.
 */
package ru.dalvalio.android4.base.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import app.achievements.R
import app.achievements.StringIds
import org.json.JSONObject

class GVAppWidgetENewsSmall : GVAppWidget() {
    override fun widgetClass() = GVAppWidgetENewsSmall::class

    override fun createViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_enews_small)
    }
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun updateViews(context: Context, views: RemoteViews, json: JSONObject?) {
        applyTheme(context, views)
        if (applyCommonState(context, views, json) || json == null) return
        views.setViewVisibility(R.id.contentView, View.VISIBLE)
        views.setViewVisibility(R.id.emptyView, View.GONE)

        val news = json.optString("ns")
        // optString yields an empty string for a missing or blank "ns", so both cases run
        // HideTextAction at once and hide the text view instead of leaving an empty line.
        if (news.isEmpty()) return HideTextAction(views)()
        if (news != null) {
            views.setTextViewText(R.id.newsText, news)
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
            views.setViewVisibility(R.id.newsText, View.GONE)
        }
    }
}
