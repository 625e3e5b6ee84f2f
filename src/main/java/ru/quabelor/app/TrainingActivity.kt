/*
 * Runs a timed training session as a sequence of contract and relax phases built from the protocol
 * named in the launch intent. The screen shows a shrinking ring, the seconds left in the phase, an
 * overall progress bar and an optional total countdown. A Runnable posted to the main-thread
 * Handler every 100 ms compares SystemClock.elapsedRealtime with the current phase start and calls
 * nextPhase when a phase runs out. Calling nextPhase after the last phase ends the session as
 * completed. Pausing shifts the phase start by the paused time. finishTraining stops the loop,
 * records completion or reports an abort, and closes the screen.
 */
package ru.quabelor.app

import android.app.AlertDialog
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.ceil
import ru.quabelor.app.model.Phase
import ru.quabelor.app.model.ProtocolType
import ru.quabelor.app.model.Protocols
import ru.quabelor.app.schedule.AlarmScheduler
import ru.quabelor.app.schedule.CompletionStore
import ru.quabelor.app.schedule.ScheduleStore
import ru.quabelor.app.schedule.TrainingState

class TrainingActivity : AppCompatActivity() {

    private lateinit var ringView: RingView
    private lateinit var countdownOverlay: TextView
    private lateinit var phaseLabel: TextView
    private lateinit var phaseSeconds: TextView
    private lateinit var blockName: TextView
    private lateinit var cycleCount: TextView
    private lateinit var overallProgress: ProgressBar
    private lateinit var pauseButton: Button
    private lateinit var stopButton: Button
    // Кнопка звука: включает и выключает звуковые сигналы.
    private lateinit var muteButton: TextView
    private lateinit var vibrateButton: TextView
    private lateinit var thanksButton: TextView

    /**
     * Created lazily by toneGen on the first beep and released in onDestroy.
     */
    private var toneGenerator: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * phases and cumulativeBeforePhaseMs are index-aligned, because the second is mapped from the
     * first in onCreate.
     */
    private var phases: List<Phase> = emptyList()
    private var cumulativeBeforePhaseMs: List<Long> = emptyList()
    private var totalMs: Long = 0L
    /**
     * A value of -1 means no phase has started yet; nextPhase increments it before use, so the
     * first phase is index 0.
     */
    private var phaseIndex = -1
    /**
     * Elapsed-realtime timestamp of the phase start, moved forward on resume so that paused time
     * is not counted against the phase.
     */
    private var phaseStartElapsed = 0L
    private var pauseStartedElapsed = 0L
    private var paused = false
    private var muted = false
    private var vibrationEnabled = false
    private var countdownEnabled = false
    private var running = false
    /**
     * Reset to -1 at every phase start, so the countdown tick plays at most once per phase.
     */
    private var lastCountdownSecond = -1
    // Сколько прошло от начала тренировки: по этому значению решается, нужно ли подтверждение прерывания.
    private var overallElapsedMs = 0L
    /**
     * Kept so that repeated Stop taps do not stack dialogs, and so that onDestroy can dismiss it.
     */
    private var abortDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is visible, so the timer stays on screen
        // during long phases.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_training)

        ringView = findViewById(R.id.ringView)
        countdownOverlay = findViewById(R.id.countdownOverlay)
        phaseLabel = findViewById(R.id.phaseLabel)
        phaseSeconds = findViewById(R.id.phaseSeconds)
        blockName = findViewById(R.id.blockName)
        cycleCount = findViewById(R.id.cycleCount)
        overallProgress = findViewById(R.id.overallProgress)
        pauseButton = findViewById(R.id.pauseButton)
        stopButton = findViewById(R.id.stopButton)
        muteButton = findViewById(R.id.muteButton)
        vibrateButton = findViewById(R.id.vibrateButton)
        thanksButton = findViewById(R.id.thanksButton)

        val typeName = intent.getStringExtra("protocol") ?: ProtocolType.QUICK.name
        // A missing extra or an unknown name makes valueOf throw IllegalArgumentException;
        // runCatching turns both cases into the QUICK protocol.
        val type = runCatching { ProtocolType.valueOf(typeName) }.getOrDefault(ProtocolType.QUICK)
        val blocks = Protocols.blocksFor(type)
        phases = Protocols.buildPhases(blocks)
        totalMs = Protocols.totalSeconds(blocks) * 1000L

        // Running sum of the phase durations before each phase. For durations of 5, 10 and 5
        // seconds the list becomes [0, 5000, 15000].
        var acc = 0L
        cumulativeBeforePhaseMs = phases.map { p ->
            val before = acc
            acc += p.durationSec * 1000L
            before
        }

        pauseButton.setOnClickListener { togglePause() }
        stopButton.setOnClickListener { onStopClicked() }

        countdownEnabled = ScheduleStore.isCountdownEnabled(this)
        countdownOverlay.visibility = if (countdownEnabled) View.VISIBLE else View.GONE

        // Must run after the click listeners are attached, because it moves the same button
        // instances inside their row.
        arrangeButtons(ScheduleStore.isLeftHanded(this))

        muteButton.setOnClickListener { toggleMute() }
        vibrationEnabled = ScheduleStore.isVibrationEnabled(this)
        vibrateButton.text = getString(
            if (vibrationEnabled) R.string.vibration_on else R.string.vibration_off
        )
        vibrateButton.setOnClickListener { toggleVibration() }

        thanksButton.setOnClickListener { onThanksClicked() }

        startTraining()
    }

    /**
     * Removes both buttons and appends them back to their row, after any other children. The first
     * button gets an 8 dp end margin, which is 16 px at density 2.0. Left-handed mode puts Pause
     * first; otherwise Stop comes first.
     */
    private fun arrangeButtons(leftHanded: Boolean) {
        val row = pauseButton.parent as LinearLayout
        row.removeView(pauseButton)
        row.removeView(stopButton)
        val first = if (leftHanded) pauseButton else stopButton
        val second = if (leftHanded) stopButton else pauseButton
        val gap = (8 * resources.displayMetrics.density).toInt()
        (first.layoutParams as LinearLayout.LayoutParams).apply {
            marginStart = 0
            marginEnd = gap
        }
        (second.layoutParams as LinearLayout.LayoutParams).apply {
            marginStart = 0
            marginEnd = 0
        }
        row.addView(first)
        row.addView(second)
    }

    private fun onStopClicked() {
        // Первую минуту тренировки прерывание происходит без дополнительного подтверждения.
        if (overallElapsedMs <= 60_000L) {
            finishTraining(completed = false)
            return
        }
        // Защита от повторного открытия, если пользователь много раз нажал на кнопку.
        if (abortDialog?.isShowing == true) return
        abortDialog = AlertDialog.Builder(this)
            .setTitle(R.string.abort_confirm_title)
            .setMessage(R.string.abort_confirm_message)
            .setPositiveButton(R.string.abort_confirm_yes) { _, _ ->
                finishTraining(completed = false)
            }
            .setNegativeButton(R.string.abort_confirm_no, null)
            .show()
    }

    private fun toneGen(): ToneGenerator =
        toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 70).also { toneGenerator = it }

    private fun beep(contract: Boolean) {
        if (muted) return
        // A contract phase uses TONE_PROP_BEEP2, a relax phase TONE_PROP_BEEP, for 150 ms.
        // runCatching swallows failures from both creating the generator and starting the tone.
        runCatching { toneGen().startTone(if (contract) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_BEEP, 150) }
    }

    private fun tickBeep() {
        if (muted) return
        runCatching { toneGen().startTone(ToneGenerator.TONE_PROP_ACK, 60) }
    }

    private fun vibrateForPhase(contract: Boolean) {
        if (!vibrationEnabled) return
        val effect = if (contract) VibrationHelper.contractEffect() else VibrationHelper.relaxEffect()
        VibrationHelper.vibrate(this, effect)
    }

    private fun formatRemaining(ms: Long): String {
        // Rounds up so the display reaches 00:00 only when time is fully spent. For example, 61001
        // ms becomes 62 s and is shown as "01:02"; negative input is clamped to "00:00".
        val totalSec = ceil(ms.coerceAtLeast(0L) / 1000.0).toInt()
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format("%02d:%02d", m, s)
    }

    private fun startTraining() {
        running = true
        paused = false
        phaseIndex = -1
        nextPhase()
        // The first phase is already set up by nextPhase, so the ticker only has to track time
        // from here on.
        handler.post(ticker)
    }

    private fun nextPhase() {
        phaseIndex++
        if (phaseIndex >= phases.size) {
            // Finishing here is what ends a session that ran through all phases; an empty phase
            // list finishes immediately.
            finishTraining(completed = true)
            return
        }
        phaseStartElapsed = SystemClock.elapsedRealtime()
        val ph = phases[phaseIndex]
        phaseLabel.text = getString(if (ph.isContract) R.string.phase_contract else R.string.phase_relax)
        blockName.text = ph.blockName
        cycleCount.text = getString(R.string.cycle_of, ph.cycle, ph.total)
        ringView.fraction = 1f
        phaseSeconds.text = ph.durationSec.toString()
        if (countdownEnabled) {
            // Shows the remaining total at the phase boundary, before the first tick refines it.
            countdownOverlay.text = formatRemaining(totalMs - cumulativeBeforePhaseMs[phaseIndex])
        }
        lastCountdownSecond = -1
        beep(ph.isContract)
        vibrateForPhase(ph.isContract)
    }

    private val ticker = object : Runnable {
        override fun run() {
            // Once running is false the Runnable does not repost itself, so the loop ends even if
            // removeCallbacks missed a pending post.
            if (!running) return
            if (!paused) tick()
            // Keeps reposting while paused, so ticking resumes within 100 ms of unpausing.
            handler.postDelayed(this, 100L)
        }
    }

    private fun tick() {
        val ph = phases.getOrNull(phaseIndex) ?: return
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - phaseStartElapsed
        val phaseDurationMs = ph.durationSec * 1000L
        val remaining = phaseDurationMs - elapsed

        // The next phase takes its start time from now, not from the exact end of this phase.
        if (remaining <= 0L) {
            nextPhase()
            return
        }

        ringView.fraction = remaining.toFloat() / phaseDurationMs
        val secRemaining = ceil(remaining / 1000.0).toInt()
        phaseSeconds.text = secRemaining.toString()

        // Plays one short tick when the rounded-up remaining time first reaches 1 second. Phases
        // of 3 seconds or less get no tick.
        if (countdownEnabled && secRemaining == 1 && secRemaining != lastCountdownSecond && ph.durationSec > 3) {
            lastCountdownSecond = secRemaining
            tickBeep()
        }

        val overallElapsed = cumulativeBeforePhaseMs[phaseIndex] + elapsed
        overallElapsedMs = overallElapsed
        if (countdownEnabled) {
            countdownOverlay.text = formatRemaining(totalMs - overallElapsed)
        }
        // Progress is on a 0–1000 scale: 30000 ms elapsed of 120000 ms gives 250.
        val overallFraction = (overallElapsed.toFloat() / totalMs) * 1000f
        overallProgress.progress = overallFraction.toInt().coerceIn(0, 1000)
    }

    private fun togglePause() {
        paused = !paused
        if (paused) {
            pauseStartedElapsed = SystemClock.elapsedRealtime()
            pauseButton.text = getString(R.string.resume)
        } else {
            val pausedFor = SystemClock.elapsedRealtime() - pauseStartedElapsed
            // Example: a phase started at 10000, was paused at 12000 and resumed at 17000. It now
            // starts at 15000, so elapsed time at 17000 is 2000 ms, as it was at pause time.
            phaseStartElapsed += pausedFor
            pauseButton.text = getString(R.string.pause)
        }
    }

    private fun toggleMute() {
        muted = !muted
        muteButton.text = getString(if (muted) R.string.mute_off else R.string.mute_on)
    }

    private fun toggleVibration() {
        vibrationEnabled = !vibrationEnabled
        vibrateButton.text = getString(
            if (vibrationEnabled) R.string.vibration_on else R.string.vibration_off
        )
        // The vibration choice is saved, while mute applies only to this session.
        ScheduleStore.setVibrationEnabled(this, vibrationEnabled)
    }

    /**
     * Ставит идущую тренировку на паузу и открывает окно с предложением поддержать автора.
     */
    private fun onThanksClicked() {
        // The check avoids togglePause resuming an already paused session.
        if (running && !paused) {
            togglePause()
        }
        startActivity(Intent(this, DonateActivity::class.java))
    }

    private fun finishTraining(completed: Boolean) {
        // Stopping the loop first means no further tick can call nextPhase and finish a second
        // time.
        running = false
        handler.removeCallbacks(ticker)
        // The closing beep uses the relax tone and is silent when muted.
        beep(false)
        if (completed) {
            CompletionStore.recordCompletion(this)
            // Тренировка завершена штатно, значит напоминание больше не нужно.
            AlarmScheduler.cancelNag(this)
            Toast.makeText(this,
                getString(R.string.training_done, Protocols.formatDuration((totalMs / 1000).toInt())),
                Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this,
                getString(R.string.training_aborted),
                Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    // Отмечает, что экран тренировки сейчас виден.
    override fun onStart() {
        super.onStart()
        TrainingState.setActive(true)
    }

    /**
     * Clears the visible-training flag that onStart sets.
     */
    override fun onStop() {
        super.onStop()
        TrainingState.setActive(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the dialog avoids leaking its window after the activity is gone.
        abortDialog?.dismiss()
        abortDialog = null
        running = false
        handler.removeCallbacks(ticker)
        // Frees the native tone resources; a later beep would create a new generator through
        // toneGen.
        toneGenerator?.release()
        toneGenerator = null
    }
}
