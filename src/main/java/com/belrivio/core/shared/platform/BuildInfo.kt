/*
 * Collects build metadata for this library's components and for third parties, and pushes each
 * component's package and version into analytics. The init block adds the library's own entry from
 * NimBuildInfo. A ComponentInfo created once Platform is ready registers itself at once. Those
 * created earlier are registered when Platform.set calls registerComponents, which walks only
 * components and not thirdParties.
 */
package com.belrivio.core.shared.platform

import com.belrivio.core.shared.data.AtomicLinkedList
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTime
import unnamed.NimBuildInfo

class BuildInfo {
    val components = AtomicLinkedList<ComponentInfo>()
    val thirdParties = AtomicLinkedList<ComponentInfo>()

    fun registerComponents() = components.forEach { it.registerComponent() }

    class ComponentInfo(
        val name: String,
        val packageName: String,
        val buildType: String,
        val isDebug: Boolean,
        val version: String,
        val buildNumber: Int? = null,
        val buildTime: DateTime? = null
    ) {
        init {
            // Components created after the platform is set up register themselves right away
            if (Platform.isReady) {
                registerComponent()
            }
        }

        /**
         * With a build number the two are joined, so version "2.1.0" and build 57 give "2.1.0-57".
         * Without one it is just "2.1.0".
         */
        val fullVersion: String
            get() {
                return buildNumber?.let {
                    "${version}-${it}"
                } ?: version
            }

        val fullVersionObject: Version
            get() {
                return Version(fullVersion)
            }

        /**
         * This string, including the formatted build time when present, is what analytics stores
         * as the component's version.
         */
        override fun toString(): String {
            return buildTime?.let {
                "$name: ${fullVersion} built on ${it.format(DateFormat.DEFAULT_FORMAT)}"
            } ?: "$name: ${fullVersion}"
        }

        /**
         * Keys are built from name, so "Core" yields "component_Core_package" and
         * "component_Core_version". Platform.analytics uses !!, so calling this before
         * Platform.set throws a NullPointerException.
         */
        fun registerComponent() {
            Platform.analytics.set("component_${name}_package", packageName)
            Platform.analytics.set("component_${name}_version", toString())
        }
    }

    /**
     * An attribution record with no analytics registration, unlike ComponentInfo.
     */
    class ExternalComponentInfo(
        val name: String,
        val author: String,
        val license: String,
        val url: String,
        val licenseText: String
    )

    /**
     * A VERSION_CODE of 0 marks a debug build. buildNumber is still 0 then, so fullVersion ends in
     * "-0". This entry is created while Platform is initializing, before isReady turns true, so it
     * reaches analytics only through registerComponents.
     */
    init {
        components.add(
            ComponentInfo(
                name = "BELRIVIO Core Library Shared",
                packageName = "com.belrivio.core.shared",
                buildType = if (NimBuildInfo.VERSION_CODE == 0) "debug" else "release",
                isDebug = NimBuildInfo.VERSION_CODE == 0,
                version = NimBuildInfo.VERSION_NAME,
                buildNumber = NimBuildInfo.VERSION_CODE,
                buildTime = NimBuildInfo.dateCreated
            )
        )
    }
}
