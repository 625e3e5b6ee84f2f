/*
 * Drives AlarmScheduler and ReminderReceiver through Robolectric's shadow alarm and notification
 * managers. schedule saves an enabled 8:00 slot, a disabled noon slot, a 20:00 tip and the nag
 * settings, then re-arms everything. fire triggers the single alarm for an action and runs the
 * main looper. The tests then check the posted notifications and which alarms are armed
 * afterwards.
 */
package ru.quabelor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.quabelor.app.schedule.AlarmScheduler
import ru.quabelor.app.schedule.ScheduleStore
import ru.quabelor.app.schedule.Slot
import ru.quabelor.app.schedule.TrainingState

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    /**
     * The shadow of this manager records every notification posted during the test.
     */
    private val notifications = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun posted(): List<Notification> = shadowOf(notifications).allNotifications

    private fun fire(action: String) {
        // single() also asserts that exactly one alarm carries the action.
        alarmManager().fireAlarm(alarms(action).single())
        idle(0)
    }

    /**
     * Uses the system zone, the same zone nextTime uses to build the trigger time.
     */
    private fun hourOf(alarm: Long) = Instant.ofEpochMilli(alarm).atZone(ZoneId.systemDefault()).hour

    private fun schedule(nag: Boolean, intervalMin: Int = 15, windowMin: Int = 60) {
        // Only the 8:00 slot is enabled, so exactly one slot alarm is expected.
        ScheduleStore.saveSlots(app(), listOf(Slot(8, 0, true), Slot(12, 0, false)))
        ScheduleStore.saveTips(app(), true, 20, 0)
        ScheduleStore.saveNag(app(), nag, intervalMin, windowMin)
        AlarmScheduler.rescheduleAll(app())
    }

    @Test
    fun slotAlarmPostsReminderThatOpensPickerAndComesBackTomorrow() {
        schedule(nag = false)
        fire(AlarmScheduler.ACTION_SLOT)

        val reminder = posted().single()
        assertEquals("Пора тренироваться", reminder.extras.getString(Notification.EXTRA_TITLE))
        val next = alarms(AlarmScheduler.ACTION_SLOT).single().triggerAtTime
        assertTrue(next > System.currentTimeMillis())
        // The fired alarm is replaced under the same request code by the next 8:00.
        assertEquals(8, hourOf(next))
        assertTrue(alarms(AlarmScheduler.ACTION_NAG).isEmpty())

        val tap: Intent = shadowOf(reminder.contentIntent).savedIntent
        startMain(tap)
        // The reminder's tap intent opens the main screen with the protocol picker, which has
        // three items.
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.size)
    }

    @Test
    fun tipAlarmPostsATipAndComesBackTomorrow() {
        schedule(nag = false)
        fire(AlarmScheduler.ACTION_TIP)
        val tip = posted().single()
        assertEquals("Совет дня", tip.extras.getString(Notification.EXTRA_TITLE))
        val tips = listOf(R.string.tip_squeeze, R.string.tip_start_stop).map { app().getString(it) }
        // Which tip appears depends on the day of year, so either one is accepted.
        assertTrue(tip.extras.getCharSequence(Notification.EXTRA_TEXT).toString() in tips)
        assertEquals(20, hourOf(alarms(AlarmScheduler.ACTION_TIP).single().triggerAtTime))
    }

    @Test
    fun nagRepeatsWithinWindowSkipsTrainingScreenAndEndsAfterCompletion() {
        // Экран тренировки из прошлых тестов этого процесса не закрывался.
        TrainingState.setActive(false)
        schedule(nag = true)
        fire(AlarmScheduler.ACTION_SLOT)
        val nag = alarms(AlarmScheduler.ACTION_NAG).single().triggerAtTime - System.currentTimeMillis()
        // The lower bound of 14 minutes leaves room for the time that passes between scheduling
        // and this check.
        assertTrue(nag in 14 * 60_000L..15 * 60_000L)

        notifications.cancelAll()
        fire(AlarmScheduler.ACTION_NAG)
        assertEquals(1, posted().size)

        notifications.cancelAll()
        // While the training screen is open, the nag fires without posting but still re-arms one
        // alarm.
        val training = start(TrainingActivity::class.java)
        fire(AlarmScheduler.ACTION_NAG)
        assertTrue(posted().isEmpty())
        assertEquals(1, alarms(AlarmScheduler.ACTION_NAG).size)

        // Advances the looper 250 seconds; the test expects training to finish by then and the
        // pending nag to be cancelled.
        idle(250)
        assertTrue(training.isFinishing)
        assertTrue(alarms(AlarmScheduler.ACTION_NAG).isEmpty())
    }

    @Test
    fun noNagWhenWindowIsShorterThanInterval() {
        // A 10-minute window is shorter than the 15-minute interval, so scheduleNag sets nothing.
        schedule(nag = true, intervalMin = 15, windowMin = 10)
        fire(AlarmScheduler.ACTION_SLOT)
        assertTrue(alarms(AlarmScheduler.ACTION_NAG).isEmpty())
    }
}
