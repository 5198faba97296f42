// Stand-in for the remote settings server, for tests only: HTTP on 127.0.0.1 at a free port. It
// answers a POSTed request whose "managerId" names a file stubs/settings/<id>.json with that
// file, refuses any other id with 404, and keeps the last request body for the test to read.
package com.cleversolutions.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class SettingsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Volatile
    var lastRequest: JsonObject? = null
        private set

    val url: String
        get() = "http://127.0.0.1:" + server.address.port + "/settings"

    init {
        server.createContext("/settings") { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            lastRequest = request
            val id = request.get("managerId").asString
            val file = File("stubs/settings", "$id.json")
            val answer = if (id.matches(Regex("[\\w.]+")) && file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (answer != null) 200 else 404, answer?.size?.toLong() ?: -1L)
            answer?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
