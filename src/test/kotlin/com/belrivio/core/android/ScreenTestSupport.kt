package com.belrivio.core.android

import android.content.ComponentName
import android.content.Intent
import com.belrivio.core.android.bluetooth.HS50StandIn
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.platform.AndroidPlatform
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Makes bindService hand the activities a Robolectric-built BELRIVIOConnectionManagerService, as Android would. */
fun bindConnectionManagerService(): BELRIVIOConnectionManagerService {
    val app = RuntimeEnvironment.getApplication()
    AndroidPlatform.init(app)
    val controller = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, BELRIVIOConnectionManagerService::class.java), controller.get().onBind(null))
    return controller.get()
}

/** The next activity the app starts; tasks start them from background threads, so this waits up to 5 s. */
fun awaitStartedActivity(): Intent? {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    repeat(50) {
        ShadowLooper.idleMainLooper()
        app.nextStartedActivity?.let { return it }
        Thread.sleep(100)
    }
    return null
}

/** Runs the main looper until [done] holds (background tasks post to it), failing after [seconds]. */
fun idleUntil(what: String, seconds: Int = 5, done: () -> Boolean) {
    repeat(seconds * 10) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(100)
    }
    throw AssertionError("timed out waiting until $what")
}

/** Waits until the HS50 has received a message matching [pattern] after its first [from] messages; gives its index. */
fun HS50StandIn.awaitReceived(pattern: String, from: Int = 0): Int {
    val regex = Regex(pattern)
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        received.withIndex().drop(from).firstOrNull { regex.containsMatchIn(it.value) }?.let { return it.index }
        Thread.sleep(10)
    }
    throw AssertionError("no /$pattern/ in ${received.drop(from)}")
}
