/*
 * Holds the channel, notification-id and alarm-slot constants for the app. show posts a
 * notification after making sure both channels exist, with an optional countdown. schedule turns a
 * slot into a broadcast PendingIntent for DoneReceiver carrying slot, title and text. It replaces
 * any earlier alarm for that slot.
 */
package com.evsavel.focus

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object Notifications {
    const val CH_DONE = "fry_done"
    const val CH_REST = "fry_rest"
    const val ID_DONE = 1
    const val ID_AWAY = 2
    const val ID_BURN = 3
    const val ID_REST = 4
    /**
     * Slot values also serve as PendingIntent request codes, so each slot holds at most one alarm;
     * they are separate from the notification ids.
     */
    const val SLOT_DONE = 7
    const val SLOT_BURN = 8
    const val SLOT_REST = 9

    fun ensureChannel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // Each channel is created only when absent, and show calls this on every post.
        if (nm.getNotificationChannel(CH_DONE) == null)
            nm.createNotificationChannel(NotificationChannel(CH_DONE, "出锅提醒", NotificationManager.IMPORTANCE_HIGH))
        if (nm.getNotificationChannel(CH_REST) == null)
            nm.createNotificationChannel(NotificationChannel(CH_REST, "休息提醒", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun cancel(c: Context, id: Int) {
        c.getSystemService(NotificationManager::class.java).cancel(id)
    }

    // countdownTo>0：通知以倒计时显示，到点后自动消失
    fun show(c: Context, title: String, text: String, id: Int, ch: String = CH_DONE, countdownTo: Long = 0L) {
        ensureChannel(c)
        // Tapping the notification opens MainActivity; SINGLE_TOP reuses the instance if it is
        // already on top.
        val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val b = Notification.Builder(c, ch)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
            .setAutoCancel(true).setContentIntent(open)
        if (countdownTo > 0L) {
            b.setWhen(countdownTo).setShowWhen(true)
             .setUsesChronometer(true).setChronometerCountDown(true)
             .setTimeoutAfter((countdownTo - System.currentTimeMillis()).coerceAtLeast(1000L))
        }
        // A SecurityException is swallowed, so the notification is simply not posted.
        try { c.getSystemService(NotificationManager::class.java).notify(id, b.build()) } catch (_: SecurityException) {}
    }

    /**
     * The same slot yields the same PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
     * That lets cancel match an earlier alarm.
     */
    private fun pi(c: Context, slot: Int, title: String = "", text: String = ""): PendingIntent =
        PendingIntent.getBroadcast(c, slot, Intent(c, DoneReceiver::class.java)
            .putExtra("slot", slot).putExtra("title", title).putExtra("text", text),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // 到点由 DoneReceiver 处理；atMillis<=0 时只取消已有闹钟
    fun schedule(c: Context, slot: Int, atMillis: Long, title: String, text: String) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val p = pi(c, slot, title, text)
        // Cancelling first makes a non-positive time a pure cancel. setAndAllowWhileIdle may fire
        // during Doze, but the system can defer its exact moment.
        am.cancel(p)
        if (atMillis > 0) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, p)
    }
}
