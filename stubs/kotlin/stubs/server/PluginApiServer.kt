/*
 * Stand-in for the plugin API server that experimentalPluginEndpoint points at, which can't be
 * had here. It listens on 127.0.0.1 on a free port, accepts only the plugin token it was started
 * with, and keeps what it receives under storeDir:
 *   mapping/<buildUuid>/mapping.txt and fields.properties  (POST /api/mapping/upload)
 *   nativesymbol/<libName>/<libUid>/symbols.sym             (POST /api/nativesymbol/upload)
 * POST /api/nativesymbol/exists answers with the items it does not hold. Multipart parsing is
 * commons-fileupload's.
 */
package stubs.server

import com.fasterxml.jackson.core.JsonFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.zip.GZIPInputStream
import org.apache.commons.fileupload.MultipartStream
import org.apache.commons.fileupload.ParameterParser
import ru.ok.tracer.util.fields
import ru.ok.tracer.util.obj
import ru.ok.tracer.util.objArr
import ru.ok.tracer.util.readFully
import ru.ok.tracer.util.str
import ru.ok.tracer.util.text

class PluginApiServer(private val pluginToken: String, val storeDir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val json = JsonFactory()

    val endpoint: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/mapping/upload") { exchange -> answer(exchange) { uploadMapping(it) } }
        server.createContext("/api/nativesymbol/exists") { exchange -> answer(exchange) { symbolsExist(it) } }
        server.createContext("/api/nativesymbol/upload") { exchange -> answer(exchange) { uploadSymbols(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    fun symbolFile(libName: String, libUid: String) = storeDir.resolve("nativesymbol/$libName/$libUid/symbols.sym")

    private fun uploadMapping(exchange: HttpExchange): String {
        val parts = multipart(exchange)
        checkToken(parts["mappingToken"]?.decodeToString())
        val buildUuid = parts.getValue("buildUuid").decodeToString()
        val dir = storeDir.resolve("mapping/$buildUuid").apply { mkdirs() }
        dir.resolve("mapping.txt").writeBytes(gunzip(parts.getValue("file")))
        val fields = Properties()
        for (name in listOf("versionName", "versionCode", "buildUuid", "package")) {
            parts[name]?.let { fields[name] = it.decodeToString() }
        }
        dir.resolve("fields.properties").writer().use { fields.store(it, null) }
        return """{"success": true}"""
    }

    private fun symbolsExist(exchange: HttpExchange): String {
        checkToken(query(exchange)["nativeSymbolToken"])
        val items = json.createParser(exchange.requestBody).readFully {
            var items = listOf<Pair<String, String>>()
            obj {
                fields { name ->
                    if (name == "items") items = objArr { symbolItem() } else skipChildren().also { nextToken() }
                }
            }
            items
        }
        val missing = items.filter { (libName, libUid) -> !symbolFile(libName, libUid).exists() }
        val out = ByteArrayOutputStream()
        json.createGenerator(out).use { writer ->
            writer.obj {
                objArr("items", missing) { (libName, libUid) -> str("libName", libName); str("libUid", libUid) }
            }
        }
        return out.toString(Charsets.UTF_8)
    }

    private fun uploadSymbols(exchange: HttpExchange): String {
        val parts = multipart(exchange)
        checkToken(parts["nativeSymbolToken"]?.decodeToString())
        val file = symbolFile(parts.getValue("libName").decodeToString(), parts.getValue("libUid").decodeToString())
        file.parentFile.mkdirs()
        file.writeBytes(gunzip(parts.getValue("file")))
        return """{"success": true}"""
    }

    private fun com.fasterxml.jackson.core.JsonParser.symbolItem(): Pair<String, String> {
        var libName = ""
        var libUid = ""
        fields { name ->
            when (name) {
                "libName" -> libName = text()
                "libUid" -> libUid = text()
                else -> skipChildren().also { nextToken() }
            }
        }
        return libName to libUid
    }

    private fun checkToken(token: String?) {
        if (token != pluginToken) throw Refused("invalid plugin token")
    }

    private class Refused(message: String) : Exception(message)

    private fun answer(exchange: HttpExchange, handler: (HttpExchange) -> String) {
        val (status, body) = try {
            200 to handler(exchange)
        } catch (refused: Refused) {
            403 to """{"error": "${refused.message}"}"""
        } catch (failure: Exception) {
            400 to """{"error": "${failure.javaClass.simpleName}: ${failure.message}"}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun multipart(exchange: HttpExchange): Map<String, ByteArray> {
        val boundary = ParameterParser().parse(exchange.requestHeaders.getFirst("Content-Type"), ';')["boundary"]
            ?: throw IllegalArgumentException("not a multipart request")
        val stream = MultipartStream(exchange.requestBody, boundary.toByteArray(), 8192, null)
        val parts = mutableMapOf<String, ByteArray>()
        var hasNext = stream.skipPreamble()
        while (hasNext) {
            val disposition = stream.readHeaders().lines().first { it.startsWith("Content-Disposition", ignoreCase = true) }
            val name = ParameterParser().parse(disposition, ';').getValue("name")
            parts[name] = ByteArrayOutputStream().also { stream.readBodyData(it) }.toByteArray()
            hasNext = stream.readBoundary()
        }
        return parts
    }

    private fun gunzip(bytes: ByteArray) = GZIPInputStream(bytes.inputStream()).use { it.readBytes() }
}
