/*
 * Shows and clears a single high-priority notification saying Bluetooth is off, with an action
 * that opens the system request to turn it on. showBluetoothDisabledNotification first makes sure
 * the status channel exists with the current name and importance, then skips posting if an entry
 * with the same id is already in the shade, and otherwise posts. cancelBluetoothNotification
 * removes the entry by the same fixed id.
 */
package it.syvelio.android.brc.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.notification.StatusBarNotification
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import it.syvelio.android.brc.lexter.cipherlabrs30.R

object NotificationHelper {

    /**
     * Shared by show, cancel and the duplicate check; posting again with this id replaces the
     * entry instead of adding a second one.
     */
    private const val STATUS_NOTIFICATION_ID = 2836

    /**
     * Channel ids are scoped by package, so package "a.b" with suffix "BRC_STATUS" gives
     * "a.b.BRC_STATUS"; the builder must use the same suffix as createStatusChannel, or the
     * notification targets a channel that was never created.
     */
    private fun prefixChannelId(context: Context, suffix: String): String {
        return "${context.packageName}.${suffix}"
    }

    private fun createStatusChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before O, no channels.
            val channelId = prefixChannelId(context, "BRC_STATUS")
            ensureChannel(context, channelId, context.getString(R.string.lbl_channel_name_service_status), NotificationManager.IMPORTANCE_HIGH)
        }
    }

    fun showBluetoothDisabledNotification(context: Context) {
        // On O and later a notification posted to a channel that does not exist is not shown, so
        // the channel is ensured before anything is posted.
        createStatusChannel(context)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // API 23 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // activeNotifications exists only from M onward; on older versions this check is
            // skipped and notify simply replaces any entry with the same id.
            val statusBarNotifications = notificationManager.activeNotifications
            var existingShadeEntry: StatusBarNotification? = null
            for (sbn in statusBarNotifications) {
                if (sbn.id == STATUS_NOTIFICATION_ID) {
                    existingShadeEntry = sbn
                    break
                }
            }
            // If notification already showing, bail.
            if (null != existingShadeEntry) {
                return
            }
        }

        // With FLAG_UPDATE_CURRENT, every call reuses the PendingIntent for request code 42 and
        // updates it, rather than creating a new one.
        val turnOnPi = PendingIntent.getActivity(
            context,
            42,
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // An icon resource of 0 leaves the action without an icon.
        val turnOnAction = NotificationCompat.Action.Builder(
            0,
            context.getString(R.string.lbl_enable),
            turnOnPi
        ).build()

        val notificationBuilder =
            NotificationCompat.Builder(context, prefixChannelId(context, "BRC_STATUS")).apply {
                setSmallIcon(R.drawable.ic_notification_small)
                setContentTitle(context.getString(android.R.string.dialog_alert_title))
                setContentText(context.getString(R.string.lbl_notification_bluetooth_disabled_text))
                setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                addAction(turnOnAction)
            }

        notificationManager.notify(STATUS_NOTIFICATION_ID, notificationBuilder.build())
    }

    fun cancelBluetoothNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(STATUS_NOTIFICATION_ID)
    }

    /**
     * Creates the channel, or updates it when the stored name or importance differs from the
     * requested one; a null importance means IMPORTANCE_MAX, and below O nothing is done.
     */
    private fun ensureChannel(
        context: Context,
        channelId: String,
        channelName: String,
        importance: Int?
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationImportance =
                importance ?: NotificationManager.IMPORTANCE_MAX

            val notificationChannel = notificationManager.getNotificationChannel(channelId)
            if (null == notificationChannel ||
                !channelName.contentEquals(notificationChannel.name) ||
                notificationChannel.importance != notificationImportance
            ) {
                // When a channel already exists, that same object is resubmitted with only its
                // name changed, so its other settings carry over; a new channel is built only when
                // none exists.
                notificationManager.createNotificationChannel(
                    // an existing channel is submitted again under the current name
                    notificationChannel?.apply { name = channelName }
                        ?: NotificationChannel(
                            channelId,
                            channelName,
                            notificationImportance
                        )
                )
            }
        }
    }

}
