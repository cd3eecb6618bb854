package com.belrivio.ruleExecutor

import com.belrivio.barcode.Barcode
import org.junit.Assert.assertEquals
import org.junit.Test

class BarcodeRuleExecutorTest {
    private val rules = BarcodeRules.fromString(
        """{"chain": {"method": "startsWith", "args": ["00"],
            "left": {"method": "slice", "args": [2, 6], "left": {"method": "append", "args": ["-A"]}},
            "right": {"method": "padStart", "args": [8, "0"]}}}"""
    )

    @Test
    fun conditionSendsTheBarcodeDownItsBranchAndModifiersChange() {
        val applied = BarcodeRuleExecutor.parse(Barcode("00123456"), rules)
        assertEquals("1234-A", applied.barcode)
        assertEquals(Barcode("00123456"), applied.originalBarcode)
        assertEquals("00004711", BarcodeRuleExecutor.parse(Barcode("4711"), rules).barcode)
    }
}
