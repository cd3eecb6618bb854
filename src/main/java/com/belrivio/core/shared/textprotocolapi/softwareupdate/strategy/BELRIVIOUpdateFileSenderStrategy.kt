/*
 * Loads a zipped update archive, either opened directly or found inside an outer zip, parses its
 * info.json once into zipCache, and treats it as a release or a single-package update. For a
 * single package, sendInternal calls read, which fills wholeFileContent from the package file that
 * fits the device, and then hands off to the inherited splitAndSend. Release files skip that path
 * and go through SendReleaseLambda instead. fileInfoForDevice builds a FileInfo for each release
 * entry through a child strategy, and results are memoised in containedPackages and fileInfoCache.
 * The progressInfo instance is changed in place and re-posted through progress.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.strategy

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.exception.info.userMessage
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.SoftwarePackageRequest
import com.belrivio.core.shared.textprotocolapi.softwareupdate.supportsMultiUpdate
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileEmptyException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileUnsupportedException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.FileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ModuleType
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateType
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdatePackageFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.reader.HexReader
import com.soywiz.korio.file.VfsFile
import com.soywiz.korio.file.baseName
import com.soywiz.korio.file.extension
import com.soywiz.korio.file.std.openAsZip
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.floor
import kotlin.math.log
import kotlin.math.min
import kotlin.math.pow

/**
 * Sends a BELRIVIO update file, either a single update package or a release with several packages, to a scanner.
 */
internal class BELRIVIOUpdateFileSenderStrategy(
  private var zipFile: VfsFile,
  internal val textProtocolMaxPackageSize: Int,
  override val packageSender: (
    overallPackages: Int,
    packageNumber: Int,
    data: EncodedMessage,
    type: SoftwareUpdateType,
    cancellationToken: CancellationToken?,
  ) -> Task<*>,
  override val cancellationToken: CancellationToken? = null,
  override val progress: ((SoftwareUpdateProgress) -> Unit)? = null,
) : SoftwareFileStrategy {

  companion object {

    val TAG = BELRIVIOUpdateFileSenderStrategy::class.simpleName!!
  }

  /**
   * Empty until read has appended the hex text or the converted uwc bytes.
   */
  override val wholeUpdateContent: String
    get() = wholeFileContent.toString()

  /** the narrowed size of the content that can be sent */
  internal val maximumPackageSize = textProtocolMaxPackageSize - SoftwarePackageRequest.PACKAGE_HEADER_SIZE

  /**
   * Largest power of two not above maximumPackageSize, capped at 256. Example: 100 gives log2
   * 6.64, floor 6, so 64; 1000 gives floor 9, capped to 8, so 256. A value of 0 gives log
   * -Infinity and a result of 0, and a negative value gives NaN, which toInt makes 0.
   */
  override val packageSize: Int = 2.0.pow(min(8.0, floor(log(maximumPackageSize.toDouble(), 2.0)))).toInt()
  /**
   * Filled by the first fileInfoForDevice call and returned afterwards whatever device is passed.
   */
  private var fileInfoCache: FileInfo? = null
  /**
   * Keyed by entry file name inside a release archive; once set, parseReleaseVersion reuses it
   * instead of rebuilding child strategies.
   */
  internal var containedPackages: Map<String, FileInfo>? = null

  private val wholeFileContent = StringBuilder()

  private var numberOfPackages: Int? = null

  // Use to support multiple call to read
  private var didRead = false
  /**
   * Kept so that a later read call rethrows the first failure instead of reading again.
   */
  private var readException: Throwable? = null

  /**
   * A release file is always Release; otherwise the type string of the first package with no
   * compatibility issues is used, or "Unknown" when none fits. valueOf throws if that string names
   * no enum constant.
   */
  override fun type(device: BELRIVIODevice): Task<SoftwareUpdateType> = Task {
    getUpdateFileInfo()?.release?.let {
      return@Task SoftwareUpdateType.Release
    }
    SoftwareUpdateType.valueOf(
      getUpdateFileInfo()!!.packages
        ?.firstOrNull { it.compatibilityIssues(device.deviceVersions!!).isEmpty() }
        ?.type ?: "Unknown"
    )
  }

  /**
   * One shared instance whose fields read and HexReader's callback change before each progress
   * call.
   */
  override val progressInfo: SoftwareUpdateProgress = SoftwareUpdateProgress(
    isSending = false,
    progressPercent = 0,
    remainingTimeInSec = -1,
    type = SoftwareUpdateType.Unknown,
  )

  /**
   * Reads only once per instance; afterwards it only rethrows a stored failure or returns.
   */
  suspend fun read(readMutex: Mutex, device: BELRIVIODevice) {
    if (getUpdateFileInfo()?.release != null) {
      throw InvalidStateException("read() should not be called for a release file")
    }

    if (this.didRead) {
      this.readException?.let { throw it }
    } else {
      try {
        // Set before any work, so a failure further down still counts as a finished read.
        this.didRead = true
        progressInfo.progressPercent = 0

        // The type is resolved first so that the first progress event already carries it.
        val softwareType = type(device).await()
        progressInfo.type = softwareType
        progress?.invoke(progressInfo)

        Log.d(TAG, "Start Reading $zipFile")
        lateinit var filename: String

        // The caller's mutex keeps archive reads from overlapping when several strategies share
        // it. filename is assigned inside the lambda, which is why it is lateinit.
        val bytes = readMutex.withLock {
          getDoubleZip { zip ->
            // read the file of the package that fits the device
            val updatePackage = getUpdateFileInfo()!!.packages!!
              .first { it.compatibilityIssues(device.deviceVersions!!).isEmpty() }
            filename = updatePackage.file
            zip[filename].readAll()
          }
        }
        Log.e(TAG, "Got file contents, now parsing...")

        if (filename.endsWith(".hex")) {
          // check if it's a hex file
          val hexReader = HexReader(EncodedMessage(bytes, BELRIVIOEncoding.UTF_8).toString(), cancellationToken) { readPercent ->
            progressInfo.progressPercent = readPercent
            progress?.invoke(progressInfo)
          }
          hexReader.read()
          wholeFileContent.append(hexReader.wholeHex.toString())
        } else {
          // check if it's a uwc file

          if (filename.endsWith(".uwc")) {
            // prepare the bytes to be directly parsed
            for ((index, byte: Byte) in bytes.withIndex()) {
              // Masking turns the signed byte into 0..255, so byte -1 becomes 255 before
              // conversion.
              wholeFileContent.append((byte.toInt() and 0xff).toFSTPProtocol())
              // post progress
              val percentageRead = (index.toFloat() / bytes.size.toFloat() * 10).toInt()
              if (progressInfo.progressPercent != percentageRead) {
                progressInfo.progressPercent = percentageRead
                progress?.invoke(progressInfo)

                // short pause after each progress update
                delay(50)
              }
            }
          } else {
            // Only .hex and .uwc entries can be read.
            throw SoftwareFileUnsupportedException(zipFile.baseName, "Unsupported type")
          }
        }

        Log.e(TAG, "Reading done")
      } catch (e: Throwable) {
        // Stored before rethrowing so the branch at the top can replay it.
        this.readException = e
        throw e
      }
    }
  }

  /**
   * Passes no mutex, so sendInternal creates a fresh one that serialises nothing across callers.
   */
  override fun send(device: BELRIVIODevice, selectedComponents: List<FileInfo>?): Task<Unit> =
    sendInternal(device, selectedComponents)

  internal fun sendInternal(device: BELRIVIODevice, selectedComponents: List<FileInfo>?, readMutex: Mutex? = null): Task<Unit> =
    Task {
      Log.d(TAG, "Starting to send software update to scanner $zipFile")

      // Releases return here, before the packageSize check and read.
      getUpdateFileInfo()?.release?.let {
        Log.d(TAG, "Sending Release...")
        // just send the release
        sendRelease(device, selectedComponents, readMutex).await()
        return@Task
      }

      // packageSize is 0 when maximumPackageSize is zero or negative.
      if (packageSize == 0) {
        throw Exception("Unknown Package size. Seems like the scanner is not supported")
      }

      // read has to fill wholeFileContent before splitting starts.
      this@BELRIVIOUpdateFileSenderStrategy.read(readMutex ?: Mutex(), device)
      splitAndSend(type(device).await()).await()
    }

  /**
   * This method only works for release files. E.g. update zip with packages in it
   */
  private fun sendRelease(
    device: BELRIVIODevice,
    selectedComponentsByUser: List<FileInfo>?,
    readMutex: Mutex? = null,
  ): Task<Unit> =
    Task { SendReleaseLambda(this@BELRIVIOUpdateFileSenderStrategy, device, selectedComponentsByUser, readMutex)() }

  /**
   * Only single-package files may be split, because release content is never read into
   * wholeFileContent.
   */
  override fun splitAndSend(type: SoftwareUpdateType): Task<Unit> = Task {
    if (getUpdateFileInfo()?.release != null) {
      throw InvalidStateException("splitAndSend() should not be called for a release file")
    }
    Log.d(TAG, "Start Split + Send")
    super.splitAndSend(type).await()
  }

  override fun fileInfoForDevice(device: BELRIVIODevice): Task<FileInfo> = Task {
    if (fileInfoCache != null) {
      return@Task fileInfoCache!!
    }

    val updateFileInfo = getUpdateFileInfo()
    // Files without release data are parsed as one package, and release files by recursing into
    // their entries.
    val fileInfo = if (updateFileInfo?.release == null) parseSinglePackageVersion(device, updateFileInfo, this@BELRIVIOUpdateFileSenderStrategy.cancellationToken)
    else parseReleaseVersion(device, updateFileInfo, this@BELRIVIOUpdateFileSenderStrategy.cancellationToken)
    fileInfoCache = fileInfo
    fileInfoCache!!
  }

  /**
   * Each entry ending in .nimmstaupdate, matched case-insensitively and taken in sorted name
   * order, is parsed by its own child strategy. maximumPackageSize is passed to that child as its
   * textProtocolMaxPackageSize. Entries whose info lists no packages raise
   * SoftwareFileEmptyException and are dropped.
   */
  internal suspend fun parseReleaseVersion(
    device: BELRIVIODevice,
    info: UpdateFileInfo,
    cancellationToken: CancellationToken?,
  ): FileInfo = getDoubleZip {
    // containedPackages of a File should not change.
    // this also speeds up if we scan for a file info multiple times
    val packages = containedPackages ?: it.listNames().sorted()
      .filter { it.toLowerCase().endsWith(".nimmstaupdate") }
      .mapNotNull { fileName ->
        // separate strategy for each contained update file
        val newStrategy = BELRIVIOUpdateFileSenderStrategy(
          it.get(fileName),
          maximumPackageSize,
          packageSender,
        )

        try {
          fileName to parseFileInfoForRequirements(
            device,
            newStrategy.fileInfoForDevice(device).await(),
          )
        } catch (e: SoftwareFileEmptyException) {
          null
        }
      }.toMap()
    containedPackages = packages

    // Cancellation is checked only after every entry has been parsed.
    cancellationToken?.throwIfCancel()

    // Happens when every entry was dropped or none matched the extension.
    if (packages.isEmpty()) {
      throw SoftwareFileUnsupportedException(
        zipFile.baseName,
        "Update package does not contain any update file. Please try different one.",
      )
    }
    // Two entries that both report the same name, for example two "Firmware" infos, give fewer
    // distinct names than entries and are rejected.
    if (packages.values.map { it.name }.distinct().size != packages.size) {
      throw SoftwareFileUnsupportedException(
        zipFile.baseName,
        "Update package does contain duplicated packages. This is not supported right now.",
      )
    }

    // The release counts as newer if any entry is newer, and as a downgrade only if every entry is
    // one.
    ReleaseFileInfo(
      name = info.release!!.name,
      installVersion = info.release.version,
      type = SoftwareUpdateType.Release,
      isNewerVersion = packages.values.any { pack -> pack.isNewerVersion },
      isDowngrade = packages.values.all { pack -> pack.isDowngrade },
      allowMultiple = supportsMultiUpdate(device),
      updateComponents = packages.values.toList(),
      selectedComponents = if (!supportsMultiUpdate(device)) {
        // Without multi-update, at most one entry is preselected: the first newer one in sorted
        // file-name order.
        packages.values.firstOrNull { it.isNewerVersion }
          ?.let { listOf(it) }
          ?: listOf()
      } else {
        packages.values.filter { it.isNewerVersion }
      },
    )
  }

  /**
   * On multi-update devices, an unsupported file counts as supported if every issue is a soft
   * PACKAGE issue with a known update type. Those types become its requirements, and null issues
   * give an empty set. Any other FileInfo is returned unchanged.
   */
  internal suspend fun parseFileInfoForRequirements(device: BELRIVIODevice, fileInfo: FileInfo): FileInfo {
    return if (supportsMultiUpdate(device) && !fileInfo.isSupported &&
      fileInfo.errorReason is SoftwareFileUnsupportedException &&
      (
        fileInfo.errorReason.issues == null ||
          fileInfo.errorReason.issues.none { issue ->
            issue.moduleType != ModuleType.PACKAGE ||
              !issue.isSoft ||
              issue.softwareUpdateType == null
          }
        )
    ) {
      FileInfo(
        name = fileInfo.name,
        installVersion = fileInfo.installVersion,
        type = fileInfo.type,
        isNewerVersion = fileInfo.isNewerVersion,
        isDowngrade = fileInfo.isDowngrade,
        errorReason = null,
        requirements = fileInfo.errorReason.issues?.filter { it.isSoft }
          ?.map { it.softwareUpdateType!! }?.toSet() ?: setOf(),
      )
    } else {
      fileInfo
    }
  }

  /**
   * Update files with more than one package supported by the device are currently not supported.
   */
  internal suspend fun parseSinglePackageVersion(
    device: BELRIVIODevice,
    info: UpdateFileInfo?,
    cancellationToken: CancellationToken?,
  ): FileInfo {
    // A null info, null packages or an empty list all count as an empty file, which lets
    // parseReleaseVersion skip such entries.
    if (info?.packages == null || info.packages.isEmpty()) {
      throw SoftwareFileEmptyException(zipFile.baseName)
    }

    // collect the packages supported by the device
    val supportedPackages = mutableListOf<UpdatePackageFileInfo>()
    info.packages!!.forEach {
      // Versions are fetched from the device API for each package here, whereas later checks use
      // device.deviceVersions.
      if (it.compatibilityIssues(device.api.getDeviceVersions(cancellationToken).await()).isEmpty()) {
        supportedPackages.add(it)
      }
    }

    if (supportedPackages.size > 1) {
      throw SoftwareFileUnsupportedException(
        zipFile.baseName,
        "Currently we only support packages with one update supported per package. Please update BELRIVIO App.",
      )
    }
    // all is true on an empty list, so a file with no compatible package passes this check.
    if (!supportedPackages.all { it.file.endsWith(".hex") || it.file.endsWith(".uwc") }) {
      throw SoftwareFileUnsupportedException(
        zipFile.baseName,
        "Currently we only support nimmstaupdate files containing hex or uwc files.",
      )
    }

    // The type comes from the first listed package, even when a different package is the
    // compatible one.
    val updateType = kotlin.runCatching {
      SoftwareUpdateType.valueOf(info.packages[0].type)
    }.getOrElse { throw SoftwareFileUnsupportedException(zipFile.baseName, "Currently we only support DecoderBoard, Firmware, BLEScript and Bootloader Updates as nimmstaupdate.") }

    var errorReason: SoftwareFileUnsupportedException? = null

    // With one compatible package only its soft issues count; with none, the issues of the whole
    // info are used.
    val incompatibilityIssues = if (supportedPackages.isNotEmpty()) supportedPackages.first().softCompatibilityIssues(device.deviceVersions!!) else info.compatibilityIssues(device.deviceVersions!!)
    if (incompatibilityIssues.isNotEmpty()) {
      val incompatibleModulesString = incompatibilityIssues.joinToString(",") { it.moduleType.toString() }
      errorReason = SoftwareFileUnsupportedException(
        zipFile.baseName,
        "BELRIVIOUpdate package not compatible with current device. Please upgrade the following first: $incompatibleModulesString.",
        issues = incompatibilityIssues,
      )
    }
    Log.d(TAG, info.toString())

    // compareTo result 1 marks a newer version, -1 a downgrade, and 0 neither flag.
    return (supportedPackages.getOrNull(0) ?: info.packages[0]).let {
      FileInfo(
        name = it.name,
        installVersion = it.version,
        type = updateType,
        isNewerVersion = it.compareTo(device.deviceVersions!!) == 1,
        isDowngrade = it.compareTo(device.deviceVersions!!) == -1,
        errorReason = errorReason,
        requirements = emptySet(),
      )
    }
  }

  /**
   * Only a non-null result is cached, so a null parse reopens the archive on every call.
   */
  internal suspend fun getUpdateFileInfo(): UpdateFileInfo? {
    if (this.zipCache == null) {
      this.zipCache = getDoubleZip {
        readInfoFromZip(it)
      }
    }
    return this.zipCache
  }

  private var zipCache: UpdateFileInfo? = null

  /**
   * A missing info.json is reported as a corrupted file; otherwise its bytes are decoded as UTF-8
   * and parsed.
   */
  internal suspend fun readInfoFromZip(zip: VfsFile): UpdateFileInfo? {
    val vfsFile = zip["info.json"]
    if (!vfsFile.exists()) {
      throw SoftwareFileUnsupportedException(
        zipFile.baseName,
        "BELRIVIOUpdate file seems to be corrupted: info.json missing",
      )
    }

    return BELRIVIOEncoding.byteArrayToString(vfsFile.readAll(), BELRIVIOEncoding.UTF_8)
      .let { UpdateFileInfo.parseJSON(it) }
  }

  /**
   * The exact, case-sensitive "nimmstaupdate" extension opens the file directly. Any other file is
   * opened as an outer zip, and its first entry ending in .nimmstaupdate is opened in turn. Any
   * failure, including one thrown by run, is passed to handle and rethrown as
   * SoftwareFileUnsupportedException. A failure in the nested branch is wrapped once there and
   * again by the outer catch.
   */
  internal suspend fun <T> getDoubleZip(run: suspend (VfsFile) -> T): T {
    try {
      Log.d(TAG, "Opening Zip file $zipFile")
      if (zipFile.extension == "nimmstaupdate") {
        return zipFile.openAsZip { run(it) }
      }
      try {
        Log.d(TAG, "Try double zip extraction")
        // the update file may be packed into another zip
        return zipFile.openAsZip { outerZip ->
          val innerFileName = outerZip.listNames().first { it.endsWith(".nimmstaupdate") }
          outerZip[innerFileName].openAsZip { run(it) }
        }
      } catch (e: Throwable) {
        Log.e(TAG, "Error on double zip extraction")
        handle(e)
        throw SoftwareFileUnsupportedException(
          zipFile.baseName,
          "Cannot load Update File ${zipFile.baseName}. Make sure you select an *.nimmstaupdate file. Reason: ${userMessage(e)}",
          e,
        )
      }
    } catch (e: Throwable) {
      handle(e)
      throw SoftwareFileUnsupportedException(
        zipFile.baseName,
        "Cannot load Update File ${zipFile.baseName}. Make sure you select an *.nimmstaupdate file. Reason: ${userMessage(e)}",
        e,
      )
    }
  }
}
