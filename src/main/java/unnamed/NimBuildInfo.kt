package unnamed

import com.soywiz.klock.DateTime

/**
 * Build information of the shared core library (values of the app build this code ships with).
 */
object NimBuildInfo {
    const val VERSION_CODE: Int = 3711
    const val VERSION_NAME: String = "5.3.2"
    val dateCreated: DateTime? = DateTime(1633951323568L)
}
