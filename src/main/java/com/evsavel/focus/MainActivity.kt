/*
 * Lets the user enter a frying time in minutes and schedules a done reminder plus a burn reminder
 * BURN later. The burn time and its texts also go to CallGuard. Clearing withdraws both reminders
 * and schedules a rest reminder REST ahead. onStop reads the stored burn time to post a countdown
 * notice while the screen is away, and onStart removes that notice on return.
 */
package com.evsavel.focus

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

// 主界面：开炸排好出锅与糊锅提醒，收锅后排休息提醒。
class MainActivity : Activity() {
    /**
     * Minutes input read by start; assigned in onCreate, so it is always set before any click can
     * reach start.
     */
    private lateinit var min: EditText

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Without this permission every reminder is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        min = EditText(this).apply { hint = "分钟"; inputType = InputType.TYPE_CLASS_NUMBER }
        val go = Button(this).apply { text = "开炸"; setOnClickListener { start() } }
        val off = Button(this).apply {
            text = "收锅"; setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear, 0, 0, 0)
            setOnClickListener { clear() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg))
            addView(min); addView(go); addView(off)
        })
    }

    private fun start() {
        // Empty or non-numeric text becomes 0 and takes the error branch, so nothing is scheduled,
        // e.g. "" gives 0.
        val m = min.text.toString().toLongOrNull() ?: 0L
        if (m <= 0L) { min.error = "请输入分钟数"; return }
        // For example, 25 minutes puts done at now + 1,500,000 ms.
        val done = System.currentTimeMillis() + m * 60_000
        Notifications.schedule(this, Notifications.SLOT_DONE, done, "出锅啦！", "这一锅薯条炸好了，快回来收！")
        val burn = done + BURN; val t = "糊锅啦！"; val x = "薯条没及时收，炸糊了"
        // CallGuard receives the same time as the burn alarm, so burnAt matches that alarm's
        // trigger time, which onStop depends on.
        CallGuard.armBurn(this, burn, t, x); Notifications.schedule(this, Notifications.SLOT_BURN, burn, t, x)
    }

    private fun clear() {
        // Time 0 with empty texts withdraws a slot; afterwards neither alarm remains and burnAt
        // reads 0.
        CallGuard.armBurn(this, 0L, "", ""); Notifications.schedule(this, Notifications.SLOT_BURN, 0L, "", "")
        Notifications.schedule(this, Notifications.SLOT_DONE, 0L, "", "")
        Notifications.schedule(this, Notifications.SLOT_REST, System.currentTimeMillis() + REST, "休息好啦", "歇够了，再来一锅吧")
    }

    override fun onStart() {
        super.onStart()
        // A positive leftAt means onStop posted the away notice, so both the mark and the notice
        // are cleared together.
        if (CallGuard.leftAt(this) > 0) { CallGuard.clearLeft(this); Notifications.cancel(this, Notifications.ID_AWAY) }
    }

    // done is derived from burnAt, so it holds when the activity is made anew; with nothing armed it lies in the past.
    override fun onStop() {
        super.onStop()
        val done = CallGuard.burnAt(this) - BURN
        if (done > System.currentTimeMillis() && CallGuard.markLeft(this))
            // The countdown runs to the done time; for a 25-minute batch that is burnAt minus
            // 120,000 ms.
            Notifications.show(this, "薯条还在锅里", "离出锅还有", Notifications.ID_AWAY, countdownTo = done)
    }

    companion object {
        /**
         * 120,000 ms; REST below is 300,000 ms.
         */
        const val BURN = 2 * 60_000L // 出锅后多久算糊
        const val REST = 5 * 60_000L
    }
}
