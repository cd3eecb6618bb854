package com.belrivio.core.shared.device

import com.belrivio.barcode.Barcode
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.event.ButtonClickEvent
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.RequestShutdown
import com.belrivio.core.shared.textprotocol.event.ScanEvent
import com.belrivio.core.shared.textprotocol.event.TouchEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress

/**
 * Every member has a default body, so an implementation overrides only the callbacks it needs.
 */
@Suppress("unused")
interface BELRIVIOEventHandler
{
	/* lifecycle */
	fun didStartConnecting(device: BELRIVIODevice)
	{
	}

	fun didConnectAndInit(device: BELRIVIODevice)
	{
	}

	/**
	 * Called when the device disconnects
	 *
	 * @param device the device that disconnected
	 * @param reason the reason why this happened
	 */
	fun didDisconnect(
		device: BELRIVIODevice,
		reason: BluetoothDisconnectedException.Reason
	)
	{
	}

	fun didStartReconnectSearch(device: BELRIVIODevice)
	{
	}

	fun didStopReconnectSearch(device: BELRIVIODevice)
	{
	}

	/**
	 * Called when one of the devices services reports a battery level change
	 * @param device the device who's battery level changed
	 * @param newBatteryLevel the new battery level of the device
	 */
	fun batteryLevelChanged(device: BELRIVIODevice, newBatteryLevel: Int)
	{
	}

	fun didStartCharging(device: BELRIVIODevice)
	{
	}

	fun didStopCharging(device: BELRIVIODevice)
	{
	}

	/* lifecycle END */

	/**
	 * Called for events received from the device
	 * Can be used for logging
	 */
	fun didReceiveEvent(device: BELRIVIODevice, event: Event)
	{
	}

	fun didScanBarcode(
		device: BELRIVIODevice,
		barcode: Barcode,
		event: ScanEvent
	)
	{
	}

	// sender may be null, so handlers must not assume a button object is available.
	fun didClickButton(
		device: BELRIVIODevice,
		sender: Button?,
		event: ButtonClickEvent
	)
	{
	}

	fun didTouch(
		device: BELRIVIODevice,
		x: Double,
		y: Double,
		screen: Int,
		event: TouchEvent
	)
	{
	}

	// Still called by the default softwareUpdateProgress, so older handlers keep receiving
	// progress.
	@Deprecated(
		"SoftwareUpgradeProgress was replaced by softwareUpdateProgress",
		ReplaceWith("softwareUpdateProgress")
	)
	fun softwareUpgradeProgress(
		device: BELRIVIODevice,
		progress: SoftwareUpdateProgress
	)
	{
	}

	// By default this forwards to the deprecated callback. Overriding it without calling super
	// means softwareUpgradeProgress is no longer invoked.
	fun softwareUpdateProgress(
		device: BELRIVIODevice,
		progress: SoftwareUpdateProgress
	)
	{
		softwareUpgradeProgress(device, progress)
	}

	/**
	 * The device is about to shut down
	 *
	 * @param device The device that wants to shut down.
	 * @param shutdownDueToCharging If the shutdown happens because of charging
	 * @return by default whether the device prefers to shut down on charge
	 */
	fun deviceWillShutdown(
		device: BELRIVIODevice,
		shutdownDueToCharging: Boolean
	): Boolean
	{
		// The default ignores shutdownDueToCharging and only reflects the device's own preference.
		return device.prefersShutdownOnCharge
	}

	/**
	 * Called when the user tries to shut down the device
	 *
	 * @param device The device that wants to be shut down
	 * @param event The event that was fired when the device was asked to shut down
	 * @return true to allow the shutdown
	 */
	fun allowShutdownByUser(
		device: BELRIVIODevice,
		event: RequestShutdown
	): Boolean
	{
		// By default every user shutdown request is allowed. Return false to keep the device
		// running.
		return true
	}

	/**
	 * Gets called when an exception occurs
	 * @param device the device that caught the exception, if any
	 * @param throwable the exception that occurred
	 * @return true if the error was handled
	 */
	fun onError(device: BELRIVIODevice?, throwable: Throwable): Boolean = false

	/**
	 * @return true if the corresponding implementation wants the device to be handed over
	 */
	fun deviceShouldHandover(device: BELRIVIODevice): Boolean = true
}
