package br.com.sysarix.ui

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Serve o vídeo à TV a partir deste aparelho quando a TV recusa o link direto: um servidor HTTP no
 * endereço local que alcança a TV, repassando os bytes da URL original (com os pedidos de faixa,
 * Range, que as TVs fazem).
 */
class DlnaRelay private constructor(private val server: ServerSocket, private val source: String) {
    val url: String = "http://${server.inetAddress.hostAddress}:${server.localPort}/media." +
        source.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4").lowercase()
    private val clients = Collections.synchronizedSet(mutableSetOf<Socket>())

    private fun serve() {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            clients += client
            Thread { relay(client) }.apply { isDaemon = true }.start()
        }
    }

    private fun relay(client: Socket) = runCatching {
        client.use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
            val method = reader.readLine()?.substringBefore(' ') ?: return@use
            val headers = generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val request = Request.Builder().url(source)
                .apply { headers["range"]?.let { header("Range", it) } }
                .method(if (method == "HEAD") "HEAD" else "GET", null)
                .build()
            http.newCall(request).execute().use { response ->
                val head = StringBuilder("HTTP/1.1 ${response.code} ${response.message.ifBlank { "OK" }}\r\n")
                for (name in listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges")) {
                    response.header(name)?.let { head.append("$name: $it\r\n") }
                }
                if (response.header("Accept-Ranges") == null) head.append("Accept-Ranges: bytes\r\n")
                head.append("Connection: close\r\n\r\n")
                val output = socket.getOutputStream()
                output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
                if (method != "HEAD") response.body?.byteStream()?.copyTo(output)
                output.flush()
            }
        }
        clients -= client
    }

    fun close() {
        runCatching { server.close() }
        synchronized(clients) { clients.forEach { runCatching { it.close() } } }
    }

    companion object {
        private val http = OkHttpClient()

        /** Opens a relay on the local address that reaches [tvHost], or null when none can be opened. */
        fun open(tvHost: String, media: RemoteMedia): DlnaRelay? = runCatching {
            val local = DatagramSocket().use { probe ->
                probe.connect(InetAddress.getByName(tvHost), 9)
                probe.localAddress
            }
            val server = ServerSocket().apply { bind(InetSocketAddress(local, 0)) }
            DlnaRelay(server, media.url).also { relay ->
                Thread { relay.serve() }.apply { isDaemon = true }.start()
            }
        }.getOrNull()
    }
}
