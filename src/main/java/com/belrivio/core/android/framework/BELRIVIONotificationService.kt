/*
 * Singleton that shows connection and upgrade notifications on behalf of a foreground Service.
 * initialize must run first: it stores the service and connection manager and, on Android O and
 * later, creates a low-importance permanent channel and a high-importance alert channel. Until
 * then, every public method does nothing, because context and connectionManager are still null.
 * The permanent notification is posted through startForeground, so it also keeps the service in
 * the foreground. Alerts use fixed ids, so a repeat replaces the earlier one. The nested receivers
 * send notification actions back to the connection manager.
 */
package com.belrivio.core.android.framework

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.belrivio.android.R
import com.belrivio.core.android.firmwareupgrade.SoftwareUpgradeActivity
import com.belrivio.core.shared.device.BluetoothDeviceMacAddress
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException

object BELRIVIONotificationService {

	/**
	 * Serves both as the Context for building notifications and as the service that is put into or
	 * taken out of the foreground.
	 */
	private var context: Service? = null
	private var connectionManager: BELRIVIOConnectionManager? = null

	private const val NOTIFICATION_ID: String = "BelrivioConnectedStatusNotificationID"
	private const val PERMANENT_NOTIFICATION_CHANNEL_ID: String =
		"PermanentBelrivioAccessibilityNotifications"
	private const val ALERT_NOTIFICATION_CHANNEL_ID: String =
		"AlertBelrivioAccessibilityNotifications"

	/**
	 * A fixed id means reposting replaces the visible alert;
	 * hideUpgradeDoneNotificationAndDisconnect cancels by this same id.
	 */
	private const val UPDATE_NOTIFICATION_ID = 9875
	private const val DISCONNECT_NOTIFICATION_ID = 9876

	fun initialize(context: Service, connectionManager: BELRIVIOConnectionManager) {
		this.context = context
		this.connectionManager = connectionManager
		buildNotificationChannels()
	}

	private fun buildNotificationChannels() {
		// Notification channels exist only from Android O; older versions fall back on each
		// builder's priority.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			createChannel(context?.getString(R.string.permanent_channel_name), context?.getString(R.string.permanent_channel_description),
					NotificationManager.IMPORTANCE_LOW,PERMANENT_NOTIFICATION_CHANNEL_ID)
			createChannel(context?.getString(R.string.alert_channel_name), context?.getString(R.string.alert_channel_description),
					NotificationManager.IMPORTANCE_HIGH,ALERT_NOTIFICATION_CHANNEL_ID)
		}
	}

	private fun createChannel(name : String?, descriptionText : String?, importance : Int, channelId : String) {
		// Reached only from initialize, after context has been set.
		val mNotificationManager =
			context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val channel = NotificationChannel(channelId, name, importance)
		channel.description = descriptionText
		channel.setShowBadge(false)
		mNotificationManager.createNotificationChannel(channel)
	}

	fun showPermanentNotification(isConnected: Boolean) {
		// The connected notification has no tap action; the disconnected one sends a broadcast to
		// ConnectReceiver.
		if (isConnected) {
			buildNotificationWithIntent(
					null,
					R.string.notification_title_connected,
					R.string.notification_text_connected,
					R.drawable.belrivio_ic_correct
			)
		} else {
			// Same request code and target as in showDisconnectedNotification, so both
			// notifications share one PendingIntent, which FLAG_UPDATE_CURRENT keeps up to date.
			val pendingIntent = PendingIntent.getBroadcast(
				context,
				0,
				Intent(context, ConnectReceiver::class.java),
					PendingIntent.FLAG_UPDATE_CURRENT)
			buildNotificationWithIntent(
					pendingIntent,
					R.string.notification_title_disconnected,
					R.string.notification_text_disconnected,
					R.drawable.belrivio_ic_error
			)
		}
	}

	private fun buildNotificationWithIntent(pending: PendingIntent?, titleValue: Int, textValue: Int, icon : Int) {
		context?.let { nonNullContext ->
		val builder = NotificationCompat.Builder(nonNullContext, PERMANENT_NOTIFICATION_CHANNEL_ID)
		builder.priority = NotificationCompat.PRIORITY_MIN
		// Ongoing keeps it from being swiped away, and alert-once stops a connection-state update
		// from sounding again.
		builder.setOngoing(true)
				.setOnlyAlertOnce(true)
		val title = nonNullContext.getString(titleValue)
		val text = nonNullContext.getString(textValue)
		builder.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(icon)
				.setStyle(NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(pending)
		// Always id 1, so switching between connected and disconnected replaces the same
		// foreground notification instead of adding another.
		context?.startForeground(1, builder.build())
			}
	}

	fun hidePermanentNotification() {
		// Passing true also removes the permanent notification.
		context?.stopForeground(true)
	}

	fun showDisconnectedNotification() {
		context?.let { nonNullContext ->
			val pendingIntent = PendingIntent.getBroadcast(
				nonNullContext,
				0,
				Intent(nonNullContext, ConnectReceiver::class.java),
					PendingIntent.FLAG_UPDATE_CURRENT)
			val builder = NotificationCompat.Builder(nonNullContext,ALERT_NOTIFICATION_CHANNEL_ID)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentText(nonNullContext.getString(R.string.notification_title_disconnected))
					.setSmallIcon(R.drawable.belrivio_ic_error)
					.setColor(ContextCompat.getColor(nonNullContext, R.color.belrivio_red))
					.setTimeoutAfter(5_000L)
					.setAutoCancel(true)
					.addAction(R.drawable.belrivio_ic_error, nonNullContext.getString(R.string.menu_connect), pendingIntent)

			with(NotificationManagerCompat.from(nonNullContext)) {
				notify(DISCONNECT_NOTIFICATION_ID, builder.build())
			}
		}
	}

	fun showUpgradeDoneNotification(device : BELRIVIODevice) {
		context?.let { nonNullContext ->
			val upgradeIntent = Intent(nonNullContext, SoftwareUpgradeActivity::class.java)
			upgradeIntent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
			val pendingUpgradeIntent = PendingIntent.getActivity(
				nonNullContext,
				0,
				upgradeIntent,
					PendingIntent.FLAG_UPDATE_CURRENT)

			//The device address is passed as the intent action, so the receiver knows which device to disconnect.
			val disconnectIntent = Intent(nonNullContext, DisconnectReceiver::class.java)
			// Because PendingIntent matching includes the action, each device address gets its own
			// PendingIntent rather than overwriting another device's.
			disconnectIntent.action = device.address.toString()
			val pendingDisconnectIntent = PendingIntent.getBroadcast(
					nonNullContext,
					0,
					disconnectIntent,
					PendingIntent.FLAG_UPDATE_CURRENT)

			val builder = NotificationCompat.Builder(nonNullContext,ALERT_NOTIFICATION_CHANNEL_ID)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentText(nonNullContext.getString(R.string.firmware_upgrade_success))
					.setContentIntent(pendingUpgradeIntent)
					.setSmallIcon(R.drawable.belrivio_ic_correct)
					.setColor(ContextCompat.getColor(nonNullContext, R.color.belrivio_blue))
					.setAutoCancel(true)
					.setStyle(NotificationCompat.BigTextStyle().bigText(nonNullContext.getString(R.string.firmware_upgrade_success)))
					.addAction(R.drawable.belrivio_ic_error, nonNullContext.getString(R.string.menu_disconnect), pendingDisconnectIntent)

			with(NotificationManagerCompat.from(nonNullContext)) {
				notify(UPDATE_NOTIFICATION_ID, builder.build())
			}
		}
	}

	class ConnectReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			// Ignores its arguments and depends on the singleton's state, so it does nothing if
			// initialize has not run in this process.
			showConnectActivity()
		}
	}

	class DisconnectReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			// A missing intent or action is ignored.
			intent?.getAction()?.let { address ->
				hideUpgradeDoneNotificationAndDisconnect(address)
			}
		}
	}

	fun hideUpgradeDoneNotificationAndDisconnect(address: String) {
		context?.let { nonNullContext ->
			with(NotificationManagerCompat.from(nonNullContext)) {
				// The notification is cancelled even when the device lookup below finds nothing.
				cancel(UPDATE_NOTIFICATION_ID)
			}
		}

		connectionManager?.let { connectionManager ->
			connectionManager.currentDevices?.get(BluetoothDeviceMacAddress(address))?.let {
				it.closeConnection(false, BluetoothDisconnectedException.Reason.USER_INITIATED)
			}
		}
	}

	fun showConnectActivity() {
		connectionManager?.displayConnectionActivity()
	}
}
