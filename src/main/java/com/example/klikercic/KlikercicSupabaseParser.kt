/*
 * Turns loosely shaped JSON rows into story lessons and tasks. Each field is read under a list of
 * alternative keys tried in order: the first usable value wins, and a built-in default or a
 * guessed emoji fills in anything that is missing. parseLesson builds its scenes from a scene
 * array whose entries may be objects, serialized objects or plain text; when there is no such
 * array, the row itself becomes a single scene. parseTask reads a nested data object and the row,
 * then builds either matching pairs or choice tiles with a resolved correct index. The object
 * holds no mutable state, so its calls need no particular order.
 */
package com.example.klikercic

import androidx.compose.ui.graphics.Color
import com.example.data.local.stripOptionPrefix
import com.example.util.SerbianScript
import java.text.BreakIterator
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only property is the read-only gradient list, so repeated calls with the same input give the
 * same result.
 */
object KlikercicSupabaseParser {

    /**
     * Six start/end pairs chosen by lesson index modulo the list size, so lessons 0 and 6 share a
     * gradient.
     */
    private val lessonGradients = listOf(
        Color(0xFF10B981) to Color(0xFF047857),
        Color(0xFF0EA5E9) to Color(0xFF0369A1),
        Color(0xFF8B5CF6) to Color(0xFF4F46E5),
        Color(0xFFF59E0B) to Color(0xFFD97706),
        Color(0xFFEC4899) to Color(0xFFBE185D),
        Color(0xFF14B8A6) to Color(0xFF0F766E)
    )

    /**
     * Builds a lesson from one row and never returns null. The index is the row's position and
     * drives the fallback id, the default title number and the gradient. A row with no usable
     * scene entries still yields a lesson with an empty scene list.
     */
    fun parseLesson(obj: JSONObject, index: Int): KlikercicStoryLesson {
        // A missing or blank id becomes kliker_lekcija_<index>, e.g. index 3 gives
        // kliker_lekcija_3. Generated scene ids derive from this value.
        val id = obj.optCleanString("id") ?: "kliker_lekcija_$index"
        // If none of the keys holds text, null is passed on as the raw value.
        val grupa = KlikercicAgeGroup.fromSupabaseValue(
            obj.optCleanString("grupa", "uzrast", "uzrasna_grupa", "kategorija", "nivo", "age_group")
        )
        // The fallback number is one-based: index 0 gives Прича #1.
        val naslov = obj.optCleanString("naslov", "title", "tema", "oblast", "ime")
            ?: "Прича #${index + 1}"
        // tema and oblast appear in both the title and subtitle key lists, so one value can fill
        // both; the returned lesson blanks the subtitle when it equals the title.
        val podnaslov = obj.optCleanString("opis", "podnaslov", "kratak_opis", "tema", "oblast") ?: ""
        // Lesson-level URLs go through optCleanUrl, so values in an unsupported form become null.
        val uvodAudioUrl = obj.optCleanUrl("audio_url", "uvod_audio_url", "naracija_audio_url", "audio", "glas_url")
        val uvodSlikaUrl = obj.optCleanUrl("slika_url", "image_url", "ilustracija_url", "slika", "cover_url")

        // An explicit emoji field wins; otherwise the emoji is guessed from stems in the title.
        val emojiKey = obj.optCleanString("emoji", "ikonica", "visual_emoji")
            ?: guessEmojiForText(naslov)
        // The first key that is present and not null wins. If its value holds no array, later keys
        // are not tried and the single-scene branch runs.
        val scenesValue = obj.optFirstPresent("scene", "scene_json", "kartice", "slajdovi", "koraci", "delovi", "podaci", "sadrzaj")
        // Accepts an array, a JSON array string, or an object (or object string) wrapping the
        // array under one of the listed keys, e.g. {scene: [...]}.
        val scenesArr = extractJsonArray(scenesValue, listOf("scene", "slajdovi", "kartice", "koraci", "delovi"))
        val scene: List<KlikercicStoryScene> = if (scenesArr != null && scenesArr.length() > 0) {
            (0 until scenesArr.length()).mapNotNull { sceneIdx ->
                val rawScene = scenesArr.opt(sceneIdx)
                // A string that fails to parse as an object falls through to the plain-text branch
                // below.
                val sceneObj = when (rawScene) {
                    is JSONObject -> rawScene
                    is String -> runCatching { JSONObject(rawScene) }.getOrNull()
                    else -> null
                }
                if (sceneObj != null) {
                    // Only the first scene inherits the lesson-level audio and image; later scenes
                    // get null unless they carry their own.
                    parseSceneObject(
                        sceneObj = sceneObj,
                        lessonId = id,
                        sceneIdx = sceneIdx,
                        fallbackTitle = naslov,
                        fallbackAudio = if (sceneIdx == 0) uvodAudioUrl else null,
                        fallbackImage = if (sceneIdx == 0) uvodSlikaUrl else null
                    )
                } else if (rawScene is String && rawScene.isNotBlank()) {
                    // Plain-text scene: in "🦊 Lisica trči" the fox becomes the hero emoji and the
                    // rest becomes the narration. No interactive elements are passed for these
                    // scenes.
                    val (emojiPart, textPart) = splitLeadingEmoji(rawScene)
                    KlikercicStoryScene(
                        id = "${id}_scene_$sceneIdx",
                        sceneNumber = sceneIdx + 1,
                        titleCyrillic = naslov,
                        narrationCyrillic = textPart.ifBlank { rawScene },
                        audioUrl = if (sceneIdx == 0) uvodAudioUrl else null,
                        imageUrl = if (sceneIdx == 0) uvodSlikaUrl else null,
                        heroEmoji = emojiPart ?: emojiKey
                    )
                } else {
                    // Blank strings and entries of any other type are dropped. nodeNumber and the
                    // generated id still follow the raw position, so numbering can skip values.
                    null
                }
            }
        } else {
            // With no scene array the whole row becomes one scene. Narration falls back to the
            // subtitle and then the title, so it is never blank.
            val naracijaTekst = obj.optCleanString("naracija", "tekst", "prica", "sofija_tekst", "glas_sofije", "uvod", "opis")
                ?: podnaslov.ifBlank { naslov }
            // Unlike parseSceneObject, a missing answer here stays empty instead of defaulting to
            // Браво!.
            val interakcijaOdgovor = obj.optCleanString("interakcija_odgovor", "odgovor", "pohvala") ?: ""
            val interakcijaAudioUrl = obj.optCleanUrl(
                "interakcija_audio_url", "odgovor_audio_url", "interakcija_odgovor_audio_url", "pohvala_audio_url"
            )
            val elementiValue = obj.optFirstPresent(
                "elementi", "interaktivni_elementi", "objekti", "predmeti", "stavke", "likovi", "pojmovi"
            )
            // This may return an empty list; unlike parseSceneObject, this branch adds no fallback
            // element.
            val elementi = parseSceneElements(elementiValue, "${id}_scene_0")
            listOf(
                KlikercicStoryScene(
                    id = "${id}_scene_0",
                    sceneNumber = 1,
                    titleCyrillic = naslov,
                    narrationCyrillic = naracijaTekst,
                    audioUrl = uvodAudioUrl,
                    imageUrl = uvodSlikaUrl,
                    heroEmoji = emojiKey,
                    elements = elementi,
                    interactionAnswer = interakcijaOdgovor,
                    interakcijaAudioUrl = interakcijaAudioUrl
                )
            )
        }
        // The index must be non-negative, since a negative remainder would be out of range.
        // Example: index 7 with six pairs picks entry 1.
        val gradient = lessonGradients[index % lessonGradients.size]
        // The lesson emoji prefers the first scene's non-blank hero emoji. The intro audio and
        // image fall back to the first scene's, which matters when only the scene objects carry
        // them.
        return KlikercicStoryLesson(
            id = id,
            ageGroup = grupa,
            titleCyrillic = naslov,
            subtitleCyrillic = if (podnaslov == naslov) "" else podnaslov,
            heroEmoji = scene.firstOrNull()?.heroEmoji?.takeIf { it.isNotBlank() } ?: emojiKey,
            audioUrl = uvodAudioUrl ?: scene.firstOrNull()?.audioUrl,
            imageUrl = uvodSlikaUrl ?: scene.firstOrNull()?.imageUrl,
            gradientStart = gradient.first,
            gradientEnd = gradient.second,
            scenes = scene
        )
    }

    /**
     * Builds one scene from an object, using the lesson-level fallbacks passed in. Every field has
     * a default, so the result is never null.
     */
    private fun parseSceneObject(
        sceneObj: JSONObject,
        lessonId: String,
        sceneIdx: Int,
        fallbackTitle: String,
        fallbackAudio: String?,
        fallbackImage: String?
    ): KlikercicStoryScene {
        // The generated id uses the raw array position, e.g. lesson L, sceneIdx 2 gives L_scene_2.
        val id = sceneObj.optCleanString("id") ?: "${lessonId}_scene_$sceneIdx"
        // An untitled scene reuses the lesson title; from the second scene on it adds a one-based
        // suffix, e.g. sceneIdx 2 gives "Title • 3".
        val naslov = sceneObj.optCleanString("naslov", "title", "naziv", "podnaslov")
            ?: if (sceneIdx == 0) fallbackTitle else "$fallbackTitle • ${sceneIdx + 1}"
        // zamisli_ovo is also read as the question below, so one value can serve as both narration
        // and question.
        val naracijaTekst = sceneObj.optCleanString(
            "narator_tekst", "naracija", "tekst", "prica", "sofija_tekst", "glas_sofije", "opis", "text",
            "govor", "poruka", "zamisli_ovo"
        ) ?: naslov
        // fallbackAudio is non-null only for the first scene, so later scenes without their own
        // URL get no audio.
        val audio = sceneObj.optCleanUrl(
            "audio_url", "narator_audio_url", "naracija_audio_url", "audio", "glas_url", "zvuk_url"
        ) ?: fallbackAudio
        val slika = sceneObj.optCleanUrl(
            "slika_url", "image_url", "ilustracija_url", "ilustracija", "slika"
        ) ?: fallbackImage
        // This field may hold several emoji. It feeds both the hero emoji and the per-emoji
        // elements built below.
        val vizuelniPrikaz = sceneObj.optCleanString("vizuelni_prikaz", "emoji", "visual_emoji", "ikonica", "slika_emoji")
        // The hero emoji keeps at most the first two chars of that field. Failing that, it uses a
        // leading emoji in the title, then a guess from the title plus the narration.
        val emoji = vizuelniPrikaz?.take(2)
            ?: splitLeadingEmoji(naslov).first
            ?: guessEmojiForText(naslov + " " + naracijaTekst)

        val opisIlustracije = sceneObj.optCleanString("opis_ilustracije", "opis_pozadine") ?: ""
        val interakcijaPitanje = sceneObj.optCleanString(
            "interakcija_pitanje", "pitanje", "zamisli_ovo"
        ) ?: ""
        // The default Браво! also becomes the label and speech of the visual and fallback
        // elements.
        val interakcijaOdgovor = sceneObj.optCleanString(
            "interakcija_odgovor", "odgovor", "pohvala"
        ) ?: "Браво!"
        val interakcijaAudioUrl = sceneObj.optCleanUrl(
            "interakcija_audio_url", "odgovor_audio_url", "interakcija_odgovor_audio_url", "pohvala_audio_url"
        )
        // The colour is kept as text with emerald as the default; it is passed on unchecked.
        val bojaPozadine = sceneObj.optCleanString("boja_pozadine", "boja") ?: "emerald"

        // This key list differs from the lesson-level one: it adds items and klikabilni_elementi.
        val elementiValue = sceneObj.optFirstPresent(
            "elementi", "interaktivni_elementi", "objekti", "predmeti", "stavke", "items",
            "klikabilni_elementi", "likovi", "pojmovi"
        )
        val vizuelniElementi = mutableListOf<StoryInteractiveElement>()
        // Each grapheme of the visual field becomes its own tappable element, and all of them
        // share the answer text and answer audio. They are used only when no explicit elements
        // parse.
        if (!vizuelniPrikaz.isNullOrBlank()) {
            // Split by grapheme clusters so composite emoji stay whole.
            val clusters = BreakIterator.getCharacterInstance()
            clusters.setText(vizuelniPrikaz)
            // first() gives 0, and each next() gives the end of the current cluster until DONE.
            // Example: "🐶🐱" yields two clusters, and so the ids _viz_0 and _viz_1.
            var start = clusters.first()
            var end = clusters.next()
            var vizIdx = 0
            while (end != BreakIterator.DONE) {
                // Whitespace clusters trim to blank and are skipped without using an index, so the
                // viz ids stay contiguous.
                val emo = vizuelniPrikaz.substring(start, end).trim()
                if (emo.isNotBlank()) {
                    vizuelniElementi.add(
                        StoryInteractiveElement(
                            id = "${id}_viz_$vizIdx",
                            emoji = emo,
                            labelCyrillic = interakcijaOdgovor,
                            speechCyrillic = interakcijaOdgovor,
                            audioUrl = interakcijaAudioUrl
                        )
                    )
                    vizIdx++
                }
                start = end
                end = clusters.next()
            }
        }
        // Priority runs explicit elements, then visual-emoji elements, then one fallback element
        // with the hero emoji. As a result, every scene built here has at least one element.
        val interaktivniElementi = parseSceneElements(elementiValue, id).ifEmpty {
            vizuelniElementi.ifEmpty {
                listOf(
                    StoryInteractiveElement(
                        id = "${id}_fallback",
                        emoji = emoji,
                        labelCyrillic = interakcijaOdgovor,
                        speechCyrillic = interakcijaOdgovor,
                        audioUrl = interakcijaAudioUrl
                    )
                )
            }
        }

        return KlikercicStoryScene(
            id = id,
            sceneNumber = sceneIdx + 1,
            titleCyrillic = naslov,
            narrationCyrillic = naracijaTekst,
            audioUrl = audio,
            imageUrl = slika,
            heroEmoji = emoji,
            elements = interaktivniElementi,
            illustrationDescription = opisIlustracije,
            interactionQuestion = interakcijaPitanje,
            interactionAnswer = interakcijaOdgovor,
            interakcijaAudioUrl = interakcijaAudioUrl,
            backgroundColor = bojaPozadine
        )
    }

    /**
     * Accepts an array or a JSON array string; no wrapper keys are passed, so an object yields an
     * empty list. Object and string entries are parsed, and any other entry is dropped.
     */
    private fun parseSceneElements(raw: Any?, sceneId: String): List<StoryInteractiveElement> {
        val arr = extractJsonArray(raw) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { idx ->
            when (val o = arr.opt(idx)) {
                is JSONObject -> {
                    // Several label keys are tried; an empty result flows into the fallbacks
                    // below.
                    val rawLabel = o.optCleanString("naziv", "label", "ime", "tekst", "title", "pojam") ?: ""
                    // "🍎 Jabuka" splits into the emoji and Jabuka. An explicit emoji field still
                    // overrides the embedded one.
                    val (embeddedEmoji, emojiLabel) = splitLeadingEmoji(rawLabel)
                    val emoji = o.optCleanString("emoji", "ikonica", "slika_emoji")
                        ?: embeddedEmoji ?: guessEmojiForText(emojiLabel)
                    // The label prefers the text after the emoji, then the raw label, then Откриј.
                    // An emoji-only label such as "🍎" therefore becomes "🍎".
                    val label = emojiLabel.takeIf { it.isNotBlank() } ?: rawLabel.takeIf { it.isNotBlank() } ?: "Откриј"
                    // Speech falls back to the label, so a tap always has something to say.
                    StoryInteractiveElement(
                        id = o.optCleanString("id") ?: "${sceneId}_el_$idx",
                        emoji = emoji,
                        labelCyrillic = label,
                        speechCyrillic = o.optCleanString("zvuk", "govor", "opis", "poruka", "tekst_klika", "speech", "naracija", "sofija_tekst", "reakcija") ?: label,
                        audioUrl = o.optCleanUrl("audio_url", "zvuk_url", "audio", "glas_url"),
                        imageUrl = o.optCleanUrl("slika_url", "image_url", "ilustracija_url", "slika")
                    )
                }
                is String -> {
                    // Blank entries are dropped, yet the index still counts them in later
                    // generated ids.
                    if (o.isBlank()) return@mapNotNull null
                    // "label - speech" style entries
                    val parts = o.split(" - ", " – ", ": ", limit = 2)
                    // The delimiters are alternatives, and limit 2 splits only at the first match.
                    // Example: "🐶 Pas - Av av: kuče" gives label Pas and speech "Av av: kuče".
                    val rawLabel = parts[0].trim()
                    val (emo, textPart) = splitLeadingEmoji(rawLabel)
                    val label = textPart.ifBlank { rawLabel }
                    val emoji = emo ?: guessEmojiForText(label)
                    // With no delimiter, the label doubles as the speech.
                    val speech = if (parts.size > 1) parts[1].trim() else label
                    StoryInteractiveElement(id = "${sceneId}_el_$idx", emoji = emoji, labelCyrillic = label, speechCyrillic = speech)
                }
                else -> null
            }
        }
    }

    /**
     * Builds a task from one row, or returns null when a matching task has no pairs, or another
     * task has no options array or no parseable option. Group and type prefer the row over the
     * nested data. Prompt, audio, image, praise and target sound prefer the nested data over the
     * row.
     */
    fun parseTask(obj: JSONObject, index: Int): KlikercicTask? {
        val id = obj.optCleanString("id") ?: "kliker_zadatak_$index"
        // The nested data may be an object or a JSON string. Missing or unparsable data becomes an
        // empty object, so lookups on it simply miss.
        val podaci = extractJsonObject(obj.optFirstPresent("podaci_zadatka", "podaci", "sadrzaj", "data")) ?: JSONObject()
        val grupa = KlikercicAgeGroup.fromSupabaseValue(
            obj.optCleanString("grupa", "uzrast", "uzrasna_grupa", "kategorija", "nivo", "age_group")
                ?: podaci.optCleanString("grupa", "uzrast", "uzrasna_grupa", "kategorija", "nivo", "age_group")
        )
        // The raw type text, or null, is passed on as is.
        val tip = KlikercicTaskType.fromSupabaseKey(
            obj.optCleanString("tip_zadatka", "tip_pitanja", "tip", "vrsta", "type")
                ?: podaci.optCleanString("tip_zadatka", "tip_pitanja", "tip", "vrsta", "type")
        )
        // The when has no else branch, so it lists every task type; adding a type requires adding
        // a default prompt here.
        val namena = podaci.optCleanString("glasovna_poruka", "pitanje", "nalog", "uputstvo", "tekst", "zadatak", "sofija_tekst", "prompt", "naslov")
            ?: obj.optCleanString("glasovna_poruka", "pitanje", "nalog", "uputstvo", "tekst", "zadatak", "sofija_tekst", "prompt", "naslov")
            ?: when (tip) {
                KlikercicTaskType.SPOJ_PAROVE -> "Спој парове додиром!"
                KlikercicTaskType.PRONADJI_GLAS -> "Пронађи слику која почиње на тражени глас!"
                KlikercicTaskType.IZBACI_ULJEZA -> "Избаци уљеза! Која слика не припада овде?"
                KlikercicTaskType.DODIRNI_SLIKU -> "Додирни тачну слику!"
            }
        // Both sources go through optCleanUrl, so an unsupported value in the nested data falls
        // back to the row.
        val audioUrl = podaci.optCleanUrl("audio_url", "pitanje_audio_url", "glasovna_poruka_audio_url", "zvuk_url", "audio", "glas_url")
            ?: obj.optCleanUrl("audio_url", "pitanje_audio_url", "glasovna_poruka_audio_url", "zvuk_url", "audio", "glas_url")
        val slikaUrl = podaci.optCleanUrl("slika_url", "image_url", "ilustracija_url")
            ?: obj.optCleanUrl("slika_url", "image_url", "ilustracija_url")
        // celebration is read only from the nested data. The final default is the generic praise
        // line.
        val pohvalaGlas = podaci.optCleanString(
            "pohvala_glas", "objasnjenje", "pohvala", "bravo_tekst", "poruka_uspeha", "feedback", "celebration"
        ) ?: obj.optCleanString("pohvala_glas", "objasnjenje", "pohvala", "bravo_tekst", "poruka_uspeha", "feedback")
            ?: "Браво! Одлично си решио/ла задатак! 🌟"
        val pohvalaAudioUrl = podaci.optCleanUrl(
            "pohvala_audio_url", "celebration_audio_url", "pohvala_glas_audio_url", "objasnjenje_audio_url"
        ) ?: obj.optCleanUrl(
            "pohvala_audio_url", "celebration_audio_url", "pohvala_glas_audio_url", "objasnjenje_audio_url"
        )
        // Explicit keys are checked in the nested data, then in the row. Only PRONADJI_GLAS falls
        // back to extracting the sound from the prompt; other types get null.
        val trazeniGlas = podaci.optCleanString(
            "trazeni_glas", "glas", "slovo", "ciljni_glas", "pocetni_glas", "target_letter"
        ) ?: obj.optCleanString(
            "trazeni_glas", "glas", "slovo", "ciljni_glas", "pocetni_glas", "target_letter"
        ) ?: if (tip == KlikercicTaskType.PRONADJI_GLAS) extractLetterFromPrompt(namena) else null

        // Matching tasks branch off before any options are read, so they never carry options or a
        // correct index.
        if (tip == KlikercicTaskType.SPOJ_PAROVE) {
            // Returning from inside ifEmpty makes the whole task null when no pair parses.
            val parovi = parseMatchingPairs(podaci, obj).ifEmpty { return null }
            return KlikercicTask(
                id = id,
                ageGroup = grupa,
                type = tip,
                promptCyrillic = namena,
                targetLetterCyrillic = trazeniGlas,
                audioUrl = audioUrl,
                imageUrl = slikaUrl,
                pairs = parovi,
                celebrationCyrillic = pohvalaGlas,
                celebrationAudioUrl = pohvalaAudioUrl
            )
        }

        // As with scenes, the first present key wins even when its value holds no array.
        val ponudjeneStavkeRaw = podaci.optFirstPresent(
            "ponudjene_stavke", "opcije", "slike", "ponudjeno", "odgovori", "elementi", "kartice", "stavke", "izbori"
        ) ?: obj.optFirstPresent(
            "ponudjene_stavke", "opcije", "slike", "ponudjeno", "odgovori", "elementi", "kartice", "stavke", "izbori"
        )
        // If the options value is missing or holds no array, the task is null.
        val stavkeArr = extractJsonArray(ponudjeneStavkeRaw) ?: return null
        // The last option flagged as correct wins.
        var tacanOption: VisualChoiceTile? = null
        // An option may be an object, a string holding a serialized object, or plain text.
        val ponudjeneStavke = (0 until stavkeArr.length()).mapNotNull { i ->
            val rawOption = stavkeArr.opt(i)
            val optObj = when (rawOption) {
                is JSONObject -> rawOption
                is String -> rawOption.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
                else -> null
            }
            if (optObj != null) {
                val rawLabel = optObj.optCleanString("naziv", "tekst", "label", "ime", "title", "pojam", "word", "rec") ?: ""
                val cleaned = stripOptionPrefix(rawLabel)
                val (emojiPart, txtPart) = splitLeadingEmoji(cleaned)
                val emoji = optObj.optCleanString("emoji", "ikonica", "slika_emoji") ?: emojiPart ?: guessEmojiForText(txtPart)
                // The label falls back to the cleaned text and then to the emoji itself, so a tile
                // always shows something.
                val label = txtPart.takeIf { it.isNotBlank() } ?: cleaned.takeIf { it.isNotBlank() } ?: emoji
                val answer = VisualChoiceTile(
                    emoji = emoji,
                    labelCyrillic = label,
                    speechCyrillic = optObj.optCleanString("zvuk", "govor", "speech", "opis") ?: label,
                    imageUrl = optObj.optCleanUrl("slika_url", "image_url", "ilustracija_url", "slika"),
                    audioUrl = optObj.optCleanUrl("audio_url", "zvuk_url", "audio", "glas_url", "stavka_audio_url")
                )
                // uljez is treated the same as the correctness flags; a missing or non-boolean
                // flag counts as false.
                val isTacan = optObj.optBoolean("tacan", false) || optObj.optBoolean("tacno", false) ||
                    optObj.optBoolean("is_correct", false) || optObj.optBoolean("uljez", false) ||
                    optObj.optBoolean("correct", false)
                if (isTacan) tacanOption = answer
                answer
            } else if (rawOption is String) {
                // Entries that are blank after prefix stripping are dropped.
                val cleaned = stripOptionPrefix(rawOption).ifBlank { return@mapNotNull null }
                val (emoji, label) = splitLeadingEmoji(cleaned)
                val labelText = label.takeIf { it.isNotBlank() } ?: cleaned
                VisualChoiceTile(emoji = emoji ?: guessEmojiForText(labelText), labelCyrillic = labelText, speechCyrillic = labelText)
            } else {
                null
            }
        }
        // If every entry was dropped, the task is null rather than having no options.
        if (ponudjeneStavke.isEmpty()) return null
        // Always yields an index within ponudjeneStavke.
        val tacanIndeks = resolveCorrectIndex(podaci, obj, ponudjeneStavke.indexOfFirst { it === tacanOption }.takeIf { it >= 0 }, ponudjeneStavke)
        return KlikercicTask(
            id = id,
            ageGroup = grupa,
            type = tip,
            promptCyrillic = namena,
            targetLetterCyrillic = trazeniGlas,
            audioUrl = audioUrl,
            imageUrl = slikaUrl,
            options = ponudjeneStavke,
            correctIndex = tacanIndeks,
            celebrationCyrillic = pohvalaGlas,
            celebrationAudioUrl = pohvalaAudioUrl
        )
    }

    /**
     * Picks the correct option from these sources in order: an explicit index, the first entry of
     * an index list, a flagged option, then an answer value matched by position or text. The
     * default is 0. Each candidate is bounds-checked, so an out-of-range value falls through to
     * the next source.
     */
    private fun resolveCorrectIndex(
        podaci: JSONObject,
        row: JSONObject,
        tacanIndeksFromOption: Int?,
        options: List<VisualChoiceTile>
    ): Int {
        // With three options, 2 passes and 5 becomes null.
        fun validIdx(raw: Int?) = raw?.takeIf { it in options.indices }
        (podaci.optInt("tacan_indeks", "tacan_odgovor_indeks", "correct_index", "uljez_indeks")
            ?: row.optInt("tacan_indeks", "tacan_odgovor_indeks", "correct_index", "uljez_indeks"))
            ?.let(::validIdx)?.let { return it }

        // Only the first listed index is used: [2, 0] gives 2 when there are at least three
        // options.
        val indeksi = podaci.optFirstPresent("tacan_odgovor_indeksi", "correct_indices")
            ?: row.optFirstPresent("tacan_odgovor_indeksi", "correct_indices")
        extractJsonArray(indeksi)?.let { arr ->
            if (arr.length() > 0) {
                // Entries are read through toString, so both 2 and "2" work.
                arr.opt(0)?.toString()?.trim()?.toIntOrNull()?.let(::validIdx)?.let { return it }
            }
        }

        // The flagged index is checked only after both explicit index sources.
        validIdx(tacanIndeksFromOption)?.let { return it }

        // The odgovor key is shared with other meanings, so any value stored under it is tried
        // here as an answer.
        val tacanValue = podaci.optFirstPresent("tacan_odgovor", "resenje", "uljez", "odgovor", "correct_answer")
            ?: row.optFirstPresent("tacan_odgovor", "resenje", "uljez", "odgovor", "correct_answer")
        // An in-range number returns at once. An out-of-range number becomes a text needle: 7 with
        // three options is matched against the label "7".
        val needles = when (tacanValue) {
            is Number -> tacanValue.toInt().let { n ->
                if (n in options.indices) return n
                listOf(n.toString())
            }
            is JSONArray -> (0 until tacanValue.length()).map { tacanValue.opt(it)?.toString() ?: "" }
            is String -> {
                val trimmed = tacanValue.trim()
                // "1" returns 1 when in range. Text starting with [ is parsed as an array of
                // needles; if that JSON is invalid, the whole string is used instead.
                trimmed.toIntOrNull()?.let { if (it in options.indices) return it }
                if (trimmed.startsWith("[")) {
                    runCatching {
                        val arr = JSONArray(trimmed)
                        (0 until arr.length()).map { arr.opt(it)?.toString() ?: "" }
                    }.getOrDefault(listOf(trimmed))
                } else {
                    listOf(trimmed)
                }
            }
            else -> emptyList()
        }

        // Match answers by normalized label, by emoji, or by "emoji label".
        needles.forEach { needle ->
            val cleaned = stripOptionPrefix(needle)
            // Needles are tried in order, and the first one that matches any option wins. The
            // comparison key drops a leading emoji.
            val (_, txt) = splitLeadingEmoji(cleaned)
            val key = SerbianScript.normalizeRelaxed(txt.ifBlank { cleaned })
            // A match needs equal non-blank normalized labels, a needle equal to the option's
            // emoji, or a needle equal to the emoji and label joined by one space, e.g. "🍎
            // Jabuka", ignoring case.
            val idx = options.indexOfFirst { opt ->
                val optKey = SerbianScript.normalizeRelaxed(opt.labelCyrillic)
                (key.isNotBlank() && optKey == key) || cleaned.equals(opt.emoji, ignoreCase = true) ||
                    cleaned.equals("${opt.emoji} ${opt.labelCyrillic}", ignoreCase = true)
            }
            if (idx >= 0) return idx
        }
        // When no source matches, the first option is treated as correct.
        return 0
    }

    /**
     * Reads pairs from a pairs array of objects or two-item arrays. Only when that array is absent
     * or empty does it fall back to parallel left and right columns. The result is empty when
     * neither source yields a pair.
     */
    private fun parseMatchingPairs(podaci: JSONObject, row: JSONObject): List<MatchingPairItem> {
        val paroviRaw = podaci.optFirstPresent(
            "parovi", "pairs", "veze", "spajanje", "parovi_za_spajanje"
        ) ?: row.optFirstPresent(
            "parovi", "pairs", "veze", "spajanje", "parovi_za_spajanje"
        )
        val arr = extractJsonArray(paroviRaw)
        if (arr != null && arr.length() > 0) {
            // pairIndex is the one-based raw position, so dropped items leave gaps.
            return (0 until arr.length()).mapNotNull { idx ->
                when (val item = arr.opt(idx)) {
                    is JSONObject -> {
                        // Each side first tries a nested object under the side keys, then flat
                        // keys on the pair itself. Example: {levo: "🐄 Krava", desno: "Mleko"}
                        // gives 🐄 and Krava on the left, and Mleko with a guessed emoji on the
                        // right.
                        val left = parsePairSide(item, listOf("levo", "levi", "a", "prvi", "item1", "mama", "pojam"), listOf("levo_emoji", "levi_emoji", "emoji_levo", "emoji1", "a_emoji"), listOf("levo_tekst", "levo_naziv", "levo", "levi", "levi_pojam", "a", "prvi", "item1", "slika1", "mama", "pojam"), listOf("levo_slika_url", "levo_image_url", "slika1_url"), listOf("levo_audio_url", "audio1_url", "levo_zvuk_url"))
                        val right = parsePairSide(item, listOf("desno", "desni", "b", "drugi", "item2", "beba", "par", "odgovor"), listOf("desno_emoji", "desni_emoji", "emoji_desno", "emoji2", "b_emoji"), listOf("desno_tekst", "desno_naziv", "desno", "desni", "desni_pojam", "b", "drugi", "item2", "slika2", "beba", "par", "odgovor"), listOf("desno_slika_url", "desno_image_url", "slika2_url"), listOf("desno_audio_url", "audio2_url", "desno_zvuk_url"))
                        // If either side has no label, the whole pair is dropped.
                        if (left == null || right == null) return@mapNotNull null
                        MatchingPairItem(idx + 1, left.emoji, left.label, right.emoji, right.label, leftImageUrl = left.imageUrl, rightImageUrl = right.imageUrl, leftAudioUrl = left.audioUrl, rightAudioUrl = right.audioUrl)
                    }
                    is JSONArray -> {
                        // Array pairs use their first two entries, converted to text; any further
                        // entries are ignored.
                        if (item.length() < 2) return@mapNotNull null
                        val leftRaw = item.optString(0, "").trim()
                        val rightRaw = item.optString(1, "").trim()
                        if (leftRaw.isBlank() || rightRaw.isBlank()) return@mapNotNull null
                        val (le, ll) = splitLeadingEmoji(leftRaw)
                        val (re, rl) = splitLeadingEmoji(rightRaw)
                        val leftLabel = ll.ifBlank { leftRaw }
                        val rightLabel = rl.ifBlank { rightRaw }
                        MatchingPairItem(
                            pairId = idx + 1,
                            leftEmoji = le ?: guessEmojiForText(leftLabel),
                            leftLabelCyrillic = leftLabel,
                            rightEmoji = re ?: guessEmojiForText(rightLabel),
                            rightLabelCyrillic = rightLabel
                        )
                    }
                    else -> null
                }
            }
        }
        // In the column fallback both columns must be arrays, or the result is empty.
        val levoArr = extractJsonArray(
            podaci.optFirstPresent("leva_kolona", "levo") ?: row.optFirstPresent("leva_kolona", "levo")
        ) ?: return emptyList()
        val desnoArr = extractJsonArray(
            podaci.optFirstPresent("desna_kolona", "desno") ?: row.optFirstPresent("desna_kolona", "desno")
        ) ?: return emptyList()
        // Pairs are zipped by position and stop at the shorter column: 4 left and 3 right items
        // give at most 3 pairs.
        val pairCount = minOf(levoArr.length(), desnoArr.length())
        return (0 until pairCount).mapNotNull { idx ->
            val leftRaw = levoArr.optString(idx, "").trim()
            val rightRaw = desnoArr.optString(idx, "").trim()
            if (leftRaw.isBlank() || rightRaw.isBlank()) return@mapNotNull null
            val (le, ll) = splitLeadingEmoji(leftRaw)
            val (re, rl) = splitLeadingEmoji(rightRaw)
            val leftLabel = ll.ifBlank { leftRaw }
            val rightLabel = rl.ifBlank { rightRaw }
            MatchingPairItem(pairId = idx + 1, leftEmoji = le ?: guessEmojiForText(leftLabel), leftLabelCyrillic = leftLabel, rightEmoji = re ?: guessEmojiForText(rightLabel), rightLabelCyrillic = rightLabel)
        }
    }

    /**
     * Resolves one side of a pair. A nested object under any of objectKeys is used when found.
     * Otherwise the first non-blank flat label is used, with emojiKeys overriding an embedded
     * emoji. Returns null only when no label key has a value.
     */
    private fun parsePairSide(obj: JSONObject, objectKeys: List<String>, emojiKeys: List<String>, labelKeys: List<String>, imageKeys: List<String>, audioKeys: List<String> = emptyList()): ParsedPairSide? {
        for (key in objectKeys) {
            val sub = obj.optJSONObject(key) ?: continue
            val rawLabel = sub.optCleanString("naziv", "tekst", "label", "ime", "title") ?: ""
            val (emoji, label) = splitLeadingEmoji(rawLabel).let { (e, l) ->
                val resolved = l.ifBlank { rawLabel }
                // In the nested case the emoji is never blank because a guess fills it, so the
                // check below passes for the first nested object found.
                Pair(sub.optCleanString("emoji", "ikonica", "slika_emoji") ?: e ?: guessEmojiForText(resolved), resolved)
            }
            val imageUrl = sub.optCleanUrl("slika_url", "image_url", "slika")
            val audioUrl = sub.optCleanUrl("audio_url", "zvuk_url", "audio", "glas_url")
            // A nested side with no label uses its emoji as the label.
            if (label.isNotBlank() || emoji.isNotBlank()) return ParsedPairSide(emoji, label.ifBlank { emoji }, imageUrl, audioUrl)
        }
        val rawLabel = obj.optCleanString(*labelKeys.toTypedArray()) ?: return null
        val (emoji, label) = splitLeadingEmoji(rawLabel).let { (e, l) ->
            val resolved = l.ifBlank { rawLabel }
            Pair(obj.optCleanString(*emojiKeys.toTypedArray()) ?: e ?: guessEmojiForText(resolved), resolved)
        }
        val imageUrl = obj.optCleanUrl(*imageKeys.toTypedArray())
        // audioKeys defaults to empty, so callers that omit it get no audio.
        val audioUrl = if (audioKeys.isNotEmpty()) obj.optCleanUrl(*audioKeys.toTypedArray()) else null
        return ParsedPairSide(emoji, label, imageUrl, audioUrl)
    }

    /**
     * Pulls the sound from prompts such as "Пронађи глас „М“", which gives М. The pattern is a
     * keyword, whitespace, an optional quote, then one or two letters, uppercased. The default
     * prompt "...глас!" has no whitespace after the keyword, so it yields null.
     */
    private fun extractLetterFromPrompt(prompt: String): String? {
        val regex = Regex("(?:глас|слово|glas|slovo)\\s+[\"'„“]?([А-Ша-шA-Za-zЉЊЏЧЋЖШЂ]{1,2})[\"'„“]?", RegexOption.IGNORE_CASE)
        return regex.find(prompt)?.groupValues?.getOrNull(1)?.uppercase()
    }

    /**
     * Returns the raw value of the first key that exists and is not JSON null, whatever its type,
     * even a blank string.
     */
    private fun JSONObject.optFirstPresent(vararg keys: String): Any? {
        for (key in keys) if (has(key) && !isNull(key)) return opt(key)
        return null
    }

    /**
     * Skips objects, arrays, blank text and the literal text null, so later keys get a chance.
     * Numbers and booleans come back as text, e.g. 5 gives "5".
     */
    private fun JSONObject.optCleanString(vararg keys: String): String? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            if (value is JSONObject || value is JSONArray) continue
            val text = value?.toString()?.trim().orEmpty()
            if (text.isNotBlank() && !text.equals("null", ignoreCase = true)) return text
        }
        return null
    }

    // Only https URLs are accepted; relative content paths are resolved against the content host.
    private fun JSONObject.optCleanUrl(vararg keys: String): String? {
        val text = optCleanString(*keys) ?: return null
        return when {
            text.startsWith("https://", ignoreCase = true) -> text
            // A leading slash is kept as is; without one a slash is inserted, so both forms of the
            // same path give the same URL.
            text.startsWith("/znanjko/", ignoreCase = true) -> "https://content.example$text"
            text.startsWith("znanjko/", ignoreCase = true) -> "https://content.example/$text"
            else -> null
        }
    }

    /**
     * Accepts numbers, truncated so that 2.9 gives 2, and trimmed numeric strings. A key holding
     * anything else is skipped in favour of the next.
     */
    private fun JSONObject.optInt(vararg keys: String): Int? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            val value = opt(key)
            (value as? Number)?.toInt()?.let { return it }
            if (value is String) value.trim().toIntOrNull()?.let { return it }
        }
        return null
    }

    /**
     * An object passes through and a string is parsed; any other value or invalid JSON gives null.
     */
    private fun extractJsonObject(raw: Any?): JSONObject? = when (raw) {
        is JSONObject -> raw
        is String -> runCatching { JSONObject(raw) }.getOrNull()
        else -> null
    }

    /**
     * An array is returned as is, and an array string is parsed. An object or object string is
     * searched under nestedArrayKeys in order. The value found under a key may be an array or an
     * array string, but not another wrapper object. With no keys, objects give null.
     */
    private fun extractJsonArray(raw: Any?, nestedArrayKeys: List<String> = emptyList()): JSONArray? = when (raw) {
        is JSONArray -> raw
        is JSONObject -> nestedArrayKeys.firstNotNullOfOrNull { key -> extractJsonArray(raw.opt(key)) }
        is String -> {
            val trimmed = raw.trim()
            when {
                trimmed.startsWith("[") -> runCatching { JSONArray(trimmed) }.getOrNull()
                trimmed.startsWith("{") -> runCatching {
                    val obj = JSONObject(trimmed)
                    nestedArrayKeys.firstNotNullOfOrNull { key -> extractJsonArray(obj.opt(key)) }
                }.getOrNull()
                else -> null
            }
        }
        else -> null
    }

    /**
     * Splits a leading emoji run from the text that follows it and returns both trimmed. Example:
     * "🐶 Pas" gives 🐶 and Pas, because the space ends the run.
     */
    private fun splitLeadingEmoji(raw: String): Pair<String?, String> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null to ""
        val first = trimmed.codePointAt(0)
        // A first code point at or below U+2000, or a letter or digit, means no emoji: "Pas" and
        // "1. Pas" both return a null emoji.
        if (first <= 0x2000 || Character.isLetterOrDigit(first)) return null to trimmed
        var end = Character.charCount(first)
        // Variation selectors, zero-width joiners, skin-tone modifiers and other symbols stay with the emoji.
        while (end < trimmed.length) {
            val cp = trimmed.codePointAt(end)
            if (cp == 0xFE0F || cp == 0x200D || cp in 0x1F3FB..0x1F3FF ||
                (cp > 0x2000 && !Character.isLetterOrDigit(cp))
            ) end += Character.charCount(cp) else break
        }
        // An emoji-only input returns an empty label, which is why callers fall back to the raw
        // text.
        val emoji = trimmed.substring(0, end).trim().takeIf { it.isNotBlank() }
        val label = trimmed.substring(end).trim()
        return emoji to label
    }

    /**
     * Tests stems against the normalized text from top to bottom, and the first hit wins. Text
     * containing both pas and cvet therefore yields the dog. When nothing matches, the final
     * default is returned, so the result is never blank.
     */
    private fun guessEmojiForText(text: String): String {
        val normalized = SerbianScript.normalizeRelaxed(text)
        return when {
            "jabuk" in normalized -> "🍎"
            "banan" in normalized -> "🍌"
            "krusk" in normalized -> "🍐"
            "jagod" in normalized -> "🍓"
            "krav" in normalized -> "🐄"
            "pile" in normalized || "kok" in normalized || "ptic" in normalized -> "🐥"
            "pras" in normalized -> "🐷"
            "pas" in normalized || "kuc" in normalized -> "🐶"
            "mac" in normalized -> "🐱"
            "lav" in normalized -> "🦁"
            "slon" in normalized -> "🐘"
            "med" in normalized || "medved" in normalized -> "🐻"
            "zec" in normalized || "zek" in normalized -> "🐰"
            "lisic" in normalized -> "🦊"
            "sov" in normalized -> "🦉"
            "zab" in normalized -> "🐸"
            "rib" in normalized -> "🐟"
            "kit" in normalized -> "🐳"
            "hobot" in normalized -> "🐙"
            "kornjac" in normalized -> "🐢"
            "leptir" in normalized -> "🦋"
            "pcel" in normalized -> "🐝"
            "sunc" in normalized -> "☀️"
            "mesec" in normalized || "zvezd" in normalized || "svemir" in normalized -> "🌙"
            "kis" in normalized || "oblak" in normalized -> "🌧️"
            "auto" in normalized || "kol" in normalized || "voz" in normalized -> "🚂"
            "avion" in normalized -> "✈️"
            "brod" in normalized -> "⛵"
            "raket" in normalized -> "🚀"
            "drvo" in normalized || "sum" in normalized || "jelk" in normalized -> "🌲"
            "pecurk" in normalized -> "🍄"
            "jezer" in normalized || "vod" in normalized || "mor" in normalized || "rek" in normalized -> "🌊"
            "cvet" in normalized -> "🌸"
            "kuc" in normalized -> "🏠"
            "knjig" in normalized -> "📘"
            "olovk" in normalized -> "✏️"
            "ranac" in normalized || "skol" in normalized -> "🎒"
            "lopt" in normalized || "krug" in normalized -> "🔵"
            "boj" in normalized || "dug" in normalized -> "🌈"
            "broj" in normalized -> "🔢"
            "oblik" in normalized -> "🔷"
            else -> "✨"
        }
    }

    /**
     * The result of parsePairSide: emoji and label are always set, while the URLs may be null.
     */
    private data class ParsedPairSide(
        val emoji: String,
        val label: String,
        val imageUrl: String? = null,
        val audioUrl: String? = null
    )
}
