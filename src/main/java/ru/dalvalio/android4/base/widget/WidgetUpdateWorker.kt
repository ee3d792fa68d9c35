/*
 * Does the network side of the widgets as WorkManager jobs, and doWork picks one of three paths by
 * "work_type". A data update posts to the widget API, caches the reply with a timestamp and plans
 * the next run; a command broadcasts its display string back; a manual refresh asks the server to
 * refresh. Widgets read the cache through getCachedData, and the worker prompts redraws through
 * broadcasts. An "invalid" status on any path removes the API key and the cache.
 */
package ru.dalvalio.android4.base.widget

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.achievements.DalvalioApp
import app.util.HttpApi
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class WidgetUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object
    {
        @JvmStatic
        fun clearCache()
        {
            DalvalioApp.instance.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
                .edit().remove("wg_data").remove("wg_data_at").apply()
        }

        // timeLimit is in seconds: with 3600, data counts as fresh while under 3,600,000 ms old,
        // and a missing timestamp (-1) always yields null. The product is Int arithmetic, which
        // holds for limits up to 2,147,483 seconds.
        fun getCachedData(timeLimit: Int = 30) : JSONObject? {
            val prefs = DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
            val data = prefs.getString("wg_data", null)
            val lastFetch = prefs.getLong("wg_data_at", -1)
            val allow = lastFetch != -1L && (lastFetch + timeLimit * 1000) > java.util.Date().time
            return if (allow && data != null ) JSONObject(data) else null
        }
    }

    /**
     * Run by handleAction two seconds after a command reply; it drops the cache so getCachedData
     * returns null, then asks GVAppWidget to refresh.
     */
    private class RefreshWidgetTask : TimerTask() {
        override fun run() {
            WidgetUpdateWorker.clearCache();
            val intent = Intent(DalvalioApp.instance, GVAppWidget::class.java)
            intent.setAction("GV_ACTION_REFRESH_WIDGET")
            DalvalioApp.instance.sendBroadcast(intent)
        }
    }

    /**
     * Scheduled by handleManual five seconds after a successful refresh; it clears the
     * "wg_expired" flag as well as the cache before the same refresh broadcast.
     */
    private class ExpiryClearTask(private val preferences: SharedPreferences) : TimerTask() {

        override fun run() {
            preferences.edit().remove("wg_expired").apply()
            clearCache()
            val intent2 = Intent(DalvalioApp.instance, GVAppWidget::class.java)
            intent2.setAction("GV_ACTION_REFRESH_WIDGET")
            DalvalioApp.instance.sendBroadcast(intent2)
        }
    }

    private fun sendRefreshAction()
    {
        // GVAppWidgetNews.onReceive answers this broadcast with migrateUpdates.
        val intent = Intent("GV_ACTION_MIGRATE_UPD")
        intent.setPackage(DalvalioApp.instance.packageName)
        intent.setAction("GV_ACTION_MIGRATE_UPD")
        DalvalioApp.instance.sendBroadcast(intent)
    }

    /**
     * Get widget data from wg api
     */
    private fun fetchData(period: String?) : JSONObject?
    {
        // This uses the default 30 second limit, so an update within half a minute of the last
        // fetch makes no request.
        getCachedData()?.let {
            // Recent cached data is used as is
            return it
        }

        val prefs = DalvalioApp.instance.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
        val apiKey = prefs.getString("api_key", null)
        // We need to pass api key to REST API
        if (apiKey == null)
        {
            // No api key: ask the widgets to redraw
            broadcastRedraw()
            return null
        }

        // Fields alternate name and value for postFields. With a period of "news_fc" and both
        // widgets enabled, the list ends "k", "news_fc", "fc", "1", "nw_2do", "1".
        val formData = arrayListOf("id", apiKey, "st", "1", "fc", "1", "a", "1")
        period?.apply {
            formData.add("k"); formData.add(this);
        }

        if (prefs.getBoolean("wg_news_en", false)) { formData.add("fc"); formData.add("1") }
        if (prefs.getBoolean("wg_todo_en", false)) { formData.add("nw_2do"); formData.add("1") }

        val res=HttpApi.postFields("/gods/wg_api", *formData.toTypedArray())
        res?.let {
            val jRes = JSONObject(it)
            // Any reply whose status is not "invalid", including one with no status, is cached. An
            // invalid reply clears the key and the method returns null, as it also does when there
            // is no reply.
            if (jRes.optString("status", "") != "invalid") {
                // Store data for widgets, so they could grab it
                prefs.edit()
                    .putString("wg_data", it)
                    .putLong("wg_data_at", java.util.Date().time)
                    .apply()

                val activeCount = prefs.getInt("wg_active_cnt", -1)
                val workManager = WorkManager.getInstance(DalvalioApp.instance)
                // "wg_active_cnt" reads -1 while unset; once any count is stored, the migrate
                // broadcast goes out after every fresh fetch.
                if (activeCount != -1) {
                    sendRefreshAction();
                }
                return jRes
            } else {
                clearApiKey()
            }
        }
        return null
    }

    private fun handleUpdate(period: String?) : ListenableWorker.Result
    {
        try {
            val jRes = fetchData(period)
            jRes?.let {
                // "fc_at" is a delay in seconds: 600, for example, plans the next update ten
                // minutes out.
                val next = it.optInt("fc_at", -1)
                if (next != -1) {
                    scheduleOneTimeUpdate(next)
                }
                broadcastRedraw()
            }
            // This runs whether or not data came back, so the long-delayed persistent request is
            // re-enqueued after every update attempt.
            schedulePeriodicUpdate()
        } catch (e: Exception) {
            Log.e("WidgetUpdateWorker", "Failed to update widget", e)
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.success()
    }

    private fun handleAction(cmd : String) : ListenableWorker.Result
    {

        try {
            val response = fetchDisplayString(cmd)
            response?.let {
                val respIntent = Intent(DalvalioApp.instance, GVAppWidget::class.java)
                respIntent.setAction("GV_ACTION_UPDATE_RESP");
                // fetchDisplayString returns "" rather than null when "display_string" is missing,
                // so the response broadcast still goes out with an empty value.
                val deliverIntent = respIntent.putExtra("val", it);
                DalvalioApp.instance.sendBroadcast(deliverIntent)
                // The Timer runs on its own thread and fires two seconds later, apart from the
                // worker's own result.
                Timer().schedule(RefreshWidgetTask(), 2000L);
            }
        } catch (e: Exception) {
            Log.e("WidgetUpdateWorker", "Failed to send action", e)
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.success()
    }

    private fun clearApiKey() {
        applicationContext.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
            .edit()
            .remove("api_key")
            .remove("wg_expired")
            .apply()
        WidgetUpdateWorker.clearCache()
        broadcastRedraw() // Tell widgets to redraw with api key missing
    }

    private fun handleManual() : ListenableWorker.Result
    {
        try {
            val prefs =
                applicationContext.getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
            val apiKey = prefs.getString("api_key", null)
            // With no API key, or no reply from the server, the method falls through to failure;
            // any reply, whatever its status, counts as success.
            if (apiKey != null) {
                val formData = arrayListOf("id", apiKey, "refresh", "1")
                val res = HttpApi.postFields(
                    "/gods/wg_api",
                    *formData.toTypedArray()
                );
                if (res != null) {
                    val jRes: JSONObject = JSONObject(res)
                    when (jRes.optString("status", "")) {
                        "success" -> Timer().schedule(
                            ExpiryClearTask(prefs),
                            5000L
                        )
                        "invalid" -> clearApiKey()
                        else -> {
                        }
                    }
                    return ListenableWorker.Result.success()
                }
            }
        } catch (e: Exception) {
            Log.e("WidgetUpdateWorker", "Failed to send action", e)
            return ListenableWorker.Result.failure()
        }
        return ListenableWorker.Result.failure()
    }

    private fun scheduleOneTimeUpdate(after: Int) {
        val workManager = WorkManager.getInstance(DalvalioApp.instance)
        // Schedule one-time event that will be executed exactly after news will be released,
        workManager.enqueueUniqueWork(
            "news_widget_one_time_update",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<WidgetUpdateWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setInputData(
                    workDataOf("work_type" to "wg_update", "sent_by" to "news_fc")
                )
                .setInitialDelay(after.toLong(), TimeUnit.SECONDS)
                .build()
        )
    }

    private fun schedulePeriodicUpdate() {
        val workManager = WorkManager.getInstance(DalvalioApp.instance)
        val request = OneTimeWorkRequestBuilder<WidgetUpdateWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setInitialDelay(10 * 365, TimeUnit.DAYS) // Never execute
            .build()
        // The fixed unique name together with REPLACE keeps at most one such request pending.
        workManager.enqueueUniqueWork(
            "widget_update_work_persistent",
            ExistingWorkPolicy.REPLACE, request
        )
    }

    private fun broadcastRedraw() {
        val respIntent = Intent("GV_ACTION_REDRAW_VIEWS")
        // Tell widgets to redraw
        respIntent.setPackage(DalvalioApp.instance.packageName)
        respIntent.setAction("GV_ACTION_REDRAW_VIEWS")
        DalvalioApp.instance.sendBroadcast(respIntent)
    }

    /**
     * Sends a widget command and returns the display string of the response.
     */
    public fun fetchDisplayString(action: String): String? {
        val prefs =
            DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE)
        val apiKey = prefs.getString("api_key", null)

        return if (apiKey != null) {
            val formData = arrayListOf("id", apiKey, "cmd", action, "a", "1")
            val response = HttpApi.postFields(
                "/gods/wg_api",
                *formData.toTypedArray()
            )
            val jResponse = JSONObject(response)
            // invalid api key
            if (jResponse.optString("status", "") == "invalid") {
                clearApiKey()
                null
            } else
                jResponse.optString("display_string")
        } else null
    }


    override fun doWork(): Result {
        val type = inputData.getString("work_type")
        // "sent_by" is read for every work type but used only on the update path.
        val period = inputData.getString("sent_by")
        Log.d("WidgetWorker","Starting periodic work " + type + " sent_by " + period);
        return when (type) {
            "wg_update" -> {
                handleUpdate(period);
            }
            "wg_action" -> {
                // Work of type "wg_action" must carry an "action" input; without it, the !!
                // throws.
                handleAction(inputData.getString("action")!!)
            }
            "wg_manual" -> {
                handleManual()
            }
            else -> Result.failure()
        }
    }
}
