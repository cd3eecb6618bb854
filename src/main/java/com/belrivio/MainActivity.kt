package com.belrivio

import android.app.Activity

/**
 * The app's launcher activity, brought to the front by DisplayConnectActivityAction.
 */
class MainActivity : Activity()
