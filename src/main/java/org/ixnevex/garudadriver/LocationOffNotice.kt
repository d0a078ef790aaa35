package org.ixnevex.garudadriver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The "turn location on" notification the watchdog posts when no location provider is enabled. */
object LocationOffNotice {
    private const val channelId = "garuda-location-off"
    /**
     * A fixed id lets show find its own notice and clear cancel it.
     */
    private const val noticeId = 4711

    /** Posts the notice; true only when it was newly posted, false while it is already up. */
    fun show(context: Context): Boolean {
        val nm = manager(context)
        // Already showing: not reposted, so the user is not alerted again.
        if (nm.activeNotifications.any { it.id == noticeId }) return false
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from O. Creating an existing one again keeps the importance
            // the user chose.
            nm.createNotificationChannel(
                NotificationChannel(channelId, context.getString(R.string.location_off_channel), NotificationManager.IMPORTANCE_HIGH)
            )
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        val notice = builder
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.location_off_title))
            .setContentText(context.getString(R.string.location_off_text))
            .build()
        // Returns true even when notifications are turned off. canNotify tells callers that.
        nm.notify(noticeId, notice)
        return true
    }

    /** Takes the notice down, so the next show posts it again. */
    fun clear(context: Context) = manager(context).cancel(noticeId)

    /**
     * False when the user has turned this app's notifications off.
     */
    fun canNotify(context: Context): Boolean = manager(context).areNotificationsEnabled()

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
