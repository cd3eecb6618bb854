/*
 * Lets scan event companions expose their own type and numeric identifier.
 */
package com.belrivio.core.shared.textprotocol.event

interface ScanEventCompanion {
    val type: ScanEventCompanion
    val scanEventTypeIdentifier: Int
}
