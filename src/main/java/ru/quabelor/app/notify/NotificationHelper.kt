/*
 * Posts the training and tip reminder notifications, each on its own channel and with a fixed ID,
 * so a newer one replaces a shown one of the same kind. Both show methods create the channels
 * first, then build a PendingIntent that opens MainActivity, then post through
 * NotificationManagerCompat. The training reminder also adds an open_picker extra for the
 * activity, while the tip reminder shows the text it is given.
 */
package ru.quabelor.app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.quabelor.app.MainActivity
import ru.quabelor.app.R

object NotificationHelper {

    const val CHANNEL_TRAINING = "training_reminders"
    const val CHANNEL_TIPS = "tips_reminders"

    private const val NOTIF_ID_TRAINING = 1
    private const val NOTIF_ID_TIPS = 2

    /**
     * Creating a channel whose ID already exists does not add a second one, so calling this before
     * every post is harmless.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TRAINING,
                "Напоминания о тренировке",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TIPS,
                "Подсказки по технике",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    fun showTrainingReminder(context: Context) {
        ensureChannels(context)
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP brings an existing
        // MainActivity to the top instead of stacking another copy.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_picker", true)
        }
        // Using the notification ID as request code keeps the two PendingIntents distinct, and
        // UPDATE_CURRENT refreshes the extras of an earlier one with the same code.
        val pi = PendingIntent.getActivity(
            context,
            NOTIF_ID_TRAINING,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif: Notification = NotificationCompat.Builder(context, CHANNEL_TRAINING)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.notif_training_title))
            .setContentText(context.getString(R.string.notif_training_text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIF_ID_TRAINING, notif)
    }

    fun showTipReminder(context: Context, tipText: String) {
        ensureChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            context,
            NOTIF_ID_TIPS,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // tipText fills both the collapsed line and the BigTextStyle body, so a long tip can be
        // read in full when expanded.
        val notif: Notification = NotificationCompat.Builder(context, CHANNEL_TIPS)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.notif_tip_title))
            .setContentText(tipText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(tipText))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIF_ID_TIPS, notif)
    }
}
