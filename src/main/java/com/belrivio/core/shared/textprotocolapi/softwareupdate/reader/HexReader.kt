/*
 * Turns Intel HEX text into one continuous uppercase hex string, filling address gaps with "FF"
 * per missing byte. It also records the first data address and how many data records were read.
 * The parse runs on a CoroutineWorker. Its results come back through atomics, since its callbacks
 * run off the caller's coroutine. read() polls that work once a second and passes progress and
 * cancellation across. When the parse ends, read() copies the results into the public properties
 * and rethrows any parse or validation error.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.reader

import com.autodesk.coroutineworker.CoroutineWorker
import com.belrivio.core.shared.data.incrementAndGet
import com.belrivio.core.shared.data.nimAtomic
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocolapi.softwareupdate.exception.SoftwareFileUnsupportedException
import com.belrivio.core.shared.util.toHexString
import com.soywiz.klock.DateTime
import cz.jaybee.intelhex.DataListener
import cz.jaybee.intelhex.Parser
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * Use one instance per HEX text: the input is parsed at most once.
 */
class HexReader(
    private val data: String,
    private val cancellationToken: CancellationToken? = null,
    private val progressHandler: (Int) -> Unit
) {

    companion object {
        val TAG = HexReader::class.simpleName!!
    }

    /**
     * Guards re-entry: only the first read() call starts a parse, and later calls copy no new
     * results and only rethrow the stored error.
     */
    private var didRead = false
    /**
     * Kept across calls so that a repeated read() rethrows the same failure.
     */
    private var readException: Throwable? = null

    /**
     * Appended to only once, after the first parse finishes, so it stays empty if read() is never
     * called.
     */
    val wholeHex = StringBuilder()
    var startAddress: Long? = null
        private set
    var numberOfAddresses: Int? = null
        private set

    suspend fun read() {
        Log.d(TAG, "Reading file")
        var started = false
        val didFinishRead = nimAtomic(false)
        val startTime = nimAtomic(0L)
        val readLines = nimAtomic(0)
        val expectedLines = nimAtomic(-1)
        val progress = nimAtomic(0)

        val localReadException = nimAtomic(readException)
        val localWholeHex = nimAtomic("")
        val startAddress = nimAtomic<Long?>(null)
        val numberOfAddresses = nimAtomic<Int?>(null)


        val localCancellationToken = CancellationToken()

        if (!didRead) {//first time
            didRead = true
            didFinishRead.compareAndSet(true, false)
            readLines.compareAndSet(readLines.value, 0)
            startTime.compareAndSet(startTime.value, DateTime.now().unixMillisLong)
            var newExpectedLinesCount = 0

            // The newline count stands for the record count, so progress is only an estimate.
            for (char in data) if (char == '\n') newExpectedLinesCount++
            expectedLines.compareAndSet(expectedLines.value, newExpectedLinesCount)
            val lastByteArraySize = nimAtomic<Int?>(null)
            val atomicData = nimAtomic(data)

            CoroutineWorker.execute {
                try {
                    val parser = Parser(atomicData.value)
                    val wholeHexBuilder = StringBuilder()

                    var localNumberOfAddress = 0
                    var lastAddress: Long? = null

                    parser.dataListener = object : DataListener {
                        override fun data(address: Long, data: ByteArray) {

                            //Sanity checks
                            lastAddress?.let { lastAddress ->
                                if (address < lastAddress) throw SoftwareFileUnsupportedException("""Hex file does not conform to requirement that addresses need to be strictly monotonous.""")

                                // For example, last address 0x100 with 16 bytes and next address
                                // 0x114 gives a gap of 4, so "FF" is appended four times. An equal
                                // address gives a negative gap and is rejected as an overlap.
                                val gap = address - lastAddress - lastByteArraySize.value!!
                                if (gap > 0) {
                                    //print FFs for gaps
                                    for (i in 0 until gap.toInt()) wholeHexBuilder.append("FF")
                                } else if (gap < 0) {
                                    throw SoftwareFileUnsupportedException("""Hex file does not conform to requirement that no address overlaps exist.""")
                                }
                            }

                            localNumberOfAddress++

                            wholeHexBuilder.append(data.toHexString().uppercase())
                            // Cancellation raises an exception here, and the catch below turns it
                            // into the error that read() rethrows.
                            localCancellationToken.throwIfCancel()
                            lastByteArraySize.compareAndSet(lastByteArraySize.value, data.size)
                            lastAddress = address
                            startAddress.compareAndSet(null, address)
                            readLines.incrementAndGet()
                            // progress in steps of 0..10 based on the expected line count
                            val newProgress = min(10, readLines.value * 10 / expectedLines.value)
                            progress.compareAndSet(progress.value, newProgress)
                        }

                        override fun eof() {
                            // Counts data records delivered by the parser, not bytes.
                            localNumberOfAddress.also { numberOfAddresses.compareAndSet(null, it) }
                            wholeHexBuilder.toString().also { localWholeHex.compareAndSet(localWholeHex.value, it) }
                            didFinishRead.compareAndSet(false, true)
                        }
                    }
                    parser.parse()

                } catch (e: Throwable) {
                    // Ends the polling loop on failure too, so read() never waits forever for
                    // eof().
                    didFinishRead.compareAndSet(false, true)
                    localReadException.compareAndSet(localReadException.value, e)
                }
            }
            started = true
        }

        // The loop checks cancellation only after each one-second delay. The final progress value
        // may never be reported.
        while (started && !didFinishRead.value) {
            progressHandler(progress.value)
            delay(1000)
            cancellationToken?.let {
                if (it.isCancellationRequested) {
                    localCancellationToken.cancel()
                }
            }
        }
        if (started) {
            // Reports the input text length and the elapsed milliseconds since parsing started.
            Platform.analytics.trackEvent(
                "EXTRACT_FIRMWARE", hashMapOf(
                    Pair("size", data.length.toString()),
                    Pair("time", "${DateTime.now().unixMillisLong - startTime.value}")
                )
            )
            readException = localReadException.value
            wholeHex.append(localWholeHex.value)
            this.startAddress = startAddress.value
            this.numberOfAddresses = numberOfAddresses.value
        }
        // Runs on every call, including repeats, so a failed first parse fails every later read().
        readException?.let { throw it }
    }
}
