/*
 * Tests what happens when scheduled alarms fire, using Robolectric shadows of AlarmManager and
 * NotificationManager. The top-level helpers are shared with MainActivityTest: they find a pending
 * alarm by the "slot" extra of its intent and compare times loosely. fire triggers one alarm and
 * then drains the main looper so the delivered broadcast is handled before any assertion. The
 * tests cover the done and rest notices, a burn that fires with no call, and a burn postponed by a
 * call.
 */
package com.evsavel.focus

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowLooper
import kotlin.math.abs

/**
 * These are getters, so each access reads the current test's application and services.
 */
val app: Application get() = RuntimeEnvironment.getApplication()
val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

/**
 * Returns the first alarm whose intent carries the given slot, or null; a missing extra reads as
 * 0.
 */
fun alarm(slot: Int): ScheduledAlarm? =
    alarms.scheduledAlarms.find { shadowOf(it.operation).savedIntent.getIntExtra("slot", 0) == slot }

/**
 * The 3,000 ms margin absorbs clock time that passes between computing the expected value and
 * scheduling.
 */
fun assertNear(expected: Long, actual: Long) = assertTrue("$expected vs $actual", abs(expected - actual) < 3_000)

@RunWith(RobolectricTestRunner::class)
class DoneReceiverTest {
    // The !! fails the test when no alarm exists for the slot; idling the looper lets the receiver
    // run.
    private fun fire(slot: Int) { alarms.fireAlarm(alarm(slot)!!); ShadowLooper.idleMainLooper() }

    // Checks the done notice's channel, its texts and that tapping it opens MainActivity, and
    // checks the rest notice's channel.
    @Test fun doneAndRest() {
        Notifications.schedule(app, Notifications.SLOT_DONE, System.currentTimeMillis() + 1_000, "t", "x")
        Notifications.schedule(app, Notifications.SLOT_REST, System.currentTimeMillis() + 1_000, "r", "y")
        fire(Notifications.SLOT_DONE); fire(Notifications.SLOT_REST)
        val n = notes.getNotification(Notifications.ID_DONE)
        assertEquals(Notifications.CH_DONE, n.channelId)
        assertEquals("t", shadowOf(n).contentTitle); assertEquals("x", shadowOf(n).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals(Notifications.CH_REST, notes.getNotification(Notifications.ID_REST).channelId)
    }

    // Does what MainActivity.start does for the burn slot, so CallGuard and the alarm hold the
    // same time.
    private fun arm(at: Long) {
        CallGuard.armBurn(app, at, "b", "z"); Notifications.schedule(app, Notifications.SLOT_BURN, at, "b", "z")
    }

    // When the burn fires with no call, it posts its notice, resets burnAt to 0, removes the
    // pending done alarm and withdraws the away countdown.
    @Test fun burnWithNoCall() {
        val now = System.currentTimeMillis()
        Notifications.schedule(app, Notifications.SLOT_DONE, now + 60_000, "t", "x")
        Notifications.show(app, "a", "w", Notifications.ID_AWAY, countdownTo = now + 60_000)
        arm(now + 1_000); fire(Notifications.SLOT_BURN)
        val n = notes.getNotification(Notifications.ID_BURN)
        assertEquals("b", shadowOf(n).contentTitle); assertEquals("z", shadowOf(n).contentText)
        assertEquals(0L, CallGuard.burnAt(app))
        assertNull(alarm(Notifications.SLOT_DONE))
        assertNull(notes.getNotification(Notifications.ID_AWAY))
    }

    // During MODE_IN_CALL no burn notice appears and the alarm moves about 10,000 ms ahead. After
    // the call ends, it is still withheld and moved to lastCallAt + GRACE, with burnAt following.
    @Test fun callHoldsBurnBack() {
        val audio = app.getSystemService(AudioManager::class.java)
        arm(System.currentTimeMillis() + 1_000)
        audio.mode = AudioManager.MODE_IN_CALL; fire(Notifications.SLOT_BURN)
        assertNull(notes.getNotification(Notifications.ID_BURN))
        // assertNear is used because the new time is computed from the clock when the alarm fires.
        assertNear(System.currentTimeMillis() + 10_000, alarm(Notifications.SLOT_BURN)!!.triggerAtTime)
        audio.mode = AudioManager.MODE_NORMAL; fire(Notifications.SLOT_BURN)
        assertNull(notes.getNotification(Notifications.ID_BURN))
        val at = CallGuard.lastCallAt(app) + CallGuard.GRACE
        assertEquals(at, alarm(Notifications.SLOT_BURN)!!.triggerAtTime); assertEquals(at, CallGuard.burnAt(app))
    }
}
