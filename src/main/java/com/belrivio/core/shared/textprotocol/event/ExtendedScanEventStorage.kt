package com.belrivio.core.shared.textprotocol.event

import com.belrivio.core.shared.textprotocol.definition.MessageID

// Packages of split scans, collected per scan id until all of them have arrived
internal object ExtendedScanEventStorage{
    val previousScanEvents = mutableMapOf<MessageID, ExtendedScanEvent.ExtendedScanEventWrapper>()
    var lastScanEventId: MessageID? = null
}
