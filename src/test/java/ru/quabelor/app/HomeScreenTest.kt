/*
 * Checks the main screen under Robolectric. It covers the next-training text with and without
 * saved slots, and that each button starts the matching screen. It also checks that the start
 * button opens a picker of three protocols, where choosing one starts training and cancelling
 * starts nothing.
 */
package ru.quabelor.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.quabelor.app.schedule.ScheduleStore
import ru.quabelor.app.schedule.Slot

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Test
    fun homeListsEnabledTimesSortedAndOpensEveryScreen() {
        // Preferences are empty at the start of the test, so no schedule exists.
        assertEquals("Расписание не задано", startMain().findViewById<TextView>(R.id.nextTraining).text)

        // Saved out of order with one slot disabled; the expected text lists only the enabled
        // times, sorted and zero-padded.
        ScheduleStore.saveSlots(app(), listOf(Slot(21, 5, true), Slot(7, 0, false), Slot(9, 30, true)))
        val main = startMain()
        assertEquals("Напоминания: 09:30, 21:05", main.findViewById<TextView>(R.id.nextTraining).text)

        mapOf(
            R.id.settingsButton to SettingsActivity::class.java,
            R.id.progressButton to CalendarActivity::class.java,
            R.id.helpButton to HelpActivity::class.java,
            R.id.donateButton to DonateActivity::class.java,
            R.id.vibeTestOpen to VibrationTestActivity::class.java
        ).forEach { (button, screen) ->
            main.findViewById<Button>(button).performClick()
            // nextStartedActivity consumes the recorded intent, so each click is checked against
            // its own start.
            assertEquals(screen.name, nextStarted(main)!!.component!!.className)
        }
    }

    @Test
    fun pickerListsProtocolsAndStartsTheChosenOne() {
        val main = startMain()
        main.findViewById<Button>(R.id.startButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(
            listOf("Быстрая (4 мин)", "Полная (11 мин)", "Асимметричная (3.6 мин)"),
            shadowOf(dialog).items.map { it.toString() }
        )
        // Index 1 is the second item, the full protocol, which is expected to send the extra
        // "FULL".
        shadowOf(dialog).clickOnItem(1)
        val started = nextStarted(main)!!
        assertEquals(TrainingActivity::class.java.name, started.component!!.className)
        assertEquals("FULL", started.getStringExtra("protocol"))

        main.findViewById<Button>(R.id.startButton).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertNull(nextStarted(main))
    }
}
