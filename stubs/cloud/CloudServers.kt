// Stand-ins for the ring maker's cloud services, each a small HTTPS server on this machine
// (loopback only) whose key is made with the JDK's keytool on start; clientContext() trusts it.
// OtaQueryServer (the OTA query service; -Dobdevex.ota.url=url()) answers "getwatchupdateotapacks"
// with the packages it holds for the asked model that are newer than the asked firmware version.
// AuthServer (the OMS service; -Dobdevex.oms.url=url()) is the third-party authorization server:
// like a licence server it always refuses, authorizing no ring and giving no access information.
package cloud

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

open class LoopbackHttpsServer(private val path: String, answer: (JsonObject?) -> Map<String, Any>) {
    private val password = "ota-stand-in".toCharArray()
    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        val file = File.createTempFile("ota", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-alias", "ota", "-keyalg", "RSA", "-keystore", file.path,
            "-storetype", "PKCS12", "-storepass", String(password), "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2").inheritIO().start().waitFor()
        file.inputStream().use { load(it, password) }
        file.delete()
    }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext(path) { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            val body = Gson().toJson(answer(request)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun url(): String = "https://127.0.0.1:${server.address.port}$path?type=app"

    /** A client context that trusts this server's key. */
    fun clientContext(): SSLContext {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    fun stop() = server.stop(0)
}

class OtaQueryServer(packages: List<Map<String, Any>>) : LoopbackHttpsServer("/ota", { request ->
    if (request?.get("cmd")?.asString == "getwatchupdateotapacks") {
        val model = request.get("modelname")?.asString
        val version = request.get("version")?.asString ?: ""
        val newer = packages.filter { it["modelname"] == model && isNewer(it["version"] as String, version) }
        mapOf("code" to 200, "message" to "", "data" to mapOf("newotapacknum" to newer.size, "otapacks" to newer))
    } else {
        mapOf("code" to 400, "message" to "unknown cmd")
    }
})

/** Whether version a is later than b, compared number by number ("2.10.0" is later than "2.9.0"). */
private fun isNewer(a: String, b: String): Boolean {
    val (x, y) = listOf(a, b).map { v -> v.split('.').map { it.toIntOrNull() ?: 0 } }
    val order = (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }
    return (order.firstOrNull { it != 0 } ?: 0) > 0
}

class AuthServer : LoopbackHttpsServer("/oms", { request ->
    when (request?.get("cmd")?.asString) {
        "checkdeviceauthority" -> mapOf("code" to 200, "message" to "",
            "data" to mapOf("devicemac" to (request.get("devicemac")?.asString ?: ""), "glu_state" to 0))
        else -> mapOf("code" to 403, "message" to "not authorized")
    }
})
