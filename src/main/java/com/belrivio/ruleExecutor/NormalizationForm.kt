/*
 * Lists the four Unicode normalization forms that Normalizer accepts.
 */
package com.belrivio.ruleExecutor

enum class NormalizationForm { NFD, NFC, NFKD, NFKC }
