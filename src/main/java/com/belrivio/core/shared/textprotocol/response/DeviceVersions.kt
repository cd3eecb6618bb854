/*
 * Decodes a device's version reply into Version values and lists them as component entries.
 * Factory reads the payload as consecutive fields, each a two-character length followed by that
 * many characters, in the fixed order firmware, hardware, loader, protocol, BLE firmware, BLE app,
 * imager and optional touch controller. The payload, read position and validity flag live in the
 * Factory singleton, and each factory call resets them before parseNextVersion reads them.
 * Unreadable fields become placeholder versions and clear wasValidResponse rather than failing the
 * parse.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.MessageFormatException
import com.belrivio.core.shared.platform.BuildInfo
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.message.parseFSTPProtocolNumberToInt
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.DateTime

/**
 * wasValidResponse is false when Factory had to substitute a placeholder or skip bytes; Factory
 * leaves infoCreated at its construction-time default.
 */
class DeviceVersions(
    val firmwareVersion: Version,
    val hardwareVersion: Version,
    val loaderVersion: Version,
    val protocolVersion: Version,
    var bleFwVersion: Version,
    var bleAppVersion: Version,
    val imagerVersion: Version,
    val touchControllerVersion: Version? = null,
    val wasValidResponse: Boolean = true,
    val infoCreated: DateTime = DateTime.now()
) {

    object Factory : ResponseObjectFactory<DeviceVersions> {
        private lateinit var currentPayload: EncodedMessage
        private var currentIndex: Int = 0
        private var wasValidResponse = true

        override fun factory(response: Response<DeviceVersions>): DeviceVersions {
            try {
                currentIndex = 0
                currentPayload = response.payload
                wasValidResponse = true

                // Each call advances currentIndex, so the order must match the payload. The !!
                // holds because parseNextVersion returns null only when optional is true.
                val firmwareVersion = parseNextVersion()!!
                val hardwareVersion = parseNextVersion()!!
                val loaderVersion = parseNextVersion()!!
                val protocolVersion = parseNextVersion()!!

                val bleFwVersion = parseNextVersion()!!
                val bleAppVersion = parseNextVersion()!!

                val imagerVersion = parseNextVersion(true)!!

                val touchControllerVersion = parseNextVersion(isStringVersion = true, optional = true)

                return DeviceVersions(
                    firmwareVersion,
                    hardwareVersion,
                    loaderVersion,
                    protocolVersion,
                    bleFwVersion,
                    bleAppVersion,
                    imagerVersion,
                    touchControllerVersion,
                    wasValidResponse
                )
            } catch (e: IllegalArgumentException) {
                // Exceptions that escape parseNextVersion are rethrown with the raw payload
                // attached.
                throw MessageFormatException("Wrong Version format", response.payload, e)
            } catch (e: IndexOutOfBoundsException) {
                throw MessageFormatException("Wrong Version format", response.payload, e)
            }
        }

        /**
         * Example: at currentIndex 0, if the prefix parses to 5, the value comes from indexes 2..6
         * and currentIndex ends at 7.
         */
        private fun parseNextVersion(isStringVersion: Boolean = false, optional: Boolean = false): Version? {
            try {

                if (currentPayload.size <= currentIndex) {
                    if (optional) {
                        return null
                    } else {
                        wasValidResponse = false
                        return Version("00.00", false)
                    }
                }

                val lengthOfVersion =
                    parseFSTPProtocolNumberToInt(currentPayload.slice(IntRange(currentIndex, currentIndex + 1)))
                currentIndex += 2

                // Example: size 6, currentIndex 2 and length 5 give 6 < 7, so the value would
                // overrun; zero or negative lengths also fail. currentIndex stays past the prefix.
                if (currentPayload.size < currentIndex + lengthOfVersion || lengthOfVersion <= 0) {
                    if (optional) {
                        return null
                    } else {
                        wasValidResponse = false
                        return Version("00.00-00", false)
                    }
                }

                // 0xFF bytes are read as '0'
                val versionString = currentPayload.slice(IntRange(currentIndex, currentIndex + lengthOfVersion - 1))
                    .byteArray
                    .map { byte -> if (byte == (-1).toByte()) '0'.code.toByte() else byte }
                    .toByteArray()
                    .let { EncodedMessage(it).toString() }

                currentIndex += lengthOfVersion
                return Version(versionString, isStringVersion)
            }

            catch (e: NumberFormatException) {
                // NumberFormatException extends IllegalArgumentException, so this catch must come
                // before the next one. A bad prefix moves the position one byte and retries, until
                // a prefix parses or the payload runs out.
                Log.d("DeviceVersions", "Not Valid Number, trying next index")
                wasValidResponse = false
                currentIndex += 1
                return parseNextVersion(isStringVersion, optional)
            }

            catch (e: IllegalArgumentException){
                // Any other IllegalArgumentException gives a placeholder without moving
                // currentIndex further.
                Log.d("DeviceVersions", "Illegal argument")
                wasValidResponse = false
                return Version("00.00-00000000", false)
            }

        }
    }


    /**
     * Imager, BLE firmware and touch controller entries carry the whole version string; the others
     * split it into versionPart and buildNumber. The touch controller entry appears only when that
     * field was present.
     */
    fun getComponentInfos(): List<BuildInfo.ComponentInfo> {
        val list = mutableListOf<BuildInfo.ComponentInfo>()
        list.add(BuildInfo.ComponentInfo("HS 50 Hardware Version", "", "", false, hardwareVersion.versionPart, hardwareVersion.buildNumber))
        list.add(BuildInfo.ComponentInfo("HS 50 Firmware", "", "", false, firmwareVersion.versionPart, firmwareVersion.buildNumber))
        list.add(BuildInfo.ComponentInfo("HS 50 Loader Version", "", "", false, loaderVersion.versionPart, loaderVersion.buildNumber))
        list.add(BuildInfo.ComponentInfo("HS 50 Protocol Version", "", "", false, protocolVersion.versionPart, protocolVersion.buildNumber))
        list.add(BuildInfo.ComponentInfo("HS 50 Imager Version", "", "", false, imagerVersion.version))
        list.add(BuildInfo.ComponentInfo("HS 50 BLE Version", "", "", false, bleAppVersion.versionPart, bleAppVersion.buildNumber))
        list.add(BuildInfo.ComponentInfo("HS 50 BLE FW-Version", "", "", false, bleFwVersion.version))
        if(touchControllerVersion != null){
            list.add(BuildInfo.ComponentInfo("HS 50 Touch Controller Version", "", "", false, touchControllerVersion.version))
        }
        return list
    }

    override fun toString(): String {
        var resultString = ""

        // Every entry, including the last, ends with a newline.
        getComponentInfos().forEach {
                resultString += "$it\n"
        }

        return resultString
    }


}
