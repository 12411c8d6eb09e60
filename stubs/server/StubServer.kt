// Replacement for the app's server, which can't be had: a small in-memory server on the JDK's
// HttpServer. The app POSTs JSON objects to /mobile/<name>.php and gets JSON objects with a "result";
// GET /images/<file> serves the catalog's placeholder images. The catalog is the classpath file
// /stubserver/catalog.json; its relative image paths are answered as URLs on the request's Host.
package stubserver

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object StubServer {
    private class User(val id: Int, var email: String, var password: String = "") {
        val tiers = mutableMapOf<String, Int>()
        var unlimited = false
        var pro = false
    }

    private class Stored(val item: Map<String, Any?>, val timestamp: Long)

    private val mapper = jacksonObjectMapper()
    private val catalog: Map<String, Any?> =
        javaClass.getResourceAsStream("/stubserver/catalog.json")!!.use { mapper.readValue(it) }
    @Suppress("UNCHECKED_CAST")
    private val typeNames = catalog["config_types"] as Map<String, String>
    @Suppress("UNCHECKED_CAST")
    private val entries = catalog["catalog"] as Map<String, List<Map<String, Any?>>>

    private val users = mutableListOf<User>()
    private val items = mutableMapOf<Pair<Int?, String>, MutableMap<String, Stored>>()
    private var nextUserId = 1
    private var nextItemId = 1
    private var clock = 0L
    private var server: HttpServer? = null

    /** Each Robolectric sandbox (another graphics mode, say) has its own copy; the one started last takes the port. */
    @Synchronized
    fun start(port: Int = 8484) {
        val systemProperties = System.getProperties()
        if (server != null && systemProperties["stubserver"] === server) return
        (systemProperties["stubserver"] as? HttpServer)?.stop(0)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        systemProperties["stubserver"] = server
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun reset() {
        users.clear()
        items.clear()
        nextUserId = 1
        nextItemId = 1
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val bytes: ByteArray?
        if (path.startsWith("/images/")) {
            bytes = javaClass.getResourceAsStream("/stubserver/images/" + path.removePrefix("/images/"))?.use { it.readBytes() }
            ex.responseHeaders.add("Content-Type", "image/png")
        } else {
            val body = ex.requestBody.readBytes()
            val params: Map<String, Any?> = if (body.isEmpty()) emptyMap() else mapper.readValue(body)
            val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}")
            val reply = synchronized(this) { answer(path.substringAfterLast('/').removeSuffix(".php"), params, host) }
            bytes = reply?.let { mapper.writeValueAsBytes(it) }
            ex.responseHeaders.add("Content-Type", "application/json")
        }
        if (bytes == null) ex.sendResponseHeaders(404, -1) else {
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun result(result: String) = mapOf("result" to result)

    private fun account(u: User) = mapOf(
        "result" to "PASS", "user_id" to u.id, "user" to u.email, "purchases" to mapper.writeValueAsString(u.tiers),
        "unlimited" to if (u.unlimited) 1 else 0, "pro" to if (u.pro) 1 else 0
    )

    /** Strictly increasing, so "changed since" never misses an item saved in the same millisecond. */
    private fun tick(): Long {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        return clock
    }

    private fun withHost(entry: Map<String, Any?>, host: String) =
        entry.mapValues { (key, value) -> if (key.startsWith("image_url") && value is String && value.startsWith("/")) host + value else value }

    /** A value as searchable text: lists (genres) and maps (people) give their entries' text. */
    private fun text(value: Any?): String = when (value) {
        is Map<*, *> -> value.values.joinToString(" ") { text(it) }
        is Iterable<*> -> value.joinToString(" ") { text(it) }
        else -> value?.toString().orEmpty()
    }

    private fun answer(name: String, p: Map<String, Any?>, host: String): Map<String, Any?>? {
        val user = users.firstOrNull { it.id.toString() == p["user_id"]?.toString() }
        val email = p["user"]?.toString().orEmpty()
        val byEmail = users.firstOrNull { email.isNotEmpty() && it.email.equals(email, ignoreCase = true) }
        val type = p["config_type"]?.toString().orEmpty()
        val query = p["query"]?.toString().orEmpty()
        return when (name) {
            "create_account" -> User(nextUserId++, "").also { it.email = "${it.id}@random.com"; users += it }.let { account(it) }
            "create_user" -> if (byEmail != null && byEmail !== user) result("EXISTS") else {
                // The anonymous account becomes this e-mail and keeps its items and purchases.
                val u = user ?: User(nextUserId++, email).also { users += it }
                u.email = email
                u.password = p["password"]?.toString().orEmpty()
                account(u)
            }
            "login" -> byEmail?.takeIf { it.password == p["password"]?.toString() }?.let { account(it) } ?: result("FAIL")
            "password_recovery_step_1" -> result(if (byEmail != null) "SUCCESS" else "NO")
            "save_user_tier" -> if (user == null) result("FAIL") else {
                val tier = p["tier"]?.toString()?.toIntOrNull() ?: 0
                if (p["buy_all"]?.toString() == "1") {
                    typeNames.values.forEach { user.tiers[it] = tier }
                    user.unlimited = true
                }
                val id = p["config_type_id"].toString()
                user.tiers[typeNames[id] ?: id] = tier
                result("PASS")
            }
            "save_item" -> if (user == null) result("FAIL") else {
                val item = (p["item"] as? Map<*, *>).orEmpty().entries.associate { it.key.toString() to it.value }.toMutableMap()
                val id = item["item_id"]?.toString()?.takeIf { it.isNotEmpty() } ?: (nextItemId++).toString()
                item["item_id"] = id
                val timestamp = tick()
                items.getOrPut(user.id to type) { linkedMapOf() }[id] = Stored(item, timestamp)
                mapOf("result" to "PASS", "item_id" to id, "timestamp" to timestamp.toString())
            }
            "delete_item" -> {
                items[user?.id to type]?.remove(p["item_id"].toString())
                result("PASS")
            }
            "get_items" -> {
                val since = p["timestamp"]?.toString()?.toLongOrNull() ?: 0
                val changed = items[user?.id to type]?.values?.filter { it.timestamp > since }?.map { it.item }.orEmpty()
                mapOf("result" to "PASS", "items" to changed, "timestamp" to tick().toString())
            }
            "search_database" -> {
                val by = p["search_by"]?.toString().orEmpty()
                val found = entries[type].orEmpty().filter {
                    val value = text(it[by])
                    if (by == "barcode") value == query else value.contains(query, ignoreCase = true)
                }
                mapOf("result" to "PASS", "items" to found.map { withHost(it, host) })
            }
            "report_image" -> result("PASS")
            "image_search" -> {
                val images = entries.values.flatten()
                    .filter { entry -> entry.any { (key, value) -> !key.startsWith("image_url") && text(value).contains(query, ignoreCase = true) } }
                    .mapNotNull { withHost(it, host)["image_url_1"] as? String }.distinct()
                mapOf("result" to "PASS", "images" to images)
            }
            else -> null
        }
    }
}
