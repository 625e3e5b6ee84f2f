/*
 * Dispatches on the alarm's action. A slot alarm shows the reminder, re-arms the same slot for
 * tomorrow from its extras, and opens a nag window when nagging is on. A nag alarm stops once its
 * window has passed or nagging is off, and otherwise re-arms the next repeat. A tip alarm posts
 * one of two tips and re-arms tomorrow's tip.
 */
package ru.quabelor.app.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import ru.quabelor.app.R
import ru.quabelor.app.notify.NotificationHelper

/** Принимает будильники [AlarmScheduler]: напоминание о тренировке, его повтор и совет дня. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Read once before the branches, so the nag window starts at the moment the slot alarm was
        // received.
        val now = System.currentTimeMillis()
        when (intent.action) {
            AlarmScheduler.ACTION_SLOT -> {
                NotificationHelper.showTrainingReminder(context)
                // Тот же слот на следующий день.
                AlarmScheduler.scheduleSlot(
                    context,
                    intent.getIntExtra(AlarmScheduler.EXTRA_INDEX, 0),
                    intent.getIntExtra(AlarmScheduler.EXTRA_HOUR, 0),
                    intent.getIntExtra(AlarmScheduler.EXTRA_MINUTE, 0)
                )
                if (ScheduleStore.isNagEnabled(context)) {
                    // With a 60-minute window, the chain ends 60 minutes after the slot fired.
                    AlarmScheduler.scheduleNag(context, now + ScheduleStore.getNagWindowMin(context) * 60_000L)
                }
            }
            AlarmScheduler.ACTION_NAG -> {
                val windowEnd = intent.getLongExtra(AlarmScheduler.EXTRA_WINDOW_END, 0L)
                // A missing extra reads as 0, so any current time ends the chain.
                if (now > windowEnd || !ScheduleStore.isNagEnabled(context)) return
                // Пока идёт тренировка, напоминать о ней незачем.
                if (!TrainingState.isActive()) NotificationHelper.showTrainingReminder(context)
                // Re-armed even while training is on screen, so the repeats go on after that
                // screen closes.
                AlarmScheduler.scheduleNag(context, windowEnd)
            }
            AlarmScheduler.ACTION_TIP -> {
                val tips = listOf(R.string.tip_squeeze, R.string.tip_start_stop)
                // The tip alternates by day of year, e.g. day 45 gives 45 % 2 = 1, the second tip.
                NotificationHelper.showTipReminder(context, context.getString(tips[LocalDate.now().dayOfYear % tips.size]))
                // The tip time is read again from the store, not from the intent.
                val (h, m) = ScheduleStore.getTipsTime(context)
                AlarmScheduler.scheduleTip(context, h, m)
            }
        }
    }
}
