/*
 * Shows the bundled license text on a screen titled with the about string. If no action bar
 * exists, the layout's toolbar is installed as one with an up arrow; otherwise the toolbar is
 * hidden. The raw license resource is read into memory and displayed. Read errors go to the
 * platform analytics, and the text read so far is still shown.
 */
package com.belrivio.core.android.about

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toolbar
import com.belrivio.android.R
import com.belrivio.core.shared.platform.Platform
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Activity which show the contained license file
 */
class LicenseActivity : Activity() {

    lateinit var licenseTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.belrivio_activity_license)

        title = getString(R.string.about)

        // Installing the toolbar only when no bar exists keeps exactly one bar on screen.
        if (actionBar == null) {
            setActionBar(findViewById<Toolbar>(R.id.toolbar))
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
        } else {
            findViewById<View>(R.id.toolbar).visibility = View.GONE
        }

        licenseTextView = findViewById<TextView>(R.id.license_text)

        val resources = resources
        val inputStream = resources.openRawResource(R.raw.belrivio_license)
        val byteArrayOutputStream = ByteArrayOutputStream()

        try {
            // read() returns -1 at end of stream, and any other value is one byte appended to the
            // buffer.
            var i: Int = inputStream.read()
            while (i != -1) {
                byteArrayOutputStream.write(i)
                i = inputStream.read()
            }
            inputStream.close()
        } catch (e: IOException) {
            Platform.analytics.handleError(e)
        }

        // The buffered bytes are decoded with the platform default charset.
        licenseTextView.text = byteArrayOutputStream.toString()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up behaves like back, and returning true marks the item as handled.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


}
