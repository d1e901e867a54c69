/*
 * Reads the app's content from the Supabase REST (PostgREST) API: lessons (lekcije), tasks
 * (zadaci), Klikercic content, sync watermarks and the latest app version. The project URL and
 * anon key come from the settings znanjko.supabase.url and znanjko.supabase.key (system
 * properties); without a URL the service reports itself unconfigured and callers stay local.
 */
package com.example.data.remote

import com.example.klikercic.KlikercicStoryLesson
import com.example.klikercic.KlikercicSupabaseParser
import com.example.klikercic.KlikercicTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance holds one OkHttpClient and one URL and key pair, and every fetch below goes
 * through getRows, so all tables get the same headers, ordering and paging. The default arguments
 * read the system properties once, when the instance is built, so properties set later do not
 * reach an existing service.
 */
class SupabaseService(
    private val baseUrl: String = System.getProperty("znanjko.supabase.url").orEmpty(),
    private val anonKey: String = System.getProperty("znanjko.supabase.key").orEmpty(),
    private val client: OkHttpClient = OkHttpClient()
) {
    /**
     * Only the URL is checked, so a set URL with a blank key still counts as configured.
     */
    fun isConfigured(): Boolean = baseUrl.isNotBlank()

    /**
     * Builds one PostgREST GET for at most PAGE_SIZE rows starting at offset. Each filter pair
     * becomes a query parameter such as razred=eq.3, so the condition string must already carry
     * its operator prefix.
     */
    private fun getRows(table: String, filters: List<Pair<String, String>>, offset: Int = 0): JSONArray {
        // Thrown before any network call, so callers that check isConfigured first never reach it.
        if (!isConfigured()) throw SupabaseConfigException("Supabase URL is not set")
        // trimEnd keeps a base URL ending in "/" from producing a double slash. toHttpUrl throws
        // IllegalArgumentException when the result is not a valid http or https URL.
        // addQueryParameter percent-encodes values, so Cyrillic subject names in filters are sent
        // encoded.
        val url = "${baseUrl.trimEnd('/')}/rest/v1/$table".toHttpUrl().newBuilder().apply {
            addQueryParameter("select", "*")
            filters.forEach { (column, condition) -> addQueryParameter(column, condition) }
            // A fixed order by seq_id keeps offset paging stable, so rows are neither skipped nor
            // repeated between pages.
            addQueryParameter("order", "seq_id.asc")
            addQueryParameter("limit", PAGE_SIZE.toString())
            addQueryParameter("offset", offset.toString())
        }.build()
        // The anon key is sent twice, as the apikey header and as a bearer token.
        val request = Request.Builder().url(url)
            .header("apikey", anonKey)
            .header("Authorization", "Bearer $anonKey")
            .build()
        // execute blocks the calling thread, which is why every public fetch switches to
        // Dispatchers.IO. use closes the response even when the status check or JSON parsing
        // throws.
        client.newCall(request).execute().use { response ->
            val body = response.body.string()
            // The body is read before the status check, so a non-2xx SupabaseApiException carries
            // both the status code and the server's message.
            if (!response.isSuccessful) throw SupabaseApiException(response.code, body)
            // JSONArray throws JSONException when the body is not a JSON array.
            return JSONArray(body)
        }
    }

    // Reads page after page until a short page, so tables larger than one page come back whole.
    internal fun <T> fetchAllPaginated(
        table: String,
        filters: List<Pair<String, String>>,
        parse: (JSONObject) -> T
    ): List<T> {
        // Rows from all pages gather here in seq_id order; an exception on any page discards what
        // was read so far.
        val out = mutableListOf<T>()
        var offset = 0
        while (true) {
            val page = getRows(table, filters, offset)
            for (i in 0 until page.length()) out.add(parse(page.getJSONObject(i)))
            // With PAGE_SIZE 1000, a table of 2500 rows is read at offsets 0, 1000 and 2000, and
            // the last page of 500 rows ends the loop. A table of exactly 2000 rows needs a third,
            // empty request before it stops.
            if (page.length() < PAGE_SIZE) return out
            offset += PAGE_SIZE
        }
    }

    /**
     * Missing fields fall back to defaults instead of failing: optInt gives 0, optString gives "",
     * and a missing kartice array gives a lesson with no cards.
     */
    internal fun parseLekcija(obj: JSONObject): SupabaseLekcijaDto {
        val cards = obj.optJSONArray("kartice") ?: JSONArray()
        return SupabaseLekcijaDto(
            id = obj.optNullableString("id"),
            razred = obj.optInt("razred"),
            predmet = obj.optString("predmet"),
            oblast = obj.optString("oblast"),
            sekcija = obj.optString("sekcija"),
            kartice = (0 until cards.length()).map { i ->
                val c = cards.getJSONObject(i)
                // A card whose visual_emoji is missing, null or blank gets "✨📘".
                SupabaseKarticaDto(
                    naslov = c.optString("naslov"),
                    tekst = c.optString("tekst"),
                    primer = c.optString("primer"),
                    zamka = c.optString("zamka"),
                    visualEmoji = c.optNullableString("visual_emoji") ?: "✨📘",
                    imagineStory = c.optString("imagine_story"),
                    fen = c.optNullableString("fen"),
                    demoMoveUci = c.optNullableString("demo_move_uci"),
                    demoMovesUci = c.optJSONArray("demo_moves_uci").strings(),
                    audioUrl = c.optNullableString("audio_url")
                )
            },
            seqId = obj.optLong("seq_id"),
            audioUrl = obj.optNullableString("audio_url")
        )
    }

    /**
     * optInt with a default makes tezina 1 when the field is missing or not a number.
     */
    internal fun parseZadatak(obj: JSONObject): SupabaseZadatakDto {
        // A missing podaci_zadatka object becomes an empty one, so every field read from it takes
        // its default.
        val data = obj.optJSONObject("podaci_zadatka") ?: JSONObject()
        return SupabaseZadatakDto(
            id = obj.optNullableString("id"),
            razred = obj.optInt("razred"),
            predmet = obj.optString("predmet"),
            oblast = obj.optString("oblast"),
            sekcija = obj.optString("sekcija"),
            tezina = obj.optInt("tezina", 1),
            tipPitanja = obj.optString("tip_pitanja"),
            podaciZadatka = SupabasePodaciZadatkaDto(
                pitanje = data.optString("pitanje"),
                opcije = data.optJSONArray("opcije").strings(),
                elementiZaKlik = data.optJSONArray("elementi_za_klik").strings(),
                tacanOdgovor = data.optJSONArray("tacan_odgovor").strings(),
                tacanOdgovorIndeksi = data.optJSONArray("tacan_odgovor_indeksi").strings().mapNotNull { it.toIntOrNull() },
                hint = data.optString("hint"),
                objasnjenje = data.optString("objasnjenje"),
                fen = data.optNullableString("fen"),
                audioUrl = data.optNullableString("audio_url"),
                celebrationAudioUrl = data.optNullableString("celebration_audio_url"),
                trazeniBroj = if (data.has("trazeni_broj")) data.optInt("trazeni_broj") else null,
                ponudjeniBrojevi = data.optJSONArray("ponudjeni_brojevi").strings().mapNotNull { it.toIntOrNull() },
                prviKorakHint = data.optString("prvi_korak_hint"),
                tacanIzraz = data.optString("tacan_izraz"),
                rawPodaciJson = data.toString()
            ),
            seqId = obj.optLong("seq_id"),
            audioUrl = obj.optNullableString("audio_url")
        )
    }

    /**
     * Any exception from getRows, including an unconfigured URL, passes through to the caller.
     */
    suspend fun fetchAllLekcije(): List<SupabaseLekcijaDto> = withContext(Dispatchers.IO) {
        fetchAllPaginated("lekcije", emptyList(), ::parseLekcija)
    }

    suspend fun fetchAllZadaci(): List<SupabaseZadatakDto> = withContext(Dispatchers.IO) {
        fetchAllPaginated("zadaci", emptyList(), ::parseZadatak)
    }

    /**
     * The oblast filter is added only when oblast is non-null; a null oblast returns every area of
     * that grade and subject.
     */
    suspend fun fetchLekcije(razred: Int, predmet: String, oblast: String?): List<SupabaseLekcijaDto> =
        withContext(Dispatchers.IO) {
            fetchAllPaginated("lekcije", scope(razred, predmet, oblast), ::parseLekcija)
        }

    suspend fun fetchZadaci(razred: Int, predmet: String, oblast: String?): List<SupabaseZadatakDto> =
        withContext(Dispatchers.IO) {
            fetchAllPaginated("zadaci", scope(razred, predmet, oblast), ::parseZadatak)
        }

    /**
     * Returns only rows whose seq_id is strictly greater than afterSeqId, so passing the last
     * stored watermark fetches just the newer tasks of that grade.
     */
    suspend fun fetchZadaciIncremental(razred: Int, afterSeqId: Long): List<SupabaseZadatakDto> =
        withContext(Dispatchers.IO) {
            val filters = listOf("razred" to "eq.$razred", "seq_id" to "gt.$afterSeqId")
            fetchAllPaginated("zadaci", filters, ::parseZadatak)
        }

    suspend fun fetchLekcijeBySubject(predmet: String): List<SupabaseLekcijaDto> = withContext(Dispatchers.IO) {
        fetchAllPaginated("lekcije", listOf("predmet" to "eq.$predmet"), ::parseLekcija)
    }

    suspend fun fetchZadaciBySubject(predmet: String): List<SupabaseZadatakDto> = withContext(Dispatchers.IO) {
        fetchAllPaginated("zadaci", listOf("predmet" to "eq.$predmet"), ::parseZadatak)
    }

    suspend fun fetchMojBrojZadaci(razred: Int): List<SupabaseZadatakDto> = withContext(Dispatchers.IO) {
        val filters = listOf("razred" to "eq.$razred", "tip_pitanja" to "eq.moj_broj")
        fetchAllPaginated("zadaci", filters, ::parseZadatak)
    }

    suspend fun fetchAsocijacijeZadaci(razred: Int): List<SupabaseZadatakDto> = withContext(Dispatchers.IO) {
        val filters = listOf("razred" to "eq.$razred", "tip_pitanja" to "eq.asocijacija")
        fetchAllPaginated("zadaci", filters, ::parseZadatak)
    }

    // The highest seq_id stored for a scope such as grade_3, or null when the scope has no row.
    suspend fun fetchSyncWatermark(scope: String): Long? = withContext(Dispatchers.IO) {
        // A single request, not paged; only the first row is used.
        val rows = getRows("sync_watermarks", listOf("scope" to "eq.$scope"))
        // optLong gives 0 when last_seq_id is missing, so a row without that value reads as 0, not
        // null.
        if (rows.length() == 0) null else rows.getJSONObject(0).optLong("last_seq_id")
    }

    suspend fun fetchAppVersion(): SupabaseAppVersionDto = withContext(Dispatchers.IO) {
        val rows = getRows("app_version", listOf("id" to "eq.1"))
        // A missing row is raised as a 404 exception rather than returned as null.
        if (rows.length() == 0) throw SupabaseApiException(404, "app_version has no row")
        val row = rows.getJSONObject(0)
        SupabaseAppVersionDto(
            id = row.optInt("id", 1),
            versionCode = row.optInt("version_code"),
            versionName = row.optString("version_name"),
            releaseNotes = row.optString("release_notes"),
            apkUrl = row.optString("apk_url"),
            forceUpdate = row.optBoolean("force_update")
        )
    }

    suspend fun fetchKlikercicLekcije(): List<KlikercicStoryLesson> = withContext(Dispatchers.IO) {
        // The identity parse keeps the raw JSON rows; each row's index is its position in seq_id
        // order.
        val rows = fetchAllPaginated("klikercic_lekcije", emptyList()) { it }
        rows.mapIndexed { index, row -> KlikercicSupabaseParser.parseLesson(row, index) }
    }

    suspend fun fetchKlikercicZadaci(): List<KlikercicTask> = withContext(Dispatchers.IO) {
        val rows = fetchAllPaginated("klikercic_zadaci", emptyList()) { it }
        // Rows for which parseTask returns null are dropped, but they still use up an index, so
        // the indices of the kept tasks can have gaps.
        rows.mapIndexedNotNull { index, row -> KlikercicSupabaseParser.parseTask(row, index) }
    }

    /**
     * Example: scope(3, "Математика", null) gives two filters, razred=eq.3 and
     * predmet=eq.Математика.
     */
    private fun scope(razred: Int, predmet: String, oblast: String?): List<Pair<String, String>> =
        listOfNotNull("razred" to "eq.$razred", "predmet" to "eq.$predmet", oblast?.let { "oblast" to "eq.$it" })

    /**
     * A missing key, a JSON null, an empty string and a blank string all come back as null.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * optString turns non-string elements into text, so a JSON 2 becomes "2"; this is what lets
     * the index lists above parse with toIntOrNull.
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { optString(it) }

    companion object {
        /**
         * One page size for every table; the paging loop ends on the first page shorter than this.
         */
        private const val PAGE_SIZE = 1000
    }
}
