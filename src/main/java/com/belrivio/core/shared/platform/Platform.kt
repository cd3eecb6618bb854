/*
 * Process-wide holder for the host's services (logger, analytics, QR renderer, configuration and
 * layout inflater) and for the build info. The host calls set at startup. set stores each service,
 * marks the platform ready, then registers build components with analytics. The logInterface,
 * analytics and qrcode getters use !!, so reading them before set throws a NullPointerException.
 * BuildInfo.ComponentInfo reads isReady to decide whether to register itself immediately.
 */
package com.belrivio.core.shared.platform

import com.belrivio.core.shared.data.nimAtomic
import com.belrivio.core.shared.layout.inflater.BELRIVIOLayoutInflater
import com.soywiz.korio.annotations.Keep

@Keep
object Platform {
    private val _logInterface = nimAtomic<LogInterface?>(null)
    private val _analytics = nimAtomic<AnalyticsInterface?>(null)
    private val _qrcode = nimAtomic<QRCodeRendererInterface?>(null)
    private val _configuration = nimAtomic<CustomConfigurationInterface?>(null)
    private val _isReady = nimAtomic(false)

    @Keep
    fun set(
        logger: LogInterface,
        analytics: AnalyticsInterface,
        qrcode: QRCodeRendererInterface,
        configuration: CustomConfigurationInterface,
        layoutInflater: LayoutInflaterInterface? = null
    ) {
        // compareAndSet is given the value just read as its expected value, so it replaces the
        // service unless another thread changed it in between. A later set call replaces the
        // earlier services.
        this._logInterface.compareAndSet(this._logInterface.value, logger)
        this._analytics.compareAndSet(this._analytics.value, analytics)
        this._qrcode.compareAndSet(this._qrcode.value, qrcode)
        this._configuration.compareAndSet(this._configuration.value, configuration)
        // This flips only from false to true, so repeated calls leave the platform ready.
        this._isReady.compareAndSet(false, true)
        // A null argument keeps the current inflater, which starts as BELRIVIOLayoutInflater.
        if (layoutInflater != null) {
            this.layoutInflater = layoutInflater
        }

        // This must come after analytics is stored, because registerComponent writes through
        // Platform.analytics.
        buildInfo.registerComponents()
    }

    /**
     * This overload passes CustomConfigurationInterface.NULL in place of a configuration.
     */
    @Keep
    fun set(
        logger: LogInterface,
        analytics: AnalyticsInterface,
        qrcode: QRCodeRendererInterface,
        layoutInflater: LayoutInflaterInterface? = null
    ) = set(logger, analytics, qrcode, CustomConfigurationInterface.NULL, layoutInflater)

    val logInterface: LogInterface
        get() = this._logInterface.value!!

    val analytics: AnalyticsInterface
        get() = _analytics.value!!

    val qrcode: QRCodeRendererInterface
        get() = _qrcode.value!!

    /**
     * Unlike the other services this getter is nullable, so it returns null before set instead of
     * throwing.
     */
    val configuration: CustomConfigurationInterface?
        get() = _configuration.value

    val isReady: Boolean
        get() = _isReady.value

    /**
     * This is a plain var and not atomic, unlike the services that set stores.
     */
    var layoutInflater: LayoutInflaterInterface = BELRIVIOLayoutInflater()
    val buildInfo: BuildInfo = BuildInfo()
}
