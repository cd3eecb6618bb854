// Stand-in for React Native's ReactMethod annotation (the host program's bridge needs native libraries).
package com.facebook.react.bridge

/** Marks a module method that JS may call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
