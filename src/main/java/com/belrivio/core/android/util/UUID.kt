/*
 * Converts between java.util.UUID and korio UUID through their string form.
 */
package com.belrivio.core.android.util

import com.soywiz.korio.util.UUID

fun java.util.UUID.uuid(): UUID = UUID(this.toString())

fun UUID.uuid(): java.util.UUID = java.util.UUID.fromString(this.toString())
