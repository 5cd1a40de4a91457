/*
 * A started, never bound foreground service tied to partner duty. startDutyService starts it with
 * a status-text extra, each start re-posts one ongoing low-importance notification under a fixed
 * id with that text, and stopDutyService stops it. It declares the location foreground type, but
 * the service itself does no location work.
 */
package com.example.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.R

/**
 * Keeps the partner's duty running in the foreground while online, with a notification that
 * shows the duty status.
 */
class BuddyLocationForegroundService : Service() {

    /**
     * Binding is not supported; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart by the system delivers a null intent, and a start may omit the extra;
        // either way the notification text is empty.
        val statusText = intent?.getStringExtra(EXTRA_STATUS_TEXT).orEmpty()
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Partner duty", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.partner_online_status))
            .setContentText(statusText)
            .setOngoing(true)
            .build()
        // This must run promptly after startForegroundService, or the system stops the app. The
        // location type passed here has to match the type declared for the service in the
        // manifest.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // comes with a null intent, as handled above.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "partner_duty"
        private const val NOTIFICATION_ID = 4101
        const val EXTRA_STATUS_TEXT = "status_text"

        /**
         * On API 26 and later this calls startForegroundService, and on older versions plain
         * startService.
         */
        fun startDutyService(context: Context, statusText: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, BuddyLocationForegroundService::class.java).putExtra(EXTRA_STATUS_TEXT, statusText)
            )
        }

        fun stopDutyService(context: Context) {
            context.stopService(Intent(context, BuddyLocationForegroundService::class.java))
        }
    }
}
