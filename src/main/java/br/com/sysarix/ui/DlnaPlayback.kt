/*
 * Finds UPnP media renderers on the local network and controls their playback with SOAP requests.
 * discover sends one SSDP multicast search, keeps the LOCATION URLs whose host matches the
 * replying address, and describe turns each one into a Device that holds the AVTransport and
 * optional RenderingControl control endpoints. load, playback, stop, volume and currentVolume all
 * go through call, which posts a SOAP envelope with the shared client and turns HTTP errors, SOAP
 * faults and I/O errors into CommandFailure. Response bodies over 1 MiB are rejected, and XML is
 * parsed with external entities disabled. The public suspend functions move to Dispatchers.IO
 * because the socket and HTTP calls block.
 */
package br.com.sysarix.ui

import android.os.SystemClock
import java.io.IOException
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element
import org.xml.sax.InputSource

object DlnaPlayback {

    /**
     * transport is always present because describe returns null without an AVTransport service,
     * while rendering is null when the device lists no RenderingControl service.
     */
    data class Device(val name: String, val transport: Service, val rendering: Service?)

    /**
     * status 0 marks an I/O error with no HTTP response, and code holds the UPnP errorCode from a
     * SOAP fault, or null when it is absent or not an integer.
     */
    class CommandFailure(
        val action: String,
        val status: Int,
        val code: Int?,
        cause: Throwable? = null
    ) : IOException(action, cause)

    /**
     * type is the full service URN, used as the SOAP action namespace and as the SOAPACTION
     * prefix.
     */
    data class Service(val type: String, val endpoint: HttpUrl)

    suspend fun discover(): List<Device> = withContext(Dispatchers.IO) {
        val locations = mutableSetOf<HttpUrl>()
        /**
         * MX 2 asks renderers to answer within 2 seconds, and the 2300 ms listening window below
         * covers that delay.
         */
        val message = (
            "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
            ).toByteArray(Charsets.US_ASCII)
        DatagramSocket().use { socket ->
            socket.soTimeout = 450
            val group = InetAddress.getByName("239.255.255.250")
            socket.send(DatagramPacket(message, message.size, group, 1900))
            val deadline = SystemClock.elapsedRealtime() + 2_300
            val buffer = ByteArray(8192)
            // The loop stops at the deadline or after 12 distinct locations; the set drops
            // repeated replies from the same renderer.
            while (SystemClock.elapsedRealtime() < deadline && locations.size < 12) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val sender = packet.address
                // Only answers from the local network are accepted
                if (!sender.isSiteLocalAddress && !sender.isLinkLocalAddress) continue
                // Only packet.length bytes are read because the buffer is reused, and replies
                // longer than 8192 bytes are truncated.
                val reply = String(buffer, 0, packet.length, Charsets.US_ASCII).lineSequence()
                val urlText = reply.firstOrNull { it.startsWith("location:", ignoreCase = true) }
                    ?.substringAfter(':')
                    ?.trim()
                // The URL must use http and name the sender's own address as host, so a reply
                // cannot send the description request to another machine.
                urlText?.toHttpUrlOrNull()
                    ?.takeIf { it.host == sender.hostAddress && it.scheme == "http" }
                    ?.let(locations::add)
            }
        }
        /**
         * A device whose description cannot be fetched or parsed is dropped instead of failing the
         * whole discovery.
         */
        locations.mapNotNull { location ->
            runCatching { describe(location) }.getOrNull()
        }
    }

    private fun describe(location: HttpUrl): Device? {
        val document = Request.Builder().url(location).build().fetchText().xml()
        // URLBase is used only when it is http on the same host as the description, otherwise
        // relative control paths resolve against the location.
        val base = document.getElementsByTagNameNS("*", "URLBase").item(0)
            ?.textContent?.trim()?.toHttpUrlOrNull()
            ?.takeIf { it.host == location.host && it.scheme == "http" }
            ?: location
        val name = document.getElementsByTagNameNS("*", "friendlyName")
            .item(0)?.textContent?.trim().orEmpty()
        val services = document.getElementsByTagNameNS("*", "service")
        var av: Service? = null
        var volume: Service? = null
        for (index in 0 until services.length) {
            val node = services.item(index) as? Element ?: continue
            val type = node.getElementsByTagNameNS("*", "serviceType")
                .item(0)?.textContent?.trim() ?: continue
            val path = node.getElementsByTagNameNS("*", "controlURL")
                .item(0)?.textContent?.trim() ?: continue
            // resolve accepts relative and absolute paths, and the result must still be http on
            // the description's host.
            val endpoint = base.resolve(path)
                ?.takeIf { it.host == location.host && it.scheme == "http" }
                ?: continue
            // Any service version is accepted by the prefix match, and when several match, the
            // last one listed wins.
            if (type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                av = Service(type, endpoint)
            }
            if (type.startsWith("urn:schemas-upnp-org:service:RenderingControl:")) {
                volume = Service(type, endpoint)
            }
        }
        // A blank friendlyName falls back to the host.
        return Device(name.ifBlank { location.host }, av ?: return null, volume)
    }

    suspend fun load(device: Device, media: RemoteMedia): Unit = withContext(Dispatchers.IO) {
        // An unparseable media URL throws IllegalStateException, not CommandFailure.
        val url = checkNotNull(media.url.toHttpUrlOrNull())
        // "/v/movie.MKV" gives "mkv", while a path with no dot yields the whole path and falls to
        // the else branch.
        val suffix = url.encodedPath.substringAfterLast('.').lowercase()
        val mimes = when (suffix) {
            "ts", "mts", "m2ts" -> listOf("video/mp2t", "video/mpeg")
            "m3u8" -> listOf("application/vnd.apple.mpegurl", "application/x-mpegurl")
            "mkv" -> listOf("video/x-matroska", "video/x-mkv")
            "webm" -> listOf("video/webm")
            "mov" -> listOf("video/quicktime", "video/mp4")
            "avi" -> listOf("video/x-msvideo", "video/avi")
            else -> if (media.live) listOf("video/mp2t", "video/mpeg") else listOf("video/mp4")
        }
        // The URI is escaped once here, and the metadata that embeds it is escaped again as text
        // content of CurrentURIMetaData.
        val uri = url.toString().xmlText()
        var failure: CommandFailure? = null
        // Each MIME type is tried in turn, the last attempt without metadata
        for (mime in mimes + "") {
            val metadata = if (mime.isEmpty()) {
                ""
            } else {
                "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                    "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                    "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                    "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
                    "<dc:title>${media.title.xmlText()}</dc:title>" +
                    "<upnp:class>object.item.videoItem</upnp:class>" +
                    "<res protocolInfo=\"http-get:*:$mime:*\">$uri</res>" +
                    "</item></DIDL-Lite>"
            }
            try {
                call(
                    device.transport,
                    "SetAVTransportURI",
                    "<CurrentURI>$uri</CurrentURI><CurrentURIMetaData>${metadata.xmlText()}</CurrentURIMetaData>"
                )
                playWithRetry(device.transport)
                failure = null
                break
            } catch (error: CommandFailure) {
                // A status of 0 is a network error, so no other MIME type is tried.
                if (error.status == 0) throw error
                // A failure carrying a UPnP code is kept over a later one without a code; for
                // example, code 714 followed by a plain HTTP 500 still reports 714.
                if (failure?.code != null && error.code == null) continue
                failure = error
            }
        }
        failure?.let { throw it }
        // position is in milliseconds: 3_725_000 gives 3725 seconds and target "01:02:05". A
        // failed Seek is ignored.
        if (!media.live && media.position > 0) {
            val seconds = media.position / 1_000
            val target = "%02d:%02d:%02d".format(
                Locale.US,
                seconds / 3_600,
                (seconds / 60) % 60,
                seconds % 60
            )
            runCatching { call(device.transport, "Seek", "<Unit>REL_TIME</Unit><Target>$target</Target>") }
        }
    }

    private fun playWithRetry(service: Service) {
        // Attempts 0 to 2 pause 350 ms and then 700 ms, blocking the IO thread while they sleep.
        repeat(3) { attempt ->
            try {
                call(service, "Play", "<Speed>1</Speed>")
                return
            } catch (error: CommandFailure) {
                // Only error codes 701 and 705 are retried, with a growing pause
                if (attempt == 2 || error.code !in listOf(701, 705)) throw error
                Thread.sleep((attempt + 1) * 350L)
            }
        }
    }

    suspend fun playback(device: Device, play: Boolean) = withContext(Dispatchers.IO) {
        // Pause sends only the InstanceID field.
        call(device.transport, if (play) "Play" else "Pause", if (play) "<Speed>1</Speed>" else "")
    }

    suspend fun stop(device: Device) = withContext(Dispatchers.IO) {
        call(device.transport, "Stop", "")
    }

    suspend fun volume(device: Device, value: Int) = withContext(Dispatchers.IO) {
        // A device without RenderingControl throws IllegalStateException, and value is sent
        // without clamping.
        call(checkNotNull(device.rendering), "SetVolume", "<Channel>Master</Channel><DesiredVolume>$value</DesiredVolume>")
    }

    suspend fun currentVolume(device: Device): Int? = withContext(Dispatchers.IO) {
        // The result is null without a rendering service, or when CurrentVolume is missing or not
        // an integer.
        val service = device.rendering ?: return@withContext null
        val response = call(service, "GetVolume", "<Channel>Master</Channel>")
        response.xml().getElementsByTagNameNS("*", "CurrentVolume").item(0)
            ?.textContent?.trim()?.toIntOrNull()
    }

    private fun call(service: Service, action: String, fields: String): String {
        // action is inserted unescaped as the element name, and InstanceID is always 0.
        val envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:$action xmlns:u=\"${service.type.xmlText()}\"><InstanceID>0</InstanceID>$fields</u:$action>" +
            "</s:Body></s:Envelope>"
        val request = Request.Builder()
            .url(service.endpoint)
            .header("SOAPACTION", "\"${service.type}#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                val body = response.responseText()
                // A fault is detected by substring, so a 2xx reply containing a Fault element
                // still fails.
                if (!response.isSuccessful || body.contains(":Fault") || body.contains("<Fault")) {
                    val code = runCatching { body.xml().getElementsByTagNameNS("*", "errorCode").item(0)?.textContent?.trim()?.toIntOrNull() }.getOrNull()
                    throw CommandFailure(action, response.code, code)
                }
                body
            }
        } catch (error: CommandFailure) {
            throw error
        } catch (error: IOException) {
            throw CommandFailure(action, 0, null, error)
        }
    }

    private fun Request.fetchText(): String =
        http.newCall(this).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.responseText()
        }

    private fun Response.responseText(): String =
        body?.let {
            // request succeeds only when more than 1 MiB can be buffered, which marks the body as
            // too large, and a missing body yields an empty string.
            if (!it.source().request(1024L * 1024 + 1)) it.string()
            else throw IOException("Resposta DLNA grande demais")
        }
            .orEmpty()

    private fun String.xml(): Element =
        DocumentBuilderFactory.newInstance().run {
            // Namespace awareness is needed for the "*" namespace lookups used on every parsed
            // document.
            isNamespaceAware = true
            listOf("external-general-entities", "external-parameter-entities").forEach {
                // Each feature is set separately inside runCatching, so a parser lacking one still
                // disables the other.
                runCatching { setFeature("http://xml.org/sax/features/$it", false) }
            }
            // Any external entity resolves to empty input instead of being fetched.
            newDocumentBuilder().apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } }
                .parse(InputSource(StringReader(this@xml)))
                .documentElement
        }

    /**
     * "&" is replaced first so the ampersands of the later entities are not escaped again.
     */
    private fun String.xmlText(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * The 8 second limit covers each whole call, and disabled redirects keep requests on the host
     * already checked.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}
