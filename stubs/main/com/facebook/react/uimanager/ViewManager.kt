// Stand-in for React Native's ViewManager (the host program's bridge needs native libraries).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
