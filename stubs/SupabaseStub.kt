/*
 * Stand-in for the Supabase server: a small PostgREST-style REST endpoint on this machine that the
 * app's SupabaseService reads. GET /rest/v1/<table> answers the table's rows as a JSON array,
 * filtered by column=eq.v, neq.v, gt.n, gte.n, lt.n and lte.n, sorted by order=<column>.asc|desc and
 * cut by limit and offset. A request without an apikey header is refused with 401, an unknown
 * table with 404. The rows come from supabase-data.json beside this file, or from the map given.
 * Started by the tests, which point the app at it through the znanjko.supabase.url setting.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStub(private val tables: Map<String, List<JSONObject>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/rest/v1/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun answer(exchange: HttpExchange) {
        val table = exchange.requestURI.path.removePrefix("/rest/v1/")
        val (status, body) = when {
            exchange.requestMethod != "GET" -> 405 to """{"message":"only GET is served"}"""
            exchange.requestHeaders.getFirst("apikey") == null -> 401 to """{"message":"No API key found in request"}"""
            table !in tables -> 404 to """{"message":"relation \"$table\" does not exist"}"""
            else -> 200 to JSONArray(select(tables.getValue(table), query(exchange.requestURI.rawQuery))).toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun query(raw: String?): List<Pair<String, String>> = raw.orEmpty().split('&').filter { '=' in it }.map {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun select(rows: List<JSONObject>, params: List<Pair<String, String>>): List<JSONObject> {
        var out = rows
        var limit = Int.MAX_VALUE
        var offset = 0
        for ((key, value) in params) when (key) {
            "select" -> Unit
            "limit" -> limit = value.toInt()
            "offset" -> offset = value.toInt()
            "order" -> {
                val (column, direction) = (value.split('.') + "asc").let { it[0] to it[1] }
                out = out.sortedWith(compareBy { it.opt(column) as? Comparable<Any> })
                if (direction == "desc") out = out.reversed()
            }
            else -> {
                val (op, operand) = value.split('.', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                out = out.filter { row -> matches(row.opt(key), op, operand) }
            }
        }
        return out.drop(offset).take(limit)
    }

    private fun matches(cell: Any?, op: String, operand: String): Boolean {
        val number = (cell as? Number)?.toDouble()
        val wanted = operand.toDoubleOrNull()
        val order = if (number != null && wanted != null) number.compareTo(wanted) else cell?.toString().orEmpty().compareTo(operand)
        return when (op) {
            "eq" -> order == 0
            "neq" -> order != 0
            "gt" -> order > 0
            "gte" -> order >= 0
            "lt" -> order < 0
            "lte" -> order <= 0
            else -> false
        }
    }

    override fun close() = server.stop(0)

    companion object {
        /** The tables in stubs/supabase-data.json, read fresh on each call. */
        fun defaultTables(): MutableMap<String, List<JSONObject>> {
            val json = JSONObject(File("stubs/supabase-data.json").readText())
            return json.keys().asSequence().associateWith { name ->
                json.getJSONArray(name).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }
            }.toMutableMap()
        }
    }
}
