/*
 * Edits every settings control under Robolectric, saves, and checks what ScheduleStore returns and
 * which alarms exist. Slots are filled up to maxSlots, and then one is retimed, one is disabled
 * and one is removed. A second save must replace the alarms rather than add to them. A second test
 * checks that the exact-alarm warning shows only when exact alarms are not allowed.
 */
package ru.quabelor.app

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import ru.quabelor.app.schedule.AlarmScheduler
import ru.quabelor.app.schedule.ScheduleStore
import ru.quabelor.app.schedule.Slot

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun pickTime(hour: Int, minute: Int) {
        // The previous click must have opened a TimePickerDialog. updateTime followed by the
        // positive button applies the chosen time.
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun editSlotsAndSaveEverythingWithAlarms() {
        val settings = start(SettingsActivity::class.java)
        val slots = settings.findViewById<LinearLayout>(R.id.slotsContainer)
        val add = settings.findViewById<TextView>(R.id.addTimeButton)
        // Once maxSlots rows exist, the add button hides.
        repeat(ScheduleStore.maxSlots()) { add.performClick() }
        assertEquals(ScheduleStore.maxSlots(), slots.childCount)
        assertEquals(View.GONE, add.visibility)

        // Retimes row 0, disables row 1 and removes row 2, leaving four rows. New rows default to
        // 9:00 and enabled, as the expected list shows.
        slots.getChildAt(0).findViewById<TextView>(R.id.timeText).performClick()
        pickTime(21, 5)
        slots.getChildAt(1).findViewById<Switch>(R.id.enabledSwitch).performClick()
        slots.getChildAt(2).findViewById<ImageButton>(R.id.removeButton).performClick()
        assertEquals("21:05", slots.getChildAt(0).findViewById<TextView>(R.id.timeText).text)
        assertEquals(View.VISIBLE, add.visibility)

        settings.findViewById<Switch>(R.id.tipsSwitch).performClick()
        settings.findViewById<LinearLayout>(R.id.tipsTimeRow).performClick()
        pickTime(8, 15)
        settings.findViewById<Switch>(R.id.nagSwitch).performClick()
        // Empty and non-numeric inputs are expected to leave the defaults of 15 and 60 minutes.
        settings.findViewById<EditText>(R.id.nagIntervalInput).setText("")
        settings.findViewById<EditText>(R.id.nagWindowInput).setText("час")
        settings.findViewById<Switch>(R.id.countdownSwitch).performClick()
        settings.findViewById<Switch>(R.id.leftHandedSwitch).performClick()
        settings.findViewById<EditText>(R.id.updateUrlInput).setText("http://localhost/app.apk")
        settings.findViewById<Button>(R.id.saveButton).performClick()

        val ctx = app()
        assertEquals(
            listOf(Slot(21, 5, true), Slot(9, 0, false), Slot(9, 0, true), Slot(9, 0, true)),
            ScheduleStore.getSlots(ctx)
        )
        assertTrue(ScheduleStore.isTipsEnabled(ctx))
        assertEquals(Pair(8, 15), ScheduleStore.getTipsTime(ctx))
        assertTrue(ScheduleStore.isNagEnabled(ctx))
        assertEquals(15, ScheduleStore.getNagIntervalMin(ctx))
        assertEquals(60, ScheduleStore.getNagWindowMin(ctx))
        assertTrue(ScheduleStore.isCountdownEnabled(ctx) && ScheduleStore.isLeftHanded(ctx))
        assertEquals("http://localhost/app.apk", ScheduleStore.getUpdateUrl(ctx))
        // Three enabled slots give three slot alarms; the tip adds one more.
        assertEquals(3, alarms(AlarmScheduler.ACTION_SLOT).size)
        assertEquals(1, alarms(AlarmScheduler.ACTION_TIP).size)
        assertTrue(settings.isFinishing)

        // Повторное сохранение заменяет будильники, а не добавляет новые.
        start(SettingsActivity::class.java).findViewById<Button>(R.id.saveButton).performClick()
        // 3 slot alarms plus 1 tip alarm gives 4. rescheduleAll cancels first and reuses the same
        // request codes, so nothing is doubled.
        assertEquals(4, alarmManager().scheduledAlarms.size)
    }

    @Test
    fun warnsWhenExactAlarmsAreNotAllowed() {
        // Makes canScheduleExactAlarms report false, which AlarmScheduler.canScheduleExact passes
        // through on Android 12 and later.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val settings = start(SettingsActivity::class.java)
        assertEquals(View.VISIBLE, settings.findViewById<TextView>(R.id.exactAlarmWarning).visibility)
        assertEquals(View.VISIBLE, settings.findViewById<TextView>(R.id.grantExactAlarmsButton).visibility)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val allowed = start(SettingsActivity::class.java)
        assertEquals(View.GONE, allowed.findViewById<TextView>(R.id.exactAlarmWarning).visibility)
    }
}
