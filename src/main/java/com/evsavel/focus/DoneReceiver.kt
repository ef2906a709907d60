/*
 * Handles the alarms set by Notifications.schedule, choosing the action from the "slot" extra. The
 * rest slot posts on the rest channel. The burn slot is delayed while a call is active or recently
 * ended; otherwise it disarms and posts. Any other slot posts the done notification.
 */
package com.evsavel.focus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "出锅啦！"
        val text = intent.getStringExtra("text") ?: "这一锅薯条炸好了，快回来收！"
        when (intent.getIntExtra("slot", Notifications.SLOT_DONE)) {
            Notifications.SLOT_REST -> Notifications.show(context, title, text, Notifications.ID_REST, Notifications.CH_REST)
            Notifications.SLOT_BURN -> {
                val now = System.currentTimeMillis()
                // While a call is active, it records the call and retries in 10 s, and keeps doing
                // so until the call ends.
                if (CallGuard.inCall(context)) { CallGuard.markCall(context); CallGuard.delayBurn(context, now + 10_000); return }
                val last = CallGuard.lastCallAt(context)
                // 通话宽限：通话刚结束不久→推迟到宽限期满
                if (last + CallGuard.GRACE > now + 1_000) { CallGuard.delayBurn(context, last + CallGuard.GRACE); return }
                // Clears the stored burn plan and cancels any pending done-slot alarm, since a
                // time of 0 only cancels.
                CallGuard.armBurn(context, 0L, "", ""); Notifications.schedule(context, Notifications.SLOT_DONE, 0L, "", "")
                Notifications.cancel(context, Notifications.ID_AWAY)
                Notifications.show(context, title, text, Notifications.ID_BURN)
            }
            else -> Notifications.show(context, title, text, Notifications.ID_DONE)
        }
    }
}
