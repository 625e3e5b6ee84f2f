/*
 * Serves as the home screen. It records the install date, asks for notification permission on
 * newer Android versions and routes each button to another screen or to the protocol picker. On
 * every resume it lists the enabled schedule times and can reopen the picker on request. Picking a
 * protocol starts TrainingActivity with the choice passed as an extra. A separate set of test
 * buttons fires five vibration patterns through VibrationHelper and reports the outcome in a
 * label.
 */
package ru.quabelor.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import ru.quabelor.app.model.ProtocolType
import ru.quabelor.app.model.Protocols
import ru.quabelor.app.schedule.CompletionStore
import ru.quabelor.app.schedule.ScheduleStore

class MainActivity : AppCompatActivity() {

    /**
     * The launcher is registered as a field initializer, so registration happens before the
     * activity starts, as the result API requires. The callback is empty, so a denied permission
     * changes nothing here.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs on every creation, before any listeners are set.
        CompletionStore.ensureInstallDateRecorded(this)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        findViewById<Button>(R.id.startButton).setOnClickListener { showProtocolPicker() }
        findViewById<Button>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.progressButton).setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }
        findViewById<Button>(R.id.helpButton).setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }
        findViewById<Button>(R.id.donateButton).setOnClickListener {
            startActivity(Intent(this, DonateActivity::class.java))
        }

        // === ВРЕМЕННЫЙ ТЕСТ ВИБРО (сборка 1.0-vibetest3) ===
        // Пять разных паттернов (В1..В5). Подпись показывает отправленный
        // вариант и число вибраторов, принявших команду.
        findViewById<TextView>(R.id.vibeTestBuildLabel).text =
            "Тест вибро (временно) — сборка 1.0-vibetest3"
        findViewById<Button>(R.id.vibeTest1).setOnClickListener { vibrateVariant(1) }
        findViewById<Button>(R.id.vibeTest2).setOnClickListener { vibrateVariant(2) }
        findViewById<Button>(R.id.vibeTest3).setOnClickListener { vibrateVariant(3) }
        findViewById<Button>(R.id.vibeTest4).setOnClickListener { vibrateVariant(4) }
        findViewById<Button>(R.id.vibeTest5).setOnClickListener { vibrateVariant(5) }
        findViewById<Button>(R.id.vibeTestOpen).setOnClickListener {
            startActivity(Intent(this, VibrationTestActivity::class.java))
        }
    }

    /**
     * Запускает один из пяти паттернов вибрации и обновляет подпись: какой
     * вариант отправлен и сколько вибраторов из найденных приняли команду.
     */
    private fun vibrateVariant(index: Int) {
        // If no vibrators are found, the method exits early and sends no effect.
        val count = VibrationHelper.vibrators(this).size
        val label = findViewById<TextView>(R.id.vibeTestBuildLabel)
        if (count == 0) {
            label.text = "В${index}: вибраторов не найдено (сборка 1.0-vibetest3)"
            return
        }
        val effect: VibrationEffect
        val desc: String
        // The else branch covers index 5 and any other value.
        when (index) {
            1 -> { effect = VibrationHelper.oneShot(400L, 255); desc = "one-shot 400мс, макс. амплитуда, ALARM" }
            2 -> { effect = VibrationHelper.oneShot(500L, 255); desc = "one-shot 500мс, макс. амплитуда, ALARM" }
            3 -> { effect = VibrationHelper.heavyClick(); desc = "системный EFFECT_HEAVY_CLICK, ALARM" }
            4 -> { effect = VibrationHelper.contractEffect(); desc = "тренировка: сжать (waveform 300мс, ALARM)" }
            else -> { effect = VibrationHelper.relaxEffect(); desc = "тренировка: расслабить (waveform 200-100-200, ALARM)" }
        }
        val ok = VibrationHelper.vibrate(this, effect)
        // The label shows how many vibrators accepted the effect, the total count, and the SDK
        // level and device model.
        label.text = "В$index: $desc; вибраторов $ok/$count; SDK ${Build.VERSION.SDK_INT}; ${Build.MANUFACTURER} ${Build.MODEL}"
        Toast.makeText(this, "В$index: команда отправлена", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        updateNextTrainingLabel()
        // The extra is removed after use, so later resumes, such as returning from the training
        // screen, do not open the picker again.
        if (intent.getBooleanExtra("open_picker", false)) {
            intent.removeExtra("open_picker")
            showProtocolPicker()
        }
    }

    private fun updateNextTrainingLabel() {
        val label = findViewById<TextView>(R.id.nextTraining)
        // Only enabled slots count; if none remain, the no-schedule text is shown.
        val slots = ScheduleStore.getSlots(this).filter { it.enabled }
        if (slots.isEmpty()) {
            label.text = getString(R.string.no_schedule)
            return
        }
        // Slots are sorted by hour, then minute, and zero-padded. For example, enabled slots 19:05
        // and 8:30 give "08:30, 19:05".
        val times = slots.sortedWith(compareBy({ it.hour }, { it.minute }))
            .joinToString(", ") { "%02d:%02d".format(it.hour, it.minute) }
        label.text = getString(R.string.next_training, times)
    }

    private fun showProtocolPicker() {
        // The list order must match the index mapping in the click handler: 0 is QUICK, 1 is FULL,
        // 2 is ASYMMETRIC. Each label includes that protocol's total duration.
        val items = arrayOf(
            getString(R.string.protocol_quick_label, Protocols.formatDuration(Protocols.totalSeconds(Protocols.QUICK))),
            getString(R.string.protocol_full_label, Protocols.formatDuration(Protocols.totalSeconds(Protocols.FULL))),
            getString(R.string.protocol_asymmetric_label, Protocols.formatDuration(Protocols.totalSeconds(Protocols.ASYMMETRIC)))
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.pick_protocol_title)
            .setItems(items) { _, which ->
                val type = when (which) {
                    0 -> ProtocolType.QUICK
                    1 -> ProtocolType.FULL
                    else -> ProtocolType.ASYMMETRIC
                }
                // The enum constant's name is passed as a string under the "protocol" key.
                startActivity(
                    Intent(this, TrainingActivity::class.java)
                        .putExtra("protocol", type.name)
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
