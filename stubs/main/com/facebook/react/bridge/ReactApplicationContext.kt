// Stand-in for React Native's ReactApplicationContext (the host program's bridge needs native libraries).
package com.facebook.react.bridge

import android.content.Context

open class ReactApplicationContext(context: Context) : ReactContext(context)
