/*
 * Drives MainActivity through its buttons and lifecycle and checks the resulting alarms and
 * notices with helpers from DoneReceiverTest.kt. Children 0, 1 and 2 of root are the minutes
 * field, the start button and the clear button, in the order onCreate adds them. Reordering those
 * views breaks these lookups.
 */
package com.evsavel.focus

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup takes the activity through create, start and resume, so the views exist when each test
     * begins.
     */
    private val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val root get() = ctl.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
    private val field get() = root.getChildAt(0) as EditText

    private fun fry(min: String) { field.setText(min); (root.getChildAt(1) as Button).performClick() }
    /**
     * Reads the "text" extra saved in the slot's alarm intent.
     */
    private fun text(slot: Int) = shadowOf(alarm(slot)!!.operation).savedIntent.getStringExtra("text")

    @Test fun startSchedulesDoneAndBurn() {
        val now = System.currentTimeMillis()
        fry("25")
        assertNear(now + 25 * 60_000, alarm(Notifications.SLOT_DONE)!!.triggerAtTime)
        assertEquals("这一锅薯条炸好了，快回来收！", text(Notifications.SLOT_DONE))
        // Worked case: 25 minutes plus the 2-minute BURN gives 27 minutes.
        assertNear(now + 27 * 60_000, alarm(Notifications.SLOT_BURN)!!.triggerAtTime)
        assertEquals(alarm(Notifications.SLOT_BURN)!!.triggerAtTime, CallGuard.burnAt(app))
        assertEquals("薯条没及时收，炸糊了", text(Notifications.SLOT_BURN))
    }

    @Test fun emptyFieldSchedulesNothing() {
        fry("")
        assertEquals("请输入分钟数", field.error)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    /**
     * A stop with nothing armed posts no notice. After frying, a stop posts it with `when` at the
     * done time, and restarting clears both the notice and leftAt.
     */
    @Test fun leaveAndComeBack() {
        ctl.pause().stop()
        assertNull(notes.getNotification(Notifications.ID_AWAY))
        ctl.restart().resume(); fry("25"); ctl.pause().stop()
        assertEquals(CallGuard.burnAt(app) - MainActivity.BURN, notes.getNotification(Notifications.ID_AWAY).`when`)
        ctl.restart().resume()
        assertNull(notes.getNotification(Notifications.ID_AWAY)); assertEquals(0L, CallGuard.leftAt(app))
    }

    /**
     * Clearing removes the done and burn alarms, resets burnAt, and schedules the rest reminder
     * 300,000 ms ahead.
     */
    @Test fun clearSchedulesRest() {
        fry("25"); (root.getChildAt(2) as Button).performClick()
        assertNull(alarm(Notifications.SLOT_DONE)); assertNull(alarm(Notifications.SLOT_BURN))
        assertEquals(0L, CallGuard.burnAt(app))
        assertNear(System.currentTimeMillis() + 5 * 60_000, alarm(Notifications.SLOT_REST)!!.triggerAtTime)
    }
}
