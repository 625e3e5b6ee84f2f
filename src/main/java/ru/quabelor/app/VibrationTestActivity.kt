/*
 * Builds a manual vibration test screen. onCreate fills five layout containers with generated
 * buttons, and each button builds a VibrationEffect through VibrationHelper and sends it with an
 * optional usage. Every press goes through play, through cancel, or straight to vibrateOn, and
 * then note numbers the outcome, shows it in the status line and appends it to the log. A null
 * usage selects the call without attributes and is reported as "legacy".
 */
package ru.quabelor.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class VibrationTestActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var log: TextView
    /**
     * Incremented before each entry is written, so the first log line is numbered 1.
     */
    private var counter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vibration_test)
        status = findViewById(R.id.testStatus)
        log = findViewById(R.id.testLog)

        // Stop is logged like any other action, so cancellations show up in the same numbered log.
        findViewById<Button>(R.id.stopButton).setOnClickListener {
            VibrationHelper.cancel(this)
            note("СТОП", "cancel() у всех вибраторов")
        }

        val durationContainer = findViewById<LinearLayout>(R.id.durationContainer)
        // Each duration gets its own button at amplitude 255 with alarm usage; for example, 800
        // builds a one-shot of 800 ms.
        val durations = listOf(100L, 200L, 400L, 800L, 1500L)
        durations.forEach { ms ->
            addButton(durationContainer, "one-shot ${ms}мс, 255, ALARM") {
                play("Длительность ${ms}мс", VibrationHelper.oneShot(ms, 255), USAGE_ALARM)
            }
        }

        val methodContainer = findViewById<LinearLayout>(R.id.methodContainer)
        addButton(methodContainer, "one-shot 400мс, DEFAULT_AMPLITUDE, ALARM") {
            // Omits the amplitude argument so this button can be compared side by side with the
            // explicit 255 button that follows.
            play("one-shot default amplitude", VibrationHelper.oneShot(400L), USAGE_ALARM)
        }
        addButton(methodContainer, "one-shot 400мс, 255, ALARM") {
            play("one-shot 255", VibrationHelper.oneShot(400L, 255), USAGE_ALARM)
        }
        addButton(methodContainer, "waveform 0-400, 255, ALARM") {
            play("waveform 0-400", VibrationHelper.waveform(longArrayOf(0, 400), intArrayOf(0, 255)), USAGE_ALARM)
        }
        addButton(methodContainer, "waveform 0-300-100-300, ALARM") {
            // Both arrays have four entries, with amplitudes alternating 0 and 255 across the
            // timings 0, 300, 100 and 300.
            play("waveform 0-300-100-300", VibrationHelper.waveform(longArrayOf(0, 300, 100, 300), intArrayOf(0, 255, 0, 255)), USAGE_ALARM)
        }
        addButton(methodContainer, "legacy vibrate(effect) — без атрибутов") {
            // Passing null instead of a usage makes play take the path without attributes, and
            // usageName reports it as "legacy".
            play("legacy без атрибутов", VibrationHelper.oneShot(400L, 255), null)
        }
        addButton(methodContainer, "predefined EFFECT_TICK") {
            play("EFFECT_TICK", VibrationHelper.predefined(VibrationEffect.EFFECT_TICK), USAGE_ALARM)
        }
        addButton(methodContainer, "predefined EFFECT_CLICK") {
            play("EFFECT_CLICK", VibrationHelper.predefined(VibrationEffect.EFFECT_CLICK), USAGE_ALARM)
        }
        addButton(methodContainer, "predefined EFFECT_HEAVY_CLICK") {
            play("EFFECT_HEAVY_CLICK", VibrationHelper.predefined(VibrationEffect.EFFECT_HEAVY_CLICK), USAGE_ALARM)
        }
        addButton(methodContainer, "predefined EFFECT_DOUBLE_CLICK") {
            play("EFFECT_DOUBLE_CLICK", VibrationHelper.predefined(VibrationEffect.EFFECT_DOUBLE_CLICK), USAGE_ALARM)
        }

        val usageContainer = findViewById<LinearLayout>(R.id.usageContainer)
        // Each pair is destructured so that one name labels both the button and its log entry.
        usageOptions().forEach { (name, usage) ->
            addButton(usageContainer, name) {
                play(name, VibrationHelper.oneShot(400L, 255), usage)
            }
        }

        val vibratorContainer = findViewById<LinearLayout>(R.id.vibratorContainer)
        val targets = VibrationHelper.targets(this)
        // With no targets, a muted notice is shown instead, and the forEach below then adds no
        // buttons.
        if (targets.isEmpty()) {
            vibratorContainer.addView(TextView(this).apply {
                text = "Вибраторов не найдено"
                setTextColor(ContextCompat.getColor(this@VibrationTestActivity, R.color.fg_muted))
            })
        }
        targets.forEach { target ->
            addButton(vibratorContainer, "Только ${target.label}") {
                // vibrateOn reports one Boolean for this single target, which is logged as either
                // accepted or a call error.
                val ok = VibrationHelper.vibrateOn(target, VibrationHelper.oneShot(400L, 255), USAGE_ALARM)
                note("Только ${target.label}", if (ok) "команда принята" else "ОШИБКА вызова")
            }
        }

        val trainingContainer = findViewById<LinearLayout>(R.id.trainingContainer)
        addButton(trainingContainer, "Тренировка: сжать (300мс)") {
            play("Сжать", VibrationHelper.contractEffect(), USAGE_ALARM)
        }
        addButton(trainingContainer, "Тренировка: расслабить (200-100-200)") {
            play("Расслабить", VibrationHelper.relaxEffect(), USAGE_ALARM)
        }
    }

    /**
     * The order of this list sets the order of the usage buttons; the alarm entry uses the
     * companion alias.
     */
    private fun usageOptions(): List<Pair<String, Int>> = listOf(
        "USAGE_ALARM" to USAGE_ALARM,
        "USAGE_NOTIFICATION" to VibrationAttributes.USAGE_NOTIFICATION,
        "USAGE_RINGTONE" to VibrationAttributes.USAGE_RINGTONE,
        "USAGE_TOUCH" to VibrationAttributes.USAGE_TOUCH,
        "USAGE_ACCESSIBILITY" to VibrationAttributes.USAGE_ACCESSIBILITY,
        "USAGE_MEDIA" to VibrationAttributes.USAGE_MEDIA,
        "USAGE_COMMUNICATION_REQUEST" to VibrationAttributes.USAGE_COMMUNICATION_REQUEST
    )

    private fun play(label: String, effect: VibrationEffect, usage: Int?) {
        val accepted = VibrationHelper.vibrate(this, effect, usage)
        // The accepted count is shown against the target count, which is queried again on every
        // press; for example, "принято 1/2".
        note(label, "принято $accepted/${VibrationHelper.targets(this).size}, usage=${usageName(usage)}")
    }

    private fun usageName(usage: Int?): String {
        // Known usages map back to short names, and any other integer is printed as its number.
        return when (usage) {
            null -> "legacy"
            USAGE_ALARM -> "ALARM"
            VibrationAttributes.USAGE_NOTIFICATION -> "NOTIFICATION"
            VibrationAttributes.USAGE_RINGTONE -> "RINGTONE"
            VibrationAttributes.USAGE_TOUCH -> "TOUCH"
            VibrationAttributes.USAGE_ACCESSIBILITY -> "ACCESSIBILITY"
            VibrationAttributes.USAGE_MEDIA -> "MEDIA"
            VibrationAttributes.USAGE_COMMUNICATION_REQUEST -> "COMMUNICATION_REQUEST"
            else -> usage.toString()
        }
    }

    private fun note(label: String, detail: String) {
        counter += 1
        val line = "$counter. $label — $detail"
        status.text = line
        val old = log.text.toString()
        // A newline is added only when the log already has text, so the first entry has no leading
        // blank line.
        log.text = if (old.isEmpty()) line else "$old\n$line"
    }

    private fun addButton(container: LinearLayout, text: String, click: () -> Unit) {
        Button(this).apply {
            this.text = text
            textSize = 12f
            isAllCaps = false
            setTextColor(ContextCompat.getColor(context, R.color.fg))
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.surface)
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 4 }
            setOnClickListener { click() }
        }.also { container.addView(it) }
    }

    private companion object {
        /**
         * Being a compile-time constant lets this alias serve as a when branch in usageName and as
         * a value in usageOptions.
         */
        const val USAGE_ALARM = VibrationAttributes.USAGE_ALARM
    }
}
