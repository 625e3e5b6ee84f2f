/*
 * Keeps the install date and per-day completion counters in one private SharedPreferences file.
 * Each day's counter sits under "done_" plus the ISO date. recordCompletion adds to today's
 * counter, and completionsOn reads the counter for any day.
 */
package ru.quabelor.app.schedule

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** Дата установки и число завершённых тренировок по дням (ключ — дата ISO, «2026-12-16»). */
object CompletionStore {

    private const val PREFS = "completions"
    private const val KEY_INSTALL = "install_date"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Запоминает только первую дату; повторные вызовы её не меняют. */
    fun ensureInstallDateRecorded(context: Context) {
        val p = prefs(context)
        if (!p.contains(KEY_INSTALL)) {
            p.edit().putString(KEY_INSTALL, LocalDate.now().toString()).apply()
        }
    }

    fun getInstallDate(context: Context): LocalDate? =
        prefs(context).getString(KEY_INSTALL, null)?.let { LocalDate.parse(it) }

    private fun dayKey(date: LocalDate) = "done_$date"

    fun recordCompletion(context: Context) {
        val key = dayKey(LocalDate.now())
        val p = prefs(context)
        // Read, add one, write back: a missing key counts as 0, so the first completion stores 1.
        p.edit().putInt(key, p.getInt(key, 0) + 1).apply()
    }

    /**
     * Days with nothing recorded read as 0.
     */
    fun completionsOn(context: Context, date: LocalDate): Int = prefs(context).getInt(dayKey(date), 0)
}
