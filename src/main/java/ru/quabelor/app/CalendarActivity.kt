/*
 * Shows one month as a Monday-first grid: a header row of seven weekday names, blank cells up to
 * the first day's weekday, and then one cell per day. render rebuilds the whole grid from the
 * month field every time. It reads the install date and each day's count from CompletionStore. The
 * previous and next buttons only shift the month and call render again.
 */
package ru.quabelor.app

import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.time.DayOfWeek
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import ru.quabelor.app.schedule.CompletionStore

/**
 * Календарь прогресса: дни месяца по неделям (с понедельника), дни с тренировкой зелёные,
 * дни до установки приложения серые. Нажатие на день показывает, сколько было тренировок.
 */
class CalendarActivity : AppCompatActivity() {

    private lateinit var monthLabel: TextView
    private lateinit var daysGrid: GridLayout
    private lateinit var dayDetail: TextView
    /**
     * Starts at the current month from the system clock. YearMonth arithmetic carries the buttons
     * across year boundaries, so December plus one month is January of the next year.
     */
    private var month: YearMonth = YearMonth.now()
    private val ru = Locale("ru")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        monthLabel = findViewById(R.id.monthLabel)
        daysGrid = findViewById(R.id.daysGrid)
        dayDetail = findViewById(R.id.dayDetail)
        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.prevMonthButton).setOnClickListener {
            month = month.minusMonths(1)
            render()
        }
        findViewById<TextView>(R.id.nextMonthButton).setOnClickListener {
            month = month.plusMonths(1)
            render()
        }
        render()
    }

    private fun render() {
        // FULL_STANDALONE is the form of the month name used on its own. The next line upper-cases
        // its first letter, since the label begins with it.
        val name = month.month.getDisplayName(TextStyle.FULL_STANDALONE, ru)
        monthLabel.text = "${name.replaceFirstChar { it.uppercase(ru) }} ${month.year}"
        // render runs again on every month change, so the old cells must go first or the new ones
        // would pile up behind them.
        daysGrid.removeAllViews()
        // DayOfWeek.values() runs from Monday to Sunday, which fixes the column order. A month
        // that starts on a Wednesday (value 3) therefore gets 2 blank cells on the next line.
        DayOfWeek.values().forEach { daysGrid.addView(cell(it.getDisplayName(TextStyle.SHORT, ru))) }
        // Пустые ячейки до первого дня месяца.
        repeat(month.atDay(1).dayOfWeek.value - 1) { daysGrid.addView(cell("")) }

        // Null when no install date was ever recorded; then no day is greyed.
        val install = CompletionStore.getInstallDate(this)
        val format = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        for (day in 1..month.lengthOfMonth()) {
            val date = month.atDay(day)
            val count = CompletionStore.completionsOn(this, date)
            val view = cell(day.toString())
            // The green case is checked first, so a day with completions stays green even if it
            // falls before the install date.
            when {
                count > 0 -> view.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_green))
                install != null && date.isBefore(install) ->
                    view.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_disabled))
            }
            // date and count are captured per loop pass, so each cell reports its own day in
            // dd.MM.yyyy form.
            view.setOnClickListener {
                dayDetail.text = getString(R.string.calendar_day_detail, date.format(format), count)
            }
            daysGrid.addView(view)
        }
    }

    /**
     * A column spec with weight 1 and width 0 makes the columns share the grid width equally. The
     * height is 40 dp in pixels, e.g. 80 px at density 2.0.
     */
    private fun cell(text: String): TextView = TextView(this).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.fg))
        layoutParams = GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED),
            GridLayout.spec(GridLayout.UNDEFINED, 1f)
        ).apply {
            width = 0
            height = (40 * resources.displayMetrics.density).toInt()
        }
    }
}
