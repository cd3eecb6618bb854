package com.belrivio.ruleExecutor

import com.belrivio.barcode.Barcode
import com.belrivio.barcode.BarcodeWithRulesApplied

/**
 * The `BarcodeRuleExecutor` provides an interface to apply rules serialized as json strings to barcodes and return
 * a new barcode that the rules got applied to.
 */
object BarcodeRuleExecutor {

    /**
     * Data class to pass a stringified json file path to barcode parse function.
     */
    data class BarcodeRulesFilePath(val filePath: String) {
        override fun toString(): String = filePath
    }

    /**
     * Data class to pass a stringified json file content to barcode parse function.
     */
    data class BarcodeRulesStringified(val barcodeRulesStringified: String) {
        /**
         * The String overload of parse reads the rules through toString(), so this must return the
         * JSON text unchanged.
         */
        override fun toString(): String = barcodeRulesStringified
    }

    /**
     *  The parse method is for applying barcode rules to a given barcode.
     *  A new barcode will be returned with all the rules passed to the method applied to it.
     *
     *  @param barcode the original barcode to apply the rules to.
     *  @param barcodeRules rules that must be passed as an instance of [BarcodeRules]. An instance of [BarcodeWithRulesApplied] will be returned.
     */
    fun parse(barcode: Barcode, barcodeRules: BarcodeRules): BarcodeWithRulesApplied {
        // Works on a copy so the caller's barcode stays untouched and can be returned as the
        // original.
        var currentBarcode = Barcode(barcode.barcode, barcode.type)
        // The rules form a binary tree walked from the root. The loop ends when the chosen branch
        // is null.
        var node: Chain? = barcodeRules.chain
        while (node != null) {
            // When args is null, a single empty string is used so that args[0] exists.
            val args = node.args ?: listOf("")
            val method = node.method
            if (method == null) {
                throw BarcodeParserException("Method can not be null")
            } else if (method.isCondition) {
                // A condition reads only the first argument and never changes the barcode. True
                // follows left and false follows right.
                node = if (method.check(currentBarcode, args[0].toString())) node.left else node.right
            } else if (method.isModifier) {
                // A modifier replaces the text but keeps the barcode type, then always continues
                // left. Its right branch is never visited.
                currentBarcode = Barcode(method.apply(currentBarcode.barcode, *args.toTypedArray()), currentBarcode.type)
                node = node.left
            } else {
                // A method that is neither a condition nor a modifier aborts the whole parse
                // instead of being skipped.
                throw BarcodeParserException("Method ${method.name} is not a valid modifier or condition")
            }
        }
        // Pairs the final text with the unmodified input barcode.
        return BarcodeWithRulesApplied(currentBarcode.barcode, barcode)
    }

    /**
     *  The parse method is for applying barcode rules to a given barcode.
     *  A new barcode will be returned with all the rules passed to the method applied to it.
     *
     *  @param barcode the original barcode to apply the rules to.
     *  @param barcodeRulesFileContent stringified json file content that got read from a json file.
     *  An instance of [BarcodeWithRulesApplied] will be returned.
     */
    fun parse(barcode: Barcode, barcodeRulesFileContent: String): BarcodeWithRulesApplied {
        return parse(barcode, BarcodeRules.fromString(barcodeRulesFileContent))
    }

    /**
     *  The parse method is for applying barcode rules to a given barcode.
     *  A new barcode will be returned with all the rules passed to the method applied to it.
     *
     *  @param barcode the original barcode to apply the rules to.
     *  @param barcodeRulesStringified rules that must be passed as a stringified json. An instance of [BarcodeWithRulesApplied] will be returned.
     */
    fun parse(barcode: Barcode, barcodeRulesStringified: BarcodeRulesStringified): BarcodeWithRulesApplied {
        return parse(barcode, BarcodeRules.fromString(barcodeRulesStringified.toString()))
    }
}
