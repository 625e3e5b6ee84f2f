/*
 * Robolectric tests that start TrainingActivity with a "protocol" extra and let time pass with
 * idle. They then check its views, the day's stored completions, pending nag alarms and the latest
 * toast. Options saved through ScheduleStore.saveTrainingOptions change what the next started
 * activity shows, so they are saved before training() is called.
 */
package ru.quabelor.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.quabelor.app.schedule.AlarmScheduler
import ru.quabelor.app.schedule.CompletionStore
import ru.quabelor.app.schedule.ScheduleStore

@RunWith(RobolectricTestRunner::class)
class TrainingTest {

    /**
     * Starts a new TrainingActivity each call, with QUICK as the default protocol, so one test can
     * run several activities one after another.
     */
    private fun training(protocol: String = "QUICK") =
        start(TrainingActivity::class.java, Intent(app(), TrainingActivity::class.java).putExtra("protocol", protocol))

    /**
     * Reads the current text of any TextView, Button included, by its id.
     */
    private fun TrainingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun quickTrainingRunsToItsEndAndIsRecorded() {
        ScheduleStore.saveTrainingOptions(app(), true, false)
        ScheduleStore.saveNag(app(), true, 15, 60)
        AlarmScheduler.scheduleNag(app(), System.currentTimeMillis() + 3_600_000L)
        val t = training()
        assertEquals("Сжать", t.text(R.id.phaseLabel))
        assertEquals("Разминка", t.text(R.id.blockName))
        assertEquals("Цикл 1 из 5", t.text(R.id.cycleCount))
        assertEquals("04:02", t.text(R.id.countdownOverlay))

        // Three idle seconds move the label from the first phase to the second. A further 60
        // seconds leave the warm-up block and reach the long-holds block.
        idle(3)
        assertEquals("Расслабить", t.text(R.id.phaseLabel))
        idle(60)
        assertEquals("Длинные удержания", t.text(R.id.blockName))
        // Integer division then multiplication drops the last digit, so any progress from 250 to
        // 259 passes. For example, 257 / 10 * 10 = 250.
        assertEquals(250, t.findViewById<ProgressBar>(R.id.overallProgress).progress / 10 * 10)

        // 200 more idle seconds run past the end. The activity then finishes, one completion is
        // stored for today, the nag alarm is gone and the toast gives the duration.
        idle(200)
        assertTrue(t.isFinishing)
        assertEquals(1, CompletionStore.completionsOn(app(), LocalDate.now()))
        assertTrue(alarms(AlarmScheduler.ACTION_NAG).isEmpty())
        assertEquals("Тренировка завершена: 4 мин", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pauseHoldsThePhaseAndStopAsksAfterTheFirstMinute() {
        val t = training()
        idle(1)
        t.findViewById<Button>(R.id.pauseButton).performClick()
        assertEquals("Продолжить", t.text(R.id.pauseButton))
        // The remaining seconds are captured while paused, and must be unchanged after 30 idle
        // seconds.
        val seconds = t.text(R.id.phaseSeconds)
        idle(30)
        assertEquals("Сжать", t.text(R.id.phaseLabel))
        assertEquals(seconds, t.text(R.id.phaseSeconds))
        t.findViewById<Button>(R.id.pauseButton).performClick()
        assertEquals("Пауза", t.text(R.id.pauseButton))

        // A stop about one second in finishes at once with an interrupted toast and stores no
        // completion.
        t.findViewById<Button>(R.id.stopButton).performClick()
        assertTrue(t.isFinishing)
        assertEquals("Тренировка прервана", ShadowToast.getTextOfLatestToast())
        assertEquals(0, CompletionStore.completionsOn(app(), LocalDate.now()))

        val late = training()
        // After 70 seconds, past the first minute, a stop no longer finishes at once but opens a
        // confirmation dialog. Only its positive button, followed by idle(0), leads to the finish.
        idle(70)
        late.findViewById<Button>(R.id.stopButton).performClick()
        assertFalse(late.isFinishing)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(late.isFinishing)
    }

    @Test
    fun vibrationChoiceIsKeptAndLeftHandedPutsPauseFirst() {
        val first = training()
        // The pause and stop buttons share one row, so the row's first child shows which button
        // comes first.
        val row = first.findViewById<Button>(R.id.pauseButton).parent as LinearLayout
        assertEquals(R.id.stopButton, row.getChildAt(0).id)
        // With no options saved in this test, the countdown overlay is hidden.
        assertEquals(View.GONE, first.findViewById<TextView>(R.id.countdownOverlay).visibility)
        assertEquals("Вибрация вкл.", first.text(R.id.vibrateButton))
        // Both toggles are clicked on the first activity. On the next start vibration reads off
        // while sound reads on again.
        first.findViewById<TextView>(R.id.vibrateButton).performClick()
        first.findViewById<TextView>(R.id.muteButton).performClick()
        assertEquals("Звук выкл.", first.text(R.id.muteButton))

        // These options are saved before the second start, which then puts the pause button first
        // in the row.
        ScheduleStore.saveTrainingOptions(app(), false, true)
        val second = training()
        assertEquals("Вибрация выкл.", second.text(R.id.vibrateButton))
        assertEquals("Звук вкл.", second.text(R.id.muteButton))
        val leftRow = second.findViewById<Button>(R.id.pauseButton).parent as LinearLayout
        assertEquals(R.id.pauseButton, leftRow.getChildAt(0).id)
    }
}
