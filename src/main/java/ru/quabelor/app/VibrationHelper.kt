package ru.quabelor.app

import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Вибрация для ТРЕНИРОВКИ через ВСЕ доступные вибромоторы.
 *
 * `VibratorManager.getDefaultVibrator()` возвращает только основной мотор,
 * поэтому дополнительно перебираем `vibratorIds` и legacy `VIBRATOR_SERVICE`.
 * При наличии usage (API 33+) вибрация запускается с системными `VibrationAttributes`.
 *
 * Паттерны в ms.
 */
object VibrationHelper {

    // --- Тайминги паттернов «сжатие» / «расслабление», мс ---
    private const val CONTRACT_MS = 300L
    private const val RELAX_FIRST_MS = 200L
    private const val RELAX_SECOND_MS = 200L
    private const val RELAX_GAP_MS = 100L

    data class Target(val label: String, val vibrator: Vibrator)

    /**
     * Все моторы устройства: `VibratorManager.getDefaultVibrator()` + каждый в
     * `getVibratorIds()` + legacy `VIBRATOR_SERVICE`, без дублей.
     */
    fun targets(context: Context): List<Target> {
        val result = mutableListOf<Target>()
        /**
         * VibratorManager exists only from API 31; below that the list holds at most the legacy
         * vibrator.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            if (vm != null) {
                vm.defaultVibrator?.let { result += Target("defaultVibrator", it) }
                val ids = vm.vibratorIds
                for (id in ids) {
                    vm.getVibrator(id)?.let { result += Target("vibratorId=$id", it) }
                }
            }
        }
        /**
         * The legacy service is queried on every API level; on 31+ it is usually the same object
         * as the default one and is dropped by the dedupe below.
         */
        @Suppress("DEPRECATION")
        val legacy = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        legacy?.let { result += Target("legacy VIBRATOR_SERVICE", it) }
        // Убираем дубли (default == vibratorIds[N], legacy == default и т.п.).
        // Сравниваем по идентичности объекта.
        return result.distinctBy { System.identityHashCode(it.vibrator) }
    }

    fun vibrators(context: Context): List<Vibrator> = targets(context).map { it.vibrator }

    private fun attributes(usage: Int?): VibrationAttributes? =
        if (usage == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) null
        else VibrationAttributes.Builder().setUsage(usage).build()

    /**
     * Вибрация одним Target (для отдельного теста каждого мотора).
     * @param usage тип использования VibrationAttributes; учитывается только с API 33
     * @return true, если вызов прошёл без исключения
     */
    fun vibrateOn(
        target: Target,
        effect: VibrationEffect,
        usage: Int?
    ): Boolean = try {
        val attrs = attributes(usage)
        if (attrs != null) target.vibrator.vibrate(effect, attrs)
        else target.vibrator.vibrate(effect)
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Вибрация ВСЕМИ найденными моторами через [targets].
     * @param usage тип использования; null = без атрибутов.
     * @return количество успешно вызванных таргетов.
     */
    fun vibrate(context: Context, effect: VibrationEffect, usage: Int? = VibrationAttributes.USAGE_ALARM): Int {
        // Counts only targets whose vibrate call did not throw; with no motors found this returns
        // 0. Usage defaults to alarm, and null sends the effect without attributes.
        return targets(context).count { vibrateOn(it, effect, usage) }
    }

    /** Снять вибрацию со ВСЕХ таргетов (на случай зависшей waveform). */
    fun cancel(context: Context) {
        targets(context).forEach {
            // A throwing cancel is ignored so every other motor still gets cancelled.
            try {
                it.vibrator.cancel()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Timings start with a 0 ms step at amplitude 0, so the motor starts at once and runs 300 ms
     * at full strength; repeat -1 plays it once.
     */
    fun contractEffect(): VibrationEffect =
        VibrationEffect.createWaveform(longArrayOf(0, CONTRACT_MS), intArrayOf(0, 255), -1)

    /**
     * Two 200 ms pulses at full strength with a 100 ms pause: 0 + 200 + 100 + 200 = 500 ms in all.
     */
    fun relaxEffect(): VibrationEffect =
        VibrationEffect.createWaveform(
            longArrayOf(0, RELAX_FIRST_MS, RELAX_GAP_MS, RELAX_SECOND_MS),
            intArrayOf(0, 255, 0, 255),
            -1
        )

    // --- Разные форматы для теста "какой контур реально доступен" ---

    /** One-shot на [durationMs] мс с амплитудой [amplitude] (1..255, -1 авто). */
    fun oneShot(durationMs: Long, amplitude: Int = VibrationEffect.DEFAULT_AMPLITUDE): VibrationEffect =
        VibrationEffect.createOneShot(durationMs, amplitude)

    /** Предустановленный эффект HEAVY_CLICK (5). */
    fun heavyClick(): VibrationEffect = predefined(VibrationEffect.EFFECT_HEAVY_CLICK)

    /** Waveform с явными таймингами и амплитудами. */
    fun waveform(
        timings: LongArray,
        amplitudes: IntArray
    ): VibrationEffect = VibrationEffect.createWaveform(timings, amplitudes, -1)

    /** Предустановленный эффект API 29 (click, double click, heavy click, tick). */
    // createPredefined() доступен только с API 29; ниже — обычный one-shot на 200 мс.
    fun predefined(effect: Int): VibrationEffect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VibrationEffect.createPredefined(effect)
        else oneShot(200L, 255)
}
