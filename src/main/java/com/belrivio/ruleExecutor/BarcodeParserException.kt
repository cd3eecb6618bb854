package com.belrivio.ruleExecutor

/**
 * A BarcodeParserException is a exception to indicate that errors have occured during the introspection of the barcode rules.
 */
class BarcodeParserException(override val message: String) : Throwable(message)
