/*
 * A settings screen that loads the schedule slots, tips time, nag options, training toggles and
 * update URL from ScheduleStore into working fields and views, lets the user edit them, and on
 * save writes them all back and calls AlarmScheduler.rescheduleAll. Slots are edited in an
 * in-memory list, and renderSlots rebuilds their rows after any change to the list's shape,
 * because each row's listeners capture the row index. An update check validates an https URL,
 * downloads the APK on a background thread through ApkUpdater and compares its version code with
 * BuildConfig.VERSION_CODE. If the remote code is higher, the APK is installed on the UI thread.
 * When the install permission is missing, the file waits in pendingApk and the activity-result
 * callback resumes the install.
 */
package ru.quabelor.app

import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import ru.quabelor.app.schedule.AlarmScheduler
import ru.quabelor.app.schedule.ScheduleStore
import ru.quabelor.app.schedule.Slot
import ru.quabelor.app.update.ApkUpdater

/**
 * Экран настроек: расписание сеансов (с кнопкой «+» и переключателями),
 * авто-напоминание, таймер обратного отсчёта, режим для левши и
 * обновление приложения по https-ссылке.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var slotsContainer: LinearLayout
    private lateinit var addTimeButton: TextView
    private lateinit var exactAlarmWarning: TextView
    private lateinit var grantExactAlarmsButton: TextView
    private lateinit var tipsSwitch: Switch
    private lateinit var tipsTimeRow: LinearLayout
    private lateinit var tipsTimeText: TextView
    private lateinit var nagSwitch: Switch
    private lateinit var nagIntervalInput: EditText
    private lateinit var nagWindowInput: EditText
    private lateinit var countdownSwitch: Switch
    private lateinit var leftHandedSwitch: Switch
    private lateinit var updateUrlInput: EditText
    private lateinit var updateStatus: TextView
    private lateinit var checkUpdateButton: Button

    // Рабочая копия слотов — редактируем, сохраняем по кнопке «Сохранить».
    private val slots = mutableListOf<Slot>()
    /**
     * Placeholder 20:00 until onCreate overwrites it with the stored tips time.
     */
    private var tipsHour = 20
    private var tipsMinute = 0

    // APK, скачанный, но не установленный из-за недостающего разрешения установки;
    // устанавливаем его после возврата с системного экрана, если разрешение выдано.
    private var pendingApk: File? = null
    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. The callback runs after returning from the unknown-sources
     * screen. If the permission was granted and pendingApk is set, it installs that file. If
     * pendingApk is null, nothing happens.
     */
    private val requestInstallPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (packageManager.canRequestPackageInstalls()) {
                pendingApk?.let { installApk(it) }
            } else {
                updateStatus.text = getString(R.string.update_install_permission)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        slotsContainer = findViewById(R.id.slotsContainer)
        addTimeButton = findViewById(R.id.addTimeButton)
        exactAlarmWarning = findViewById(R.id.exactAlarmWarning)
        grantExactAlarmsButton = findViewById(R.id.grantExactAlarmsButton)
        tipsSwitch = findViewById(R.id.tipsSwitch)
        tipsTimeRow = findViewById(R.id.tipsTimeRow)
        tipsTimeText = findViewById(R.id.tipsTimeText)
        nagSwitch = findViewById(R.id.nagSwitch)
        nagIntervalInput = findViewById(R.id.nagIntervalInput)
        nagWindowInput = findViewById(R.id.nagWindowInput)
        countdownSwitch = findViewById(R.id.countdownSwitch)
        leftHandedSwitch = findViewById(R.id.leftHandedSwitch)
        // Back closes the screen without calling save, so unsaved edits to the working copies are
        // dropped.
        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }

        // Загружаем существующие настройки в рабочие поля.
        slots.addAll(ScheduleStore.getSlots(this))
        val tips = ScheduleStore.getTipsTime(this)
        tipsHour = tips.first
        tipsMinute = tips.second
        tipsSwitch.isChecked = ScheduleStore.isTipsEnabled(this)
        nagSwitch.isChecked = ScheduleStore.isNagEnabled(this)
        countdownSwitch.isChecked = ScheduleStore.isCountdownEnabled(this)
        leftHandedSwitch.isChecked = ScheduleStore.isLeftHanded(this)
        nagIntervalInput.setText(ScheduleStore.getNagIntervalMin(this).toString())
        nagWindowInput.setText(ScheduleStore.getNagWindowMin(this).toString())
        updateUrlInput = findViewById(R.id.updateUrlInput)
        updateStatus = findViewById(R.id.updateStatus)
        checkUpdateButton = findViewById(R.id.checkUpdateButton)
        updateUrlInput.setText(ScheduleStore.getUpdateUrl(this))
        updateStatus.text = getString(R.string.update_status, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        checkUpdateButton.setOnClickListener { checkForUpdate() }

        // Rendering runs after loading so the rows, the tips time and the warning reflect the
        // stored values.
        renderSlots()
        renderTipsTime()
        updateExactAlarmWarning()

        addTimeButton.setOnClickListener {
            // The cap is enforced both here and by hiding the button in renderSlots.
            if (slots.size >= ScheduleStore.maxSlots()) {
                Toast.makeText(this, "Максимум ${ScheduleStore.maxSlots()} напоминаний", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A new slot starts at 09:00 and enabled. Nothing prevents two slots with the same
            // time.
            slots.add(Slot(9, 0, true))
            renderSlots()
        }

        tipsTimeRow.setOnClickListener {
            // The last argument selects a 24-hour picker. The chosen time is kept in the working
            // fields until save.
            TimePickerDialog(this, { _, h, m ->
                tipsHour = h; tipsMinute = m; renderTipsTime()
            }, tipsHour, tipsMinute, true).show()
        }

        grantExactAlarmsButton.setOnClickListener {
            // Запускаем системный «включить напоминания» (Android 12+).
            // На старых версиях точные алармы и так работают.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
            }
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener { save() }
    }

    /**
     * Возвращаемся из системного экрана «Включить напоминания» — перепроверяем разрешение.
     */
    override fun onResume() {
        super.onResume()
        // Runs after onCreate as well, but mainly refreshes the warning after the user returns
        // from the system exact-alarm screen.
        updateExactAlarmWarning()
    }

    private fun updateExactAlarmWarning() {
        val ok = AlarmScheduler.canScheduleExact(this)
        exactAlarmWarning.visibility = if (ok) View.GONE else View.VISIBLE
        grantExactAlarmsButton.visibility = if (ok) View.GONE else View.VISIBLE
    }

    private fun renderTipsTime() {
        // Formats with zero padding; for example 7 and 5 become "07:05".
        tipsTimeText.text = "%02d:%02d".format(tipsHour, tipsMinute)
    }

    private fun renderSlots() {
        // Rows are rebuilt from scratch. The index i captured by each row's listeners stays valid
        // only until the list changes shape, which is why time edits and removals re-render.
        slotsContainer.removeAllViews()
        slots.forEachIndexed { i, slot ->
            val row = LayoutInflater.from(this)
                .inflate(R.layout.item_schedule_slot, slotsContainer, false)
            val timeText = row.findViewById<TextView>(R.id.timeText)
            val enabledSwitch = row.findViewById<Switch>(R.id.enabledSwitch)
            val removeButton = row.findViewById<ImageButton>(R.id.removeButton)

            timeText.text = "%02d:%02d".format(slot.hour, slot.minute)
            enabledSwitch.isChecked = slot.enabled

            // The picker opens at the time captured when the row was built and writes the result
            // back through slots[i].
            timeText.setOnClickListener {
                TimePickerDialog(this, { _, h, m ->
                    slots[i] = slots[i].copy(hour = h, minute = m)
                    renderSlots()
                }, slot.hour, slot.minute, true).show()
            }
            // The listener is attached after isChecked is set, so filling in the initial state
            // does not fire it. A toggle updates the slot in place and needs no re-render.
            enabledSwitch.setOnCheckedChangeListener { _, checked ->
                slots[i] = slots[i].copy(enabled = checked)
            }
            removeButton.setOnClickListener {
                // Removal shifts the indices of the later slots. The re-render rebinds their
                // listeners to the new positions.
                slots.removeAt(i)
                renderSlots()
            }
            slotsContainer.addView(row)
        }
        // For example, if maxSlots() is 5 and there are 5 slots, the "+" button is hidden until
        // one is removed.
        addTimeButton.visibility = if (slots.size >= ScheduleStore.maxSlots()) View.GONE else View.VISIBLE
    }

    private fun save() {
        ScheduleStore.saveSlots(this, slots)
        ScheduleStore.saveTips(this, tipsSwitch.isChecked, tipsHour, tipsMinute)
        // Empty or non-numeric input falls back to 15 for the interval and 60 for the window; for
        // example "abc" gives 15. Any number that parses, zero or negative included, is passed on
        // unchanged.
        val interval = nagIntervalInput.text.toString().toIntOrNull() ?: 15
        val window = nagWindowInput.text.toString().toIntOrNull() ?: 60
        ScheduleStore.saveNag(this, nagSwitch.isChecked, interval, window)
        ScheduleStore.saveTrainingOptions(this, countdownSwitch.isChecked, leftHandedSwitch.isChecked)
        // A null field text is stored as an empty string.
        ScheduleStore.saveUpdateUrl(this, updateUrlInput.text?.toString().orEmpty())

        // Alarms are rebuilt only after every setting is written, so the scheduler reads the new
        // values.
        AlarmScheduler.rescheduleAll(this)
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Возвращает обрезанный [raw], если это https:// URL
     * с непустым хостом, иначе `null`: APK по http:// можно подменить в пути.
     */
    private fun normalizeUpdateUrl(raw: String): String? {
        val url = raw.trim()
        if (url.isEmpty()) return null
        val uri = Uri.parse(url)
        if (uri.scheme != "https") return null
        if (uri.host.isNullOrEmpty()) return null
        return url
    }

    private fun checkForUpdate() {
        // The empty case is checked separately so it gets its own message rather than the bad-URL
        // one.
        val raw = updateUrlInput.text?.toString().orEmpty().trim()
        if (raw.isEmpty()) {
            Toast.makeText(this, R.string.update_error_empty_url, Toast.LENGTH_SHORT).show()
            return
        }
        // Проверяем URL до обращения к сети; неверный URL не сохраняется.
        val url = normalizeUpdateUrl(raw)
        if (url == null) {
            Toast.makeText(this, R.string.update_error_bad_url, Toast.LENGTH_SHORT).show()
            return
        }
        // Only a URL that passed normalizeUpdateUrl is stored here.
        ScheduleStore.saveUpdateUrl(this, url)

        // Disabling the button stops a second check from starting while one is running. It is
        // re-enabled on the UI thread when the thread reports back.
        checkUpdateButton.isEnabled = false
        updateStatus.text = getString(R.string.update_status_checking)

        // The download and the APK parsing run off the main thread. Their results are kept in
        // these locals and read by the final runOnUiThread block, which is posted after the
        // try/catch has finished with them.
        Thread {
            var apk: File? = null
            var remote = -1L
            var err: String? = null
            try {
                // Each progress percentage is posted to the UI thread and dropped if the activity
                // is finishing or destroyed.
                val downloaded = ApkUpdater.download(this, url) { pct ->
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            updateStatus.text = getString(R.string.update_status_downloading, pct)
                        }
                    }
                }
                val code = ApkUpdater.versionCode(this, downloaded)
                // Three outcomes: an unreadable version code becomes a parse error, and with a
                // local code of 12, a remote 12 leaves apk null ("up to date") while a remote 13
                // sets apk and remote for install.
                when {
                    code == null -> err = getString(R.string.update_error_parse)
                    code <= BuildConfig.VERSION_CODE -> Unit // уже на последней версии
                    else -> { apk = downloaded; remote = code }
                }
            } catch (e: ApkUpdater.HttpStatusException) {
                // Caught ahead of the general Exception handler, so an HTTP failure reports its
                // status code instead of the network message.
                err = getString(R.string.update_error_http, e.status)
            } catch (e: Exception) {
                // If the exception has no message, the exception's class name is shown instead.
                err = getString(R.string.update_error_network, e.message ?: e.javaClass.simpleName)
            }
            runOnUiThread {
                // The activity may have been closed during the download, so its views are left
                // alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                checkUpdateButton.isEnabled = true
                when {
                    err != null -> updateStatus.text = err
                    apk == null -> updateStatus.text = getString(R.string.update_status_up_to_date)
                    else -> {
                        updateStatus.text = getString(R.string.update_status_available, remote)
                        // apk is non-null here, because the else branch is reached only when err
                        // is null and apk was set.
                        installApk(apk!!)
                    }
                }
            }
        }.start()
    }

    private fun installApk(apk: File) {
        // Without the install permission, the file is stored and the system screen is opened. The
        // requestInstallPermission callback finishes the install.
        if (!packageManager.canRequestPackageInstalls()) {
            // Android требует отдельного разрешения установки — запрашиваем через системный
            // экран и доустанавливаем, как только его выдадут.
            pendingApk = apk
            updateStatus.text = getString(R.string.update_install_permission)
            val perm = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
            requestInstallPermission.launch(perm)
            return
        }
        // The authority must match a FileProvider declared for this package, and the file must lie
        // in its configured paths, or getUriForFile throws.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            this, "$packageName.fileprovider", apk
        )
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the system installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Cleared before launch so a later permission callback cannot install the same file again.
        pendingApk = null
        startActivity(install)
    }
}
