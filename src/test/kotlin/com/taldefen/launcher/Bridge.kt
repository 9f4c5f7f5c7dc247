package com.taldefen.launcher

import android.content.Context
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Runs stubs/pool_bridge.py on a free port and points the "bridge" setting at it. */
class Bridge(ctx: Context) {
    val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder("python3", File("stubs/pool_bridge.py").absolutePath, "$port")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE).edit().putString("bridge", "http://127.0.0.1:$port").commit()
        val until = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < until) { "bridge did not start" }
            Thread.sleep(50)
        }
    }

    companion object {
        /** Points the "bridge" setting at a closed local port, so that no call leaves this machine. */
        fun none(ctx: Context) {
            ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE).edit().putString("bridge", "http://127.0.0.1:1").commit()
        }
    }

    /** Stops the bridge by its process id. */
    fun stop() {
        ProcessBuilder("kill", "${process.pid()}").start().waitFor()
        process.waitFor()
    }
}
