/*
 * Tracks phone-call state and defers the burn reminder around calls. It reads the audio mode to
 * detect ringing or an active call, and keeps timestamps and the armed burn alarm in one private
 * preferences file. armBurn stores the time, title and text, and delayBurn reuses them to
 * reschedule the same reminder.
 */
package com.evsavel.focus

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager

// 通话保护：来电、通话中或通话刚结束时，把收锅提醒顺延。
object CallGuard {
    private const val P = "fry_guard"
    /**
     * Example: a call marked at 100000 pushes the burn reminder to 130000.
     */
    const val GRACE = 30_000L // 最近一次通话后到真正收锅提醒之间的缓冲

    fun inCall(c: Context): Boolean {
        val m = (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        return m == AudioManager.MODE_RINGTONE || m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION
    }

    private fun p(c: Context): SharedPreferences = c.getSharedPreferences(P, Context.MODE_PRIVATE)

    fun lastCallAt(c: Context): Long = p(c).getLong("last", 0L)
    fun markCall(c: Context) = p(c).edit().putLong("last", System.currentTimeMillis()).apply()

    /**
     * Uses commit, so the write finishes before returning and the result says whether it
     * succeeded; the other writes here use apply.
     */
    fun markLeft(c: Context): Boolean = p(c).edit().putLong("left", System.currentTimeMillis()).commit()
    fun leftAt(c: Context): Long = p(c).getLong("left", 0L)
    fun clearLeft(c: Context) = p(c).edit().remove("left").apply()

    // 暂存计划信息，用于通话顺延时原样重排
    fun armBurn(c: Context, at: Long, title: String, text: String) {
        p(c).edit().putLong("burnAt", at).putString("bt", title).putString("bx", text).apply()
    }
    fun burnAt(c: Context): Long = p(c).getLong("burnAt", 0L)

    fun delayBurn(c: Context, at: Long) {
        // A burnAt of zero or less means nothing is armed (armBurn with 0 disarms), so there is
        // nothing to delay.
        val sp = p(c); if (sp.getLong("burnAt", 0L) <= 0L) return
        sp.edit().putLong("burnAt", at).apply()
        // Passes the stored title and text so the rescheduled alarm shows the same content; a null
        // falls back to empty strings.
        Notifications.schedule(c, Notifications.SLOT_BURN, at,
            sp.getString("bt", "") ?: "", sp.getString("bx", "") ?: "")
    }
}
