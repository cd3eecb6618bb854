/*
 * Resolves a JS promise with the names of the compatibility issues as a string array, in the set's
 * iteration order; an empty set resolves an empty array.
 */
package com.belrivio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.belrivio.core.shared.device.CompatibilityIssue

class CompatibilityIssuesSuccessHandler(private val promise: Promise):
  (Set<CompatibilityIssue>) -> Unit {
    override fun invoke(issues: Set<CompatibilityIssue>) {
      val array = Arguments.createArray()
      issues.forEach { issue ->
        array.pushString(issue.name)
      }
      promise.resolve(array)
    }
  }
