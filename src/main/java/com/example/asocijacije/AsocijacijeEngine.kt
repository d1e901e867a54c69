/*
 * Turns quiz rows into four-column association puzzles, checks typed answers against accepted
 * solutions, masks a final solution into an underscore pattern, and supplies a fixed set of
 * Cyrillic puzzles. mapFromSupabase parses each row's raw JSON, then parseColumns builds the four
 * columns through parseSingleColumn, and every string list goes through parseStringArray. A row
 * that fails any check is dropped rather than raising an error. answersMatch and buildMaskedHint
 * keep no state and can be called in any order. The only shared value is the positional column
 * label list.
 */
package com.example.asocijacije

import com.example.data.remote.SupabaseZadatakDto
import com.example.util.SerbianScript
import org.json.JSONArray
import org.json.JSONObject

/**
 * AsocijacijeEngine – Logička mašina (Frontend Engine)
 *
 * Odgovornosti:
 * 1. [answersMatch]  – Provera korisničkog unosa (normalizacija preko SerbianScript, sinonimi)
 * 2. [buildMaskedHint] – Generiše "_ _ _ _" osnovni šablon konačnog rešenja
 * 3. Mapiranje JSONB podataka u [AsocijacijaPuzzle] (dve šeme: direktna i wrapped "kolone")
 * 4. Statička [preloadedPuzzles] baza na ćirilici
 */
object AsocijacijeEngine {

    /**
     * Labels are assigned by position: column index 0 to 3 picks its label here, whatever label
     * the source JSON might carry, so the list must keep exactly four entries.
     */
    private val COLUMN_LABELS = listOf("А", "Б", "В", "Г")

    // ── 1. MATEMATIČKA PROVERA (Fuzzy Match) ──────────────────────────────────

    /**
     * Proverava da li [userInput] odgovara [expectedSolution] ili ijednom sinonimu.
     * Koristi SerbianScript.normalizeRelaxed normalizaciju i deljenje rešenja po delimiterima (; /).
     */
    fun answersMatch(
        userInput: String,
        expectedSolution: String,
        aliases: List<String> = emptyList()
    ): Boolean {
        val normalizedUser = SerbianScript.normalizeRelaxed(userInput)
        // An input that is blank after normalization is rejected up front, so it can never match a
        // blank candidate.
        if (normalizedUser.isBlank()) return false

        val accepted = buildList {
            // The solution is split on both "/" and ";", so "ЗЕМЉИШТЕ/ТЛО" yields two candidates;
            // aliases are appended unsplit.
            expectedSolution.split("/", ";").forEach { add(it) }
            addAll(aliases)
        }

        return accepted.any { candidate ->
            val normalizedCandidate = SerbianScript.normalizeRelaxed(candidate)
            // Blank pieces, such as the empty piece left by a trailing ";", are skipped, so they
            // never count as a match.
            normalizedCandidate.isNotBlank() && normalizedCandidate == normalizedUser
        }
    }

    /**
     * Generiše "osnovni šablon" konačnog rešenja maskiran podvlakama.
     * Npr. "СУНЦЕ" → "С _ _ _ _", "ЖИВА ПРИРОДА" → "Ж _ _ _   П _ _ _ _ _ _"
     */
    fun buildMaskedHint(solutionCyrillic: String, revealedLettersPerWord: Int = 1): String {
        val word = solutionCyrillic.trim()
        if (word.isEmpty()) return ""
        // Each whitespace-separated word is mapped character by character. Letters and digits at
        // index revealedLettersPerWord or later become "_", and everything else is uppercased.
        // Characters are joined by one space and words by three. For example, "сунце" with the
        // default of 1 gives "С _ _ _ _". A hyphen stays visible, and a value of 0 or less masks
        // every letter.
        return word
            .split(Regex("\\s+"))
            .joinToString("   ") { token ->
                token.mapIndexed { idx, ch ->
                    if (ch.isLetterOrDigit() && idx >= revealedLettersPerWord) "_" else ch.uppercaseChar().toString()
                }.joinToString(" ")
            }
    }

    // ── 2. MAPIRANJE P_ITANJA IZ BAZE (Supabase DTO → UI model) ─────────────

    /**
     * Konvertuje listu [SupabaseZadatakDto] u [AsocijacijaPuzzle].
     * Podržava dve šeme:
     *  - Direktna top-level polja (kolona_a/b/v/g sa jasnom strukturom)
     *  - Unwrapped "kolone" array `[{pojmovi, resenje}, ...]`
     */
    fun mapFromSupabase(
        dtos: List<SupabaseZadatakDto>,
        fallbackGrade: Int
    ): List<AsocijacijaPuzzle> {
        // The index is the row's position in the input list, so dropped rows leave gaps rather
        // than renumbering the fallback ids.
        return dtos.mapIndexedNotNull { index, dto ->
            val rawJson = dto.podaciZadatka.rawPodaciJson
            // A blank or unparsable payload gives a null root, and the row is skipped.
            val root = if (rawJson.isNotBlank()) runCatching { JSONObject(rawJson) }.getOrNull() else null
            if (root == null) return@mapIndexedNotNull null

            val columns = parseColumns(root)
            // parseColumns returns either exactly four columns or an empty list, so this rejects
            // any incomplete puzzle.
            if (columns.size != 4) return@mapIndexedNotNull null

            // The final solution is the first non-blank value of three JSON keys, then the DTO's
            // first correct answer. It is trimmed after the chain, so surrounding spaces still
            // count as non-blank during the fallback.
            val finalSolution = root.optString("konacno_resenje", "")
                .ifBlank { root.optString("konacno", "") }
                .ifBlank { root.optString("final_solution", "") }
                .ifBlank { dto.podaciZadatka.tacanOdgovor.firstOrNull().orEmpty() }
                .trim()
            if (finalSolution.isBlank()) return@mapIndexedNotNull null

            // The last fallback is a fixed instruction, so the hint is never blank. The
            // explanation, by contrast, may end up empty.
            val hint = root.optString("hint", "")
                .ifBlank { root.optString("pomoc", "") }
                .ifBlank { dto.podaciZadatka.hint.orEmpty() }
                .ifBlank { "Повежи решења све четири колоне у један појам!" }

            val explanation = root.optString("objasnjenje", "")
                .ifBlank { dto.podaciZadatka.objasnjenje.orEmpty() }

            // Aliases from both keys are concatenated without de-duplication, which is harmless
            // because answersMatch only tests membership.
            val aliases = (parseStringArray(root.opt("sinonimi")) +
                    parseStringArray(root.opt("prihvaceni_odgovori")))

            // A grade outside 1..8 falls back to fallbackGrade. The solution is stored uppercased,
            // like the column solutions.
            AsocijacijaPuzzle(
                id = dto.id?.takeIf { it.isNotBlank() } ?: "sb_asoc_${dto.razred}_$index",
                grade = dto.razred?.takeIf { it in 1..8 } ?: fallbackGrade,
                subjectCyrillic = dto.predmet?.takeIf { it.isNotBlank() } ?: "Школско градиво",
                titleCyrillic = dto.oblast?.takeIf { it.isNotBlank() } ?: dto.podaciZadatka.pitanje?.takeIf { it.isNotBlank() } ?: "Школска асоцијација",
                columns = columns,
                finalSolution = finalSolution.uppercase(),
                acceptedFinalAliases = aliases,
                hintCyrillic = hint,
                explanationCyrillic = explanation,
                isFromSupabase = true
            )
        }
    }

    /**
     * The array form is tried first. It needs at least four entries, and the first four must each
     * parse; otherwise the keyed lookup below runs instead.
     */
    private fun parseColumns(root: JSONObject): List<AsocijacijaColumn> {
        // Direktna šema: "kolone": [{...4 kolone...}]
        val kolone = root.opt("kolone")
        if (kolone is JSONArray && kolone.length() >= 4) {
            val legacyColumns = (0 until 4).mapNotNull { i ->
                kolone.optJSONObject(i)?.let { parseSingleColumn(it, COLUMN_LABELS[i]) }
            }
            if (legacyColumns.size == 4) return legacyColumns
        }

        // Wrapped šeme — kolone se traže unutar `kolone` objekta ako postoji,
        // a zatim u samom root-u.
        val rootObj = (kolone as? JSONObject) ?: root
        
        // Mogući ključevi za svaku od 4 kolone
        val keysMatrix = listOf(
            listOf("kolona_a", "A", "А", "a", "а"),
            listOf("kolona_b", "B", "Б", "b", "б"),
            listOf("kolona_v", "kolona_c", "V", "В", "C", "v", "в"),
            listOf("kolona_g", "kolona_d", "G", "Г", "D", "g", "г")
        )

        val resultColumns = mutableListOf<AsocijacijaColumn>()
        
        for (colIdx in 0 until 4) {
            var colObj: JSONObject? = null
            for (key in keysMatrix[colIdx]) {
                // Each alias key is tried in the nested object and then in root, and the first hit
                // wins. So "kolona_a" beats "A" even when both exist.
                colObj = rootObj.optJSONObject(key) ?: root.optJSONObject(key)
                if (colObj != null) break
            }
            
            // Ako nedostaje jedna od kolona — odbaci ceo puzzle
            if (colObj == null) return emptyList()
            
            val parsedCol = parseSingleColumn(colObj, COLUMN_LABELS[colIdx])
            if (parsedCol != null) {
                resultColumns.add(parsedCol)
            } else {
                return emptyList() // Odbacujemo ceo Puzzle ako jedna kolona nije ispravna
            }
        }
        
        return resultColumns
    }

    private fun parseSingleColumn(colObj: JSONObject, defaultLabel: String): AsocijacijaColumn? {
        // The first key that yields a non-empty list is used. Only its first four entries are
        // kept, and extra terms are dropped silently.
        val words = parseStringArray(colObj.opt("pojmovi"))
            .ifEmpty { parseStringArray(colObj.opt("polja")) }
            .ifEmpty { parseStringArray(colObj.opt("terms")) }
            .ifEmpty { parseStringArray(colObj.opt("reci")) }
            .take(4)
        
        // A column with fewer than four non-blank terms is invalid; for example, three terms under
        // "pojmovi" gives null.
        if (words.size < 4) return null
        
        val resolution = colObj.optString("resenje", "")
            .ifBlank { colObj.optString("odgovor", "") }
            .ifBlank { colObj.optString("solution", "") }
            .trim()
        // A blank solution also invalidates the column, and the stored solution is uppercased.
        if (resolution.isBlank()) return null
        
        val synonyms = parseStringArray(colObj.opt("sinonimi")) +
                parseStringArray(colObj.opt("prihvaceni_odgovori"))
                
        return AsocijacijaColumn(
            labelCyrillic = defaultLabel,
            terms = words,
            solution = resolution.uppercase(),
            acceptedAliases = synonyms
        )
    }

    private fun parseStringArray(raw: Any?): List<String> {
        // Missing keys and JSON null both give an empty list.
        if (raw == null || raw == JSONObject.NULL) return emptyList()
        if (raw is JSONArray) {
            // Entries are read as strings, trimmed and filtered, so an array like ["a", " "] gives
            // ["a"]. Non-string entries are converted with optString.
            return List(raw.length()) { i -> raw.optString(i, "").trim() }.filter { it.isNotBlank() }
        }
        if (raw is String) {
            val trimmed = raw.trim()
            // A string that looks like a JSON array is parsed as one. If parsing fails, the result
            // is empty rather than the raw string.
            if (trimmed.startsWith("[")) {
                return runCatching {
                    val arr = JSONArray(trimmed)
                    List(arr.length()) { i -> arr.optString(i, "").trim() }.filter { it.isNotBlank() }
                }.getOrElse { emptyList() }
            }
            // Any other non-blank string becomes a one-element list, so "Тло" gives ["Тло"].
            return if (trimmed.isNotBlank()) listOf(trimmed) else emptyList()
        }
        // Numbers, objects and other types yield no strings.
        return emptyList()
    }

    // ── 3. STATIČKA BAZA (ćirilica) ──────────────────────────────────────────

    fun preloadedPuzzles(): List<AsocijacijaPuzzle> = listOf(

        AsocijacijaPuzzle(
            id = "preloaded_3_pid_neziva_priroda",
            grade = 3,
            subjectCyrillic = "Природа и друштво",
            titleCyrillic = "Тајне природе око нас",
            columns = listOf(
                AsocijacijaColumn("А", listOf("Звезда", "Светлост", "Топлота", "Дан"), "СУНЦЕ"),
                AsocijacijaColumn("Б", listOf("Киша", "Река", "Море", "Извор"), "ВОДА"),
                AsocijacijaColumn("В", listOf("Ветар", "Кисеоник", "Дисање", "Атмосфера"), "ВАЗДУХ"),
                AsocijacijaColumn(
                    "Г", listOf("Хумус", "Њива", "Садња", "Земља"),
                    solution = "ЗЕМЉИШТЕ",
                    acceptedAliases = listOf("Тло", "Земља")
                )
            ),
            finalSolution = "НЕЖИВА ПРИРОДА",
            acceptedFinalAliases = listOf("Нежива"),
            hintCyrillic = "Нема живот, али без тога живота нема!",
            explanationCyrillic = "Сунце, вода, ваздух и земљиште чине неживу природу без које биљке, животиње и људи не могу да опстану.",
            isFromSupabase = false
        ),

        AsocijacijaPuzzle(
            id = "preloaded_3_srpski_vrste_reci",
            grade = 3,
            subjectCyrillic = "Српски језик",
            titleCyrillic = "Мајстор српског језика",
            columns = listOf(
                AsocijacijaColumn("А", listOf("Слово", "Азбука", "Ћирилица", "Тршић"), "ВУК КАРАЏИЋ", listOf("Вук Стефановић Караџић", "Вук")),
                AsocijacijaColumn("Б", listOf("Биће", "Предмет", "Појава", "Властите"), "ИМЕНИЦЕ", listOf("Именица")),
                AsocijacijaColumn("В", listOf("Радња", "Стање", "Збивање", "Време"), "ГЛАГОЛИ", listOf("Глагол")),
                AsocijacijaColumn("Г", listOf("Особина", "Описно", "Присвојно", "Какво је"), "ПРИДЕВИ", listOf("Придев"))
            ),
            finalSolution = "ВРСТЕ РЕЧИ",
            acceptedFinalAliases = listOf("Граматика", "Српски језик"),
            hintCyrillic = "У српском језику све речи делимо по томе шта означавају!",
            explanationCyrillic = "Именице, глаголи и придеви су главне врсте речи које учимо у 3. разреду, а Вук Караџић је уредио нашу азбуку.",
            isFromSupabase = false
        ),

        AsocijacijaPuzzle(
            id = "preloaded_3_matematika_geometrijske_figure",
            grade = 3,
            subjectCyrillic = "Математика",
            titleCyrillic = "Свет геометрије",
            columns = listOf(
                AsocijacijaColumn("А", listOf("Три", "Странице", "Темена", "Углови"), "ТРОУГАО"),
                AsocijacijaColumn("Б", listOf("Четири", "Права угла", "Једнаке странице", "Квадратни облик"), "КВАДРАТ"),
                AsocijacijaColumn("В", listOf("Две дуже", "Две краће", "Обим", "Правоугаони"), "ПРАВОУГАОНИК"),
                AsocijacijaColumn(
                    "Г", listOf("Центар", "Полупречник", "Шестар", "Округло"),
                    solution = "КРУГ",
                    acceptedAliases = listOf("Кружница")
                ),
            ),
            finalSolution = "ГЕОМЕТРИЈСКЕ ФИГУРЕ",
            acceptedFinalAliases = listOf("Геометријски облици", "Фигуре", "Геометрија"),
            hintCyrillic = "Сви ови облици цртају се лењиром или шестаром у геометрији!",
            explanationCyrillic = "Троугао, квадрат, правоугаоник и круг су основне геометријске фигуре у равни.",
            isFromSupabase = false
        )
    )
}
