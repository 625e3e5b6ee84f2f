/*
 * Opens the calendar, help and donate screens through the main screen's buttons, as a user would.
 * For the calendar it checks the green and grey day colours, the day detail text, the month label
 * when moving back one month and forward into next January, and that the back button finishes the
 * screen. Help must show its texts and two pictures. The donate link must start a view intent for
 * the Telegram URL, and training's thanks button must pause and open donate.
 */
package ru.quabelor.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.quabelor.app.schedule.CompletionStore

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Clicks the main screen's button, then builds the target activity from the intent that click
     * recorded.
     */
    private fun <T : android.app.Activity> open(button: Int, cls: Class<T>): T {
        val main = startMain()
        main.findViewById<Button>(button).performClick()
        return start(cls, nextStarted(main)!!)
    }

    private fun CalendarActivity.day(day: Int): TextView {
        val grid = findViewById<GridLayout>(R.id.daysGrid)
        // Skips the seven weekday header cells. Blank filler cells have empty text, so only a real
        // day can match.
        return (7 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text == "$day" }
    }

    /**
     * Null when the cell has no colour background, i.e. a plain day.
     */
    private fun TextView.color(): Int? = (background as? ColorDrawable)?.color

    /**
     * Collects the text of every TextView in the tree, depth-first.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun calendarShowsTrainedAndDisabledDaysAndMovesAcrossYears() {
        // The disabled-day check below needs an install date, which this test expects opening the
        // main screen to record.
        startMain()
        // One completion today, so today's cell should be green and report a count of 1.
        CompletionStore.recordCompletion(app())
        val today = LocalDate.now()
        val calendar = open(R.id.progressButton, CalendarActivity::class.java)
        val green = app().getColor(R.color.cal_green)
        val months = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
            "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")
        val label = calendar.findViewById<TextView>(R.id.monthLabel)
        // monthValue is 1-based, so it is shifted by one to index the list.
        assertEquals("${months[today.monthValue - 1]} ${today.year}", label.text)
        assertEquals(green, calendar.day(today.dayOfMonth).color())

        calendar.day(today.dayOfMonth).performClick()
        val date = "%02d.%02d.%d".format(today.dayOfMonth, today.monthValue, today.year)
        // Matches the dd.MM.yyyy pattern used by CalendarActivity.
        assertEquals("$date — тренировок: 1", calendar.findViewById<TextView>(R.id.dayDetail).text)

        calendar.findViewById<Button>(R.id.prevMonthButton).performClick()
        // Day 1 of the previous month lies before today's install date, so it is grey.
        assertEquals(app().getColor(R.color.cal_disabled), calendar.day(1).color())

        // From the previous month this reaches next January, e.g. today in March: start at
        // February, 13 - 3 + 1 = 11 clicks, giving January.
        repeat(13 - today.monthValue + 1) { calendar.findViewById<Button>(R.id.nextMonthButton).performClick() }
        assertEquals("Январь ${today.year + 1}", label.text)
        // Next January has no completions and lies after the install date, so its cells have no
        // background.
        assertNull(calendar.day(today.dayOfMonth.coerceAtMost(28)).color())

        calendar.findViewById<TextView>(R.id.backButton).performClick()
        assertTrue(calendar.isFinishing)
    }

    @Test
    fun helpShowsItsTextsAndPictures() {
        val help = open(R.id.helpButton, HelpActivity::class.java)
        val shown = texts(help.window.decorView)
        listOf(R.string.help_find_title, R.string.help_contract_text, R.string.help_relax_text,
            R.string.help_mistakes_text, R.string.help_talk_text, R.string.help_faq_a1)
            .forEach { assertTrue(app().getString(it) in shown) }
        val root = help.window.decorView as ViewGroup
        fun images(v: View): Int = if (v is ViewGroup) (0 until v.childCount).sumOf { images(v.getChildAt(it)) }
            else if (v is ImageView && v.drawable != null) 1 else 0
        // Counts only ImageViews that actually hold a drawable.
        assertEquals(2, images(root))
    }

    @Test
    fun donateLinkOpensTelegramAndThanksPausesTraining() {
        val donate = open(R.id.donateButton, DonateActivity::class.java)
        assertTrue(app().getString(R.string.donate_text) in texts(donate.window.decorView))
        val link = donate.findViewById<TextView>(R.id.donateTelegramLink)
        assertEquals("@quabelor", link.text)
        link.performClick()
        val view = nextStarted(donate)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The "@" is stripped before the handle is appended to the URL.
        assertEquals(Uri.parse("https://t.me/quabelor"), view.data)

        val training = start(TrainingActivity::class.java)
        training.findViewById<TextView>(R.id.thanksButton).performClick()
        // The thanks button is expected to pause training, which relabels the pause button, before
        // opening donate.
        assertEquals("Продолжить", training.findViewById<Button>(R.id.pauseButton).text)
        assertEquals(DonateActivity::class.java.name, nextStarted(training)!!.component!!.className)
    }
}
