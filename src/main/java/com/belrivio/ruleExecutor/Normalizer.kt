/*
 * Normalizes a string under one of the four Unicode forms by mapping the local NormalizationForm
 * onto java.text.Normalizer.Form and delegating to the JDK's java.text.Normalizer.
 */
package com.belrivio.ruleExecutor

object Normalizer {
    fun normalize(input: String, normalizationForm: NormalizationForm): String {
        val form: java.text.Normalizer.Form = when (normalizationForm) {
            NormalizationForm.NFD -> java.text.Normalizer.Form.NFD
            NormalizationForm.NFC -> java.text.Normalizer.Form.NFC
            NormalizationForm.NFKD -> java.text.Normalizer.Form.NFKD
            NormalizationForm.NFKC -> java.text.Normalizer.Form.NFKC
        }
        return java.text.Normalizer.normalize(input, form)
    }
}
