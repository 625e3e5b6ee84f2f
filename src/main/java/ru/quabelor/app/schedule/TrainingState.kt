package ru.quabelor.app.schedule

/** Виден ли сейчас экран тренировки: пока виден, повтор напоминания не показывается. */
object TrainingState {

    @Volatile
    private var active = false

    fun setActive(value: Boolean) {
        active = value
    }

    fun isActive(): Boolean = active
}
