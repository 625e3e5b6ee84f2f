/*
 * Tests the vibration test controls. These are the five pattern buttons on the main screen and the
 * generated buttons of VibrationTestActivity. Each label and log line is checked against the
 * vibrator or target counts returned by VibrationHelper.
 */
package ru.quabelor.app

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VibrationTest {

    @Test
    fun homeButtonsSendFivePatternsToFoundVibrators() {
        val main = startMain()
        val found = VibrationHelper.vibrators(app()).size
        // At least one vibrator must be found. Every label must report all found vibrators, e.g.
        // "вибраторов 2/2" when two are found.
        assertTrue(found > 0)
        val label = main.findViewById<TextView>(R.id.vibeTestBuildLabel)
        listOf(
            R.id.vibeTest1 to "В1: one-shot 400мс", R.id.vibeTest2 to "В2: one-shot 500мс",
            R.id.vibeTest3 to "В3: системный EFFECT_HEAVY_CLICK", R.id.vibeTest4 to "В4: тренировка: сжать",
            R.id.vibeTest5 to "В5: тренировка: расслабить"
        ).forEach { (button, pattern) ->
            main.findViewById<Button>(button).performClick()
            // Each click replaces the label with text starting with that button's pattern name.
            assertTrue(label.text.startsWith(pattern))
            assertTrue(label.text.contains("вибраторов $found/$found"))
        }
    }

    @Test
    fun testScreenBuildsEveryButtonAndLogsEachClick() {
        val screen = start(VibrationTestActivity::class.java)
        val targets = VibrationHelper.targets(app()).size
        // Four containers have a fixed button count, 5 + 9 + 7 + 2 = 23, and the vibrator
        // container has one button per target.
        val containers = mapOf(
            R.id.durationContainer to 5, R.id.methodContainer to 9, R.id.usageContainer to 7,
            R.id.vibratorContainer to targets, R.id.trainingContainer to 2
        )
        // Counts every clicked button, so the number of log lines and their numbering can be
        // checked.
        var clicks = 0
        containers.forEach { (id, count) ->
            val container = screen.findViewById<LinearLayout>(id)
            assertEquals(count, container.childCount)
            (0 until count).forEach { (container.getChildAt(it) as Button).performClick(); clicks++ }
        }
        val log = screen.findViewById<TextView>(R.id.testLog).text.lines()
        // There is one log line per click, numbered from 1. The first is the first duration button
        // and the last is the second training button.
        assertEquals(clicks, log.size)
        assertTrue(log[0].startsWith("1. Длительность 100мс — принято $targets/$targets"))
        assertTrue(log.last().startsWith("$clicks. Расслабить"))

        screen.findViewById<Button>(R.id.stopButton).performClick()
        // The stop line takes the next number, clicks + 1. With 3 targets that is 23 + 3 + 1 = 27.
        assertEquals("${clicks + 1}. СТОП — cancel() у всех вибраторов", screen.findViewById<TextView>(R.id.testStatus).text)
    }
}
