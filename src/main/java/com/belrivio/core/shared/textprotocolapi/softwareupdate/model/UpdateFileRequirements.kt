package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.textprotocol.response.DeviceVersions
import com.soywiz.korio.annotations.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Requirements of a device and app, that need to be satisfied,
 * before an update file can be applied.
 *
 * Each property is optional and MUST only be checked when set.
 * If a property is null - ignore checking this.
 */
@Keep
@Serializable
data class UpdateFileRequirements(

    /**
     * Version constraints, that MUST be satisfied by the hardware version of the device.
     */
    val hardwareVersion: VersionInfoConstraint? = null,

    /**
     * Protocol (=MCU firmware) version constraints, that must be satisfied by the firmware-version of the device
     */
    val protocolVersion: VersionInfoConstraint? = null,

    /**
     * Version constraints that must be satisfied by the firmware-version of the device.
     */
    val firmwareVersion: VersionInfoConstraint? = null,

    /**
     * Version constraints that must be satisfied by the loader-version of the device.
     */
    val loaderVersion: VersionInfoConstraint? = null,

    /**
     * Version constraints that must be satisfied by the BLE-module version of the device.
     */
    val bleVersion: VersionInfoConstraint? = null,

    /**
     * Version constraints, that must be satisfied by the version of the shared core library of the app.
     */
    @SerialName("com.belrivio.core.shared")
    val sharedApiVersion: VersionInfoConstraint? = null,

    /**
     * Version constraints, that must be satisfied by the version of the Android core library of the app.
     */
    @SerialName("com.belrivio.core.android")
    val androidLibraryVersion: VersionInfoConstraint? = null,

    /**
     * Version constraints, that must be satisfied by the version of the Windows core library of the app.
     */
    @SerialName("com.belrivio.core.windows")
    val windowsLibraryVersion: VersionInfoConstraint? = null,
    ) {

    /**
     * Find all modules, that are not compatible with the given versions
     */
    fun inCompatibleModules(versions: DeviceVersions, isSoft: Boolean = false): Set<CompatibilityIssue> {
        // Held as a set, so equal issues are stored once.
        val result = mutableSetOf<CompatibilityIssue>()

        // The hardware check passes no update type and no isSoft, so isSoft never changes its
        // outcome. Each check runs only when its constraint is set, and a null result adds
        // nothing.
        hardwareVersion?.inequalityFor(
            ModuleType.HARDWARE,
            "HS 50 Hardware",
            versions.hardwareVersion
        )?.let { result.add(it) }

        // Protocol and firmware constraints both point to a FirmwareMCU update, so one device can
        // report two separate issues that call for the same update.
        protocolVersion?.inequalityFor(
            ModuleType.PACKAGE,
            "Protocol (Firmware) Version",
            versions.protocolVersion,
            SoftwareUpdateType.FirmwareMCU,
            isSoft
        )?.let { result.add(it) }

        firmwareVersion?.inequalityFor(
            ModuleType.PACKAGE,
            "Firmware",
            versions.firmwareVersion,
            SoftwareUpdateType.FirmwareMCU,
            isSoft,
        )?.let { result.add(it) }

        loaderVersion?.inequalityFor(
            ModuleType.PACKAGE,
            "Bootloader",
            versions.loaderVersion,
            SoftwareUpdateType.Bootloader,
            isSoft
        )?.let { result.add(it) }

        // The BLE constraint is compared against the BLE application version of the device.
        bleVersion?.inequalityFor(
            ModuleType.PACKAGE,
            "BLE Version",
            versions.bleAppVersion,
            SoftwareUpdateType.ScriptBLE,
            isSoft
        )?.let { result.add(it) }

        // App Library Versions
        sharedApiVersion?.inequalityFor(
            ModuleType.APP,
            "Core Library Version of the App",
            Platform.buildInfo.components
                .find{ it.packageName == "com.belrivio.core.shared" }
                ?.fullVersionObject
        )?.let { result.add(it) }

        // The package names looked up here match the serial names of the app library properties.
        // If no component has that name, a null version is handed to the check.
        androidLibraryVersion?.inequalityFor(
            ModuleType.APP,
            "Core Library Android Version of the App",
            Platform.buildInfo.components
                .find{ it.packageName == "com.belrivio.core.android" }
                ?.fullVersionObject
        )?.let { result.add(it) }

        windowsLibraryVersion?.inequalityFor(
            ModuleType.APP,
            "Core Library Windows Version of the App",
            Platform.buildInfo.components
                .find{ it.packageName == "com.belrivio.core.windows" }
                ?.fullVersionObject
        )?.let { result.add(it) }

        // Empty when no constraint is set or every set constraint is satisfied.
        return result
    }

}
