/*
 * Logs the socket's id whenever the server emits current_connections; the reported arguments are
 * not read.
 */
package com.melraro.android.lnas.babyonline.fragment

import app.core.log.LogUtil
import io.socket.client.Socket
import io.socket.emitter.Emitter

internal class CurrentConnectionsLogListener(private val socket: Socket) : Emitter.Listener {
    override fun call(vararg os: Any?) {
        LogUtil.info("OpenClassCameraTAG", "current_connections :" + socket.id())
    }
}
