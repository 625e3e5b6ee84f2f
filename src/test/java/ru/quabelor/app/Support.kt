/*
 * Top-level helpers shared by the Robolectric tests for opening screens, reading started intents,
 * advancing the main looper and inspecting shadow alarms. startMain and start build an activity
 * fully through setup.
 */
package ru.quabelor.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

// Общие шаги тестов: приложение, запуск экранов, часы и будильники.

fun app(): Application = RuntimeEnvironment.getApplication()

/** Главный экран, как его открывает лаунчер; уведомления уже разрешены. */
fun startMain(intent: Intent? = null): MainActivity {
    // Granted up front so that the main screen and posted notifications need no permission prompt.
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Defaults to the launcher intent; RemindersTest passes a notification's tap intent instead.
    val launch = intent ?: app().packageManager.getLaunchIntentForPackage(app().packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app(), cls)): T =
    Robolectric.buildActivity(cls, intent).setup().get()

/**
 * Consumes the queued intent, so a second call returns null unless another activity was started.
 */
fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/**
 * Advances the main looper's clock and runs every task that falls due meanwhile.
 */
fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun alarmManager(): ShadowAlarmManager =
    shadowOf(app().getSystemService(Context.ALARM_SERVICE) as AlarmManager)

fun alarms(action: String): List<ShadowAlarmManager.ScheduledAlarm> =
    alarmManager().scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }
