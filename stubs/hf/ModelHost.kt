// Stand-in for the model distribution host: a local HTTP server (the JDK's com.sun.net.httpserver)
// serving the stand-in model files of stubs/hf/files under the host's "/<repo>/resolve/<revision>/
// <name>" paths, with ETag, Range/If-Range and Content-Range, and a URL stream handler that sends
// the app's https://huggingface.co/... requests to it. The system property "phovue.modelHost"
// (host:port) points the handler at the server on this machine. Tests may make it ignore ranges or
// damage a file, as a misbehaving host would. See README, "Stand-ins".
package stubs.hf

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest

class ModelHost private constructor(private val files: Map<String, File>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** When set, a range request gets the whole file with 200, as a host without range support. */
    @Volatile var ignoreRanges = false
    /** Names of files served with one byte changed. */
    val damaged: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Paths asked for, with the Range header each carried. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String?>>()

    private fun serve(exchange: HttpExchange) = try {
        respond(exchange)
    } finally {
        exchange.close()
    }

    private fun respond(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val range = exchange.requestHeaders.getFirst("Range")
        requests += exchange.requestURI.path to range
        val file = files[name].takeIf { exchange.requestURI.path.contains("/resolve/") }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes().also { if (name in damaged) it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", etag)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val start = Regex("bytes=(\\d+)-").matchEntire(range.orEmpty())?.groupValues?.get(1)?.toLong()
        val ifRange = exchange.requestHeaders.getFirst("If-Range")
        if (start != null && !ignoreRanges && (ifRange == null || ifRange == etag) && start < bytes.size) {
            exchange.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
            exchange.sendResponseHeaders(206, bytes.size - start)
            exchange.responseBody.write(bytes, start.toInt(), bytes.size - start.toInt())
        } else {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    fun stop() = server.stop(0)

    /** Sends requests for the model host's names to the server that the system property names. */
    private class Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val host = url.host.lowercase()
            if (host != "huggingface.co" && !host.endsWith(".huggingface.co") && host != "hf.co" && !host.endsWith(".hf.co"))
                throw IOException("Only the model host is reachable here")
            val target = System.getProperty(PROPERTY) ?: throw IOException("No model host is running")
            return URL("http://$target${url.file}").openConnection()
        }
    }

    companion object {
        const val PROPERTY = "phovue.modelHost"

        fun start(root: File = File("stubs/hf/files")): ModelHost {
            val host = ModelHost(root.walk().filter { it.isFile }.associateBy { it.name })
            host.server.createContext("/") { host.serve(it) }
            host.server.start()
            System.setProperty(PROPERTY, "127.0.0.1:${host.server.address.port}")
            // The factory can be set once per JVM; later starts only move the property.
            synchronized(System.getProperties()) {
                if (System.getProperty("$PROPERTY.handler") == null) {
                    URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
                    System.setProperty("$PROPERTY.handler", "installed")
                }
            }
            return host
        }
    }
}
