package org.ixnevex.garudadriver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Wakes the uploader while a trip is tracked, even in doze or after the process was killed. */
class WakeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The process may have started just for this alarm, so the core gets a context first.
        UploaderCore.ensureContext(context)
        UploaderCore.onWakeAlarm()
        // One-shot alarms: each wake arms the next while the trip goes on.
        if (UploaderCore.isTracking()) schedule(context)
    }

    companion object {
        private const val delayMs = 5 * 60 * 1000L

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Fires in doze too, though Android may delay it and limits how often it fires. It is
            // wall-clock based, so a clock change shifts the wake.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent(context))
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pendingIntent(context))
        }

        /**
         * The same request code and intent every time, so schedule replaces the pending alarm and
         * cancel finds it. FLAG_IMMUTABLE is required on newer Android versions.
         */
        private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, WakeAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
