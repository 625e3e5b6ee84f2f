/*
 * Manages AlarmManager alarms for the training slots, the daily tip and the nag repeat, all
 * delivered to ReminderReceiver and told apart by the intent action. Each alarm is identified by
 * its PendingIntent request code. Scheduling the same code again replaces that alarm, and
 * cancelling with a matching action and code removes it. Every alarm fires once, so
 * ReminderReceiver re-arms it for the next day or the next repeat.
 */
package ru.quabelor.app.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.ZonedDateTime

/**
 * Будильники напоминаний: по одному на каждый включённый слот, ежедневный совет и повтор
 * («nag») после напоминания. Все они приходят в [ReminderReceiver].
 */
object AlarmScheduler {

    /**
     * Actions and extra keys are shared with ReminderReceiver, which reads the same names back.
     */
    const val ACTION_SLOT = "ru.quabelor.app.action.SLOT"
    const val ACTION_NAG = "ru.quabelor.app.action.NAG"
    const val ACTION_TIP = "ru.quabelor.app.action.TIP"
    const val EXTRA_INDEX = "index"
    const val EXTRA_HOUR = "hour"
    const val EXTRA_MINUTE = "minute"
    const val EXTRA_WINDOW_END = "window_end"

    /**
     * Slot i uses code 100 + i, so with maxSlots 5 the slot codes are 100..104. They stay clear of
     * 200 and 300 only while maxSlots stays below 100.
     */
    private const val REQ_SLOT = 100
    private const val REQ_TIP = 200
    private const val REQ_NAG = 300

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Below Android 12 no extra permission is needed for exact alarms, so the answer is simply
     * true.
     */
    fun canScheduleExact(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmManager(context).canScheduleExactAlarms() else true

    /** Снимает все будильники слотов и совета и ставит их заново по сохранённым настройкам. */
    fun rescheduleAll(context: Context) {
        val am = alarmManager(context)
        // Cancels every possible slot code up to maxSlots, not only the saved ones, so a slot
        // removed from the list also loses its alarm. The nag alarm is not touched here.
        for (i in 0 until ScheduleStore.maxSlots()) am.cancel(pending(context, ACTION_SLOT, REQ_SLOT + i, Intent()))
        am.cancel(pending(context, ACTION_TIP, REQ_TIP, Intent()))
        // The list position doubles as the request-code offset and as the index extra.
        ScheduleStore.getSlots(context).forEachIndexed { i, slot ->
            if (slot.enabled) scheduleSlot(context, i, slot.hour, slot.minute)
        }
        if (ScheduleStore.isTipsEnabled(context)) {
            val (h, m) = ScheduleStore.getTipsTime(context)
            scheduleTip(context, h, m)
        }
    }

    fun scheduleSlot(context: Context, index: Int, hour: Int, minute: Int) {
        // The receiver re-arms the slot from these extras without reading the store.
        val extras = Intent().putExtra(EXTRA_INDEX, index).putExtra(EXTRA_HOUR, hour).putExtra(EXTRA_MINUTE, minute)
        set(context, nextTime(hour, minute), pending(context, ACTION_SLOT, REQ_SLOT + index, extras))
    }

    fun scheduleTip(context: Context, hour: Int, minute: Int) {
        set(context, nextTime(hour, minute), pending(context, ACTION_TIP, REQ_TIP, Intent()))
    }

    /** Следующий повтор через интервал; если он выходит за конец окна, повторов больше нет. */
    fun scheduleNag(context: Context, windowEnd: Long) {
        // Minutes become milliseconds, e.g. 15 min gives 900000 ms. windowEnd is an absolute epoch
        // time in milliseconds.
        val at = System.currentTimeMillis() + ScheduleStore.getNagIntervalMin(context) * 60_000L
        // With a 10-minute window and a 15-minute interval, the first repeat falls after the
        // window ends, so no nag is set.
        if (at > windowEnd) return
        set(context, at, pending(context, ACTION_NAG, REQ_NAG, Intent().putExtra(EXTRA_WINDOW_END, windowEnd)))
    }

    /** Тренировка выполнена: повторы напоминания до конца окна не нужны. */
    fun cancelNag(context: Context) {
        // Extras do not take part in PendingIntent matching, so an empty Intent finds the armed
        // nag.
        alarmManager(context).cancel(pending(context, ACTION_NAG, REQ_NAG, Intent()))
    }

    /** Ближайший момент hour:minute, строго позже текущего. */
    private fun nextTime(hour: Int, minute: Int): Long {
        val now = ZonedDateTime.now()
        // Today's date at hour:minute in the system time zone.
        var t = now.toLocalDate().atTime(hour, minute).atZone(now.zone)
        // A time equal to now also moves to tomorrow, e.g. asking for 08:00 at exactly 08:00 gives
        // tomorrow's 08:00.
        if (!t.isAfter(now)) t = t.plusDays(1)
        return t.toInstant().toEpochMilli()
    }

    private fun pending(context: Context, action: String, requestCode: Int, extras: Intent): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).setAction(action).putExtras(extras)
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and swaps in the new
        // extras.
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Точный будильник, если он разрешён, иначе неточный. */
    private fun set(context: Context, at: Long, pi: PendingIntent) {
        val am = alarmManager(context)
        // RTC_WAKEUP uses wall-clock time and wakes the device, and AllowWhileIdle lets the alarm
        // fire during Doze.
        if (canScheduleExact(context)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }
}
