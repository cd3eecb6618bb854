package com.belrivio.core.shared.util

private const val VERSION_BYTE_1 = 0xFC0000
private const val VERSION_BYTE_2 = 0x3FFC0
private const val VERSION_BYTE_3 = 0x3F

class BleFwVersion(bleVersion: Int) :
    Version(
        "${bleVersion shr 24}." +
                "${(VERSION_BYTE_1 and bleVersion) shr 18}." +
                "${(VERSION_BYTE_2 and bleVersion) shr 6}." +
                "${VERSION_BYTE_3 and bleVersion}"
    )
