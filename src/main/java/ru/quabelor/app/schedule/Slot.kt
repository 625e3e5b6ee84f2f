package ru.quabelor.app.schedule

/** Одно время напоминания о тренировке. */
data class Slot(val hour: Int, val minute: Int, val enabled: Boolean)
