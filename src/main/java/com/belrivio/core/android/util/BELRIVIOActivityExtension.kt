/*
 * Activity and color helpers. nimSetActionBar installs the layout's toolbar as the action bar only
 * when the activity has none, colouring it through nimGetColor; otherwise it hides the toolbar.
 * nimGetColor picks the Resources.getColor overload that fits the API level, and isColorDark rates
 * a colour by weighted brightness.
 */
package com.belrivio.core.android.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.Toolbar

import com.belrivio.android.R

fun Activity.nimSetActionBar() {
	findViewById<Toolbar?>(R.id.toolbar)?.let { toolbar ->
		if (actionBar == null) {
			toolbar.setBackgroundColor(this.nimGetColor(R.color.colorPrimary))
			toolbar.setTitleTextColor(this.nimGetColor(R.color.textColorPrimary))
			setActionBar(toolbar)
			actionBar?.setDisplayHomeAsUpEnabled(true)
			actionBar?.setDisplayShowHomeEnabled(true)
		} else {
			toolbar.visibility = View.GONE
		}
	}
}

fun Context.nimGetColor(id: Int, theme: Resources.Theme? = null): Int {
	return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		resources.getColor(id, theme)
	} else {
		@Suppress("DEPRECATION")
		resources.getColor(id)
	}
}

fun isColorDark(color: Int): Boolean {
	// The weighted RGB sum divided by 255 gives brightness from 0 to 1. For pure red,
	// 0.299*255/255 = 0.299, so darkness is 0.701 and the colour counts as dark.
	val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
	return darkness >= 0.5
}
