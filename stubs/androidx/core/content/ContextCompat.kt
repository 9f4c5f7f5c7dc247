/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member
 * that BootReceiver calls. Compiled into the app.
 */
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Build

object ContextCompat {
    /** Context.startForegroundService on API 26 and up, startService below. */
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }
}
