/*
 * Holds every setting in one private SharedPreferences file, each getter with its own default. The
 * defaults are no slots, tips off at 20:00, nag off with 15 and 60 minutes, countdown and
 * left-handed off, vibration on, and an empty update URL. AlarmScheduler reads the slot, tip and
 * nag values whenever it schedules.
 */
package ru.quabelor.app.schedule

import android.content.Context
import android.content.SharedPreferences

/**
 * Настройки приложения в SharedPreferences: расписание, совет дня, повтор напоминания,
 * параметры тренировки и ссылка на обновление.
 */
object ScheduleStore {

    private const val PREFS = "schedule"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Bounds the slot cancellation loop in AlarmScheduler.rescheduleAll and therefore the
     * request-code range.
     */
    fun maxSlots(): Int = 5

    /** Слоты хранятся строкой «час:минута:вкл» через «;», например «9:30:1;21:5:0». */
    fun getSlots(context: Context): List<Slot> =
        prefs(context).getString("slots", "").orEmpty()
            .split(";")
            .filter { it.isNotBlank() }
            .map { s ->
                val (h, m, on) = s.split(":")
                Slot(h.toInt(), m.toInt(), on == "1")
            }

    fun saveSlots(context: Context, slots: List<Slot>) {
        // List order is kept, and the position becomes the slot index used for alarms.
        val raw = slots.joinToString(";") { "${it.hour}:${it.minute}:${if (it.enabled) 1 else 0}" }
        prefs(context).edit().putString("slots", raw).apply()
    }

    fun getTipsTime(context: Context): Pair<Int, Int> {
        val p = prefs(context)
        return Pair(p.getInt("tips_hour", 20), p.getInt("tips_minute", 0))
    }

    fun isTipsEnabled(context: Context): Boolean = prefs(context).getBoolean("tips_enabled", false)

    fun saveTips(context: Context, enabled: Boolean, hour: Int, minute: Int) {
        prefs(context).edit()
            .putBoolean("tips_enabled", enabled)
            .putInt("tips_hour", hour)
            .putInt("tips_minute", minute)
            .apply()
    }

    fun isNagEnabled(context: Context): Boolean = prefs(context).getBoolean("nag_enabled", false)

    /**
     * Both nag values are in minutes.
     */
    fun getNagIntervalMin(context: Context): Int = prefs(context).getInt("nag_interval", 15)

    fun getNagWindowMin(context: Context): Int = prefs(context).getInt("nag_window", 60)

    fun saveNag(context: Context, enabled: Boolean, intervalMin: Int, windowMin: Int) {
        prefs(context).edit()
            .putBoolean("nag_enabled", enabled)
            .putInt("nag_interval", intervalMin)
            .putInt("nag_window", windowMin)
            .apply()
    }

    fun isCountdownEnabled(context: Context): Boolean = prefs(context).getBoolean("countdown", false)

    fun isLeftHanded(context: Context): Boolean = prefs(context).getBoolean("left_handed", false)

    fun saveTrainingOptions(context: Context, countdown: Boolean, leftHanded: Boolean) {
        prefs(context).edit()
            .putBoolean("countdown", countdown)
            .putBoolean("left_handed", leftHanded)
            .apply()
    }

    fun isVibrationEnabled(context: Context): Boolean = prefs(context).getBoolean("vibration", true)

    fun setVibrationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("vibration", enabled).apply()
    }

    fun getUpdateUrl(context: Context): String = prefs(context).getString("update_url", "").orEmpty()

    fun saveUpdateUrl(context: Context, url: String) {
        prefs(context).edit().putString("update_url", url).apply()
    }
}
