/*
 * Supplies the chess learning content as ready-made lists: four sequential lesson cards and six
 * interactive challenges, each position given as a FEN string with moves written in UCI notation
 * (from-square, to-square, optional promotion letter). The two mapping functions turn lesson and
 * task records fetched from Supabase into the same ChessLessonCard and ChessChallengeItem models.
 * They fill blank or missing fields with defaults, so callers can show built-in and remote content
 * the same way. Remote items carry isFromSupabase = true. The built-in lists are function results rather
 * than stored values, so each call builds new list instances.
 */
package com.example.chess

import com.example.data.remote.SupabaseLekcijaDto
import com.example.data.remote.SupabaseZadatakDto

/**
 * Built-in chess lessons and challenges, plus mapping of Supabase lessons and tasks to the same models.
 */
object PreloadedChessCurriculum {

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // 1. EDUCATION BOARD LESSONS (Sequential lessons 1 -> 4 for beginners)
    // ═══════════════════════════════════════════════════════════════════════════════════════
    fun defaultLessons(): List<ChessLessonCard> = listOf(
        // Lekcija 1: Kretanje figura i njihova vrednost
        ChessLessonCard(
            id = "chess_lesson_1",
            titleCyrillic = "1. Кретање фигура и њихова вредност",
            oblast = "Основе • Вредност фигура",
            imagineStory = "Замисли шаховску војску где свака фигура има своју цену у поенима: Пешак = 1, Скакач = 3, Ловац = 3, Топ = 5, Краљица = 9, а Краљ је непроцењив! Скакач је једина фигура која може да прескаче друге фигуре у облику латиничног слова „L“.",
            tekst = "Када бираш размену фигура, увек упореди њихову вредност. Никада не мењај Топа (5) за Ловца (3), али радо освоји небрањеног пешака или јачу фигуру!",
            primerOpis = "Бели Скакач на d4 скаче у облику слова „L“ на поље f5 и узима црног пешака!",
            zamkaTxt = "Многи почетници забораве да Скакач прескаче фигуре, па га оставе на ивици табле где контролише много мање поља!",
            initialFen = "4k3/8/8/5p2/3N4/8/8/4K3 w - - 0 1",
            demoMovesUci = listOf("d4f5")
        ),
        // Lekcija 2: Zlatna pravila otvaranja i kontrola centra
        ChessLessonCard(
            id = "chess_lesson_2",
            titleCyrillic = "2. Златна правила отварања и контрола центра",
            oblast = "Отварање • Центар табле",
            imagineStory = "Центар табле (поља e4, d4, e5, d5) је као главни трг у граду — ко држи центар, његове фигуре могу најбрже да стигну на било који део табле!",
            tekst = "Три златна правила отварања:\n1) Заузми центар пешаком (e4 или d4).\n2) Изведи Скакаче и Ловце ка центру.\n3) Склони Краља на сигурно рокадом!",
            primerOpis = "Италијанско отварање: 1. e2→e4, e7→e5, 2. Скакач g1→f3, Скакач b8→c6, 3. Ловац f1→c4.",
            zamkaTxt = "Не извлачи Краљицу прерано у отварању и не померај исту фигуру више пута док ти остале фигуре још спавају у првом реду!",
            initialFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
            demoMovesUci = listOf("e2e4", "e7e5", "g1f3", "b8c6", "f1c4")
        ),
        // Lekcija 3: Taktički udar: Viljuška Skakačem! (Kralj i Top)
        ChessLessonCard(
            id = "chess_lesson_3",
            titleCyrillic = "3. Тактички удар: Виљушка скакачем!",
            oblast = "Тактика • Двоструки напад",
            imagineStory = "Виљушка је кад једна твоја фигура истовремено нападне ДВЕ противничке фигуре! Противник може да спаси само једну, а ти освајаш другу!",
            tekst = "Скакач је краљ виљушки! Када бели Скакач са d5 скочи на c7, он истовремено даје ШАХ црном Краљу на e8 и напада Топа на a8. Црни мора да помери Краља, а бели потом узима Топа!",
            primerOpis = "Потез: Скакач d5 → c7+ (Шах Краљу e8 + напад на Топа a8).",
            zamkaTxt = "Увек провери да ли је поље на које скаче твој Скакач (c7) брањено неком противничком фигуром!",
            initialFen = "r3k3/ppp2ppp/8/3N4/8/8/PPP2PPP/4K3 w - - 0 1",
            demoMovesUci = listOf("d5c7"),
            // Napadnuta polja koja se ističu na tabli: c7 → e8 i c7 → a8
            extraHighlightArrows = listOf("c7" to "e8", "c7" to "a8")
        ),
        // Lekcija 4: Čobanski (Šuster) mat — napad i odbrana!
        ChessLessonCard(
            id = "chess_lesson_4",
            titleCyrillic = "4. Чобански (Шустер) мат — напад и одбрана!",
            oblast = "Мат у 4 потеза • Одбрана",
            imagineStory = "Чобански мат циља најслабију тачку на почетку партије — поље f7 (код црног), које брани само Краљ! Бели изводи Ловца на c4 и Краљицу на h5, спреман за мат на f7.",
            tekst = "Ако црни не примети претњу, бела Краљица узима на f7 (Qh5×f7#) и то је одмах ШАХ-МАТ! Али одбрана је лака: чим видиш Краљицу на h5, одиграј пешаком g7→g6 (или Краљицом на e7) и нападни белу Краљицу!",
            primerOpis = "Погледај демонстрацију: када црни одигра g7→g6, пут до f7 је затворен, а бела Краљица мора да бежи!",
            zamkaTxt = "Најчешћа грешка црног је да пожури са Скакачем на f6 пре него што заштити пешака на e5 или пре него што заустави мат на f7!",
            initialFen = "r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR b KQkq - 3 3",
            demoMovesUci = listOf("g7g6")
        )
    )

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // 2. EDUCATION ARENA CHALLENGES (Tactical Interactive Tasks)
    // ═══════════════════════════════════════════════════════════════════════════════════════
    fun defaultChallenges(): List<ChessChallengeItem> = listOf(
        // Level 1: Mat u 1 potezu na zadnjem redu!
        ChessChallengeItem(
            id = "chess_puz_backrank",
            titleCyrillic = "Мат на задњем реду!",
            categoryCyrillic = "Мат у 1",
            difficulty = 1,
            rewardCoins = 20,
            promptCyrillic = "Бели је на потезу. Одиграј потез Топом на табли за тренутни ШАХ-МАТ!",
            fen = "6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1",
            solutionMovesUci = listOf("d1d8"),
            hintCyrillic = "Црни Краљ је заробљен иза своја три пешака. Пошаљи Топа до самог краја табле!",
            explanationCyrillic = "Браво! Топ d1 → d8# доноси мат на задњем реду јер црни Краљ не може да побегне од сопствених пешака!"
        ),
        // Level 1: Čobanski mat Kraljicom u 1 potezu
        ChessChallengeItem(
            id = "chess_puz_scholars",
            titleCyrillic = "Заврши Чобански мат!",
            categoryCyrillic = "Мат у 1",
            difficulty = 1,
            rewardCoins = 20,
            promptCyrillic = "Бели има Ловца на c4 и Краљицу на h5. Пронађи победнички потез за мат у 1!",
            fen = "r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 4 4",
            solutionMovesUci = listOf("h5f7"),
            hintCyrillic = "Поље f7 брани само црни Краљ, а твој Ловац са c4 чува Краљицу!",
            explanationCyrillic = "Тачно! Краљица h5 × f7# је Чобански мат — Краљ не сме да узме Краљицу јер је чува Ловац са c4!"
        ),
        // Level 2: Viljuška Skakačem na Kralja i Topa
        ChessChallengeItem(
            id = "chess_puz_fork",
            titleCyrillic = "Краљевска виљушка скакачем!",
            categoryCyrillic = "Виљушка",
            difficulty = 2,
            rewardCoins = 25,
            promptCyrillic = "Бели Скакач на d5 може једним скоком да нападне и црног Краља и црног Топа! Одиграј потез.",
            fen = "r3k3/ppp2ppp/8/3N4/8/8/PPP2PPP/4K3 w - - 0 1",
            solutionMovesUci = listOf("d5c7"),
            hintCyrillic = "Потражи поље у 7. реду са ког Скакач даје шах Краљу на e8 и циља Топа на a8!",
            explanationCyrillic = "Мајсторски! Скакач d5 → c7+ даје шах Краљу и истовремено напада Топа на a8!"
        ),
        // Level 2: Mat Kraljicom u 1 potezu uz pomoć Kralja
        ChessChallengeItem(
            id = "chess_puz_queen_mate",
            titleCyrillic = "Мат Краљицом уз помоћ Краља",
            categoryCyrillic = "Мат у 1",
            difficulty = 2,
            rewardCoins = 25,
            promptCyrillic = "Бели Краљ на f6 чува сва поља испред црног Краља. Задај мат Краљицом у 1 потезу!",
            fen = "5k2/8/5K2/8/8/8/2Q5/8 w - - 0 1",
            solutionMovesUci = listOf("c2c8"),
            hintCyrillic = "Помери Краљицу на осми ред тако да нападне црног Краља по хоризонтали!",
            explanationCyrillic = "Одлично! Краљица c2 → c8# је чист мат — бели Краљ на f6 затвара сва поља за бекство!"
        ),
        // Level 2: Uhvati Kraljicu Skakačem!
        ChessChallengeItem(
            id = "chess_puz_free_queen",
            titleCyrillic = "Ухвати небрањену Краљицу!",
            categoryCyrillic = "Тактика",
            difficulty = 2,
            rewardCoins = 25,
            promptCyrillic = "Црна Краљица је непажљиво стала на e5. Пронађи фигуру којом је освајаш!",
            fen = "r1b1k1nr/pppp1ppp/2n5/4q3/2B5/5N2/PPPP1PPP/RNBQK2R w KQkq - 0 5",
            solutionMovesUci = listOf("f3e5"),
            hintCyrillic = "Погледај белог Скакача на f3 — до ког централног поља може да скочи?",
            explanationCyrillic = "Сјајно око! Скакач f3 × e5 осваја најјачу противничку фигуру (9 поена)!"
        ),
        // Level 3: Brani se od Čobanskog mata!
        ChessChallengeItem(
            id = "chess_puz_defend_scholars",
            titleCyrillic = "Заустави Чобански мат!",
            categoryCyrillic = "Одбрана",
            difficulty = 3,
            rewardCoins = 30,
            promptCyrillic = "Играш ЦРНИМ фигурама! Бели прети матом на f7. Одиграј прави одбрамбени потез на табли!",
            fen = "r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR b KQkq - 3 3",
            solutionMovesUci = listOf("g7g6", "d8e7", "d8f6"),
            hintCyrillic = "Гурни пешака са g7 за једно поље напред да нападнеш белу Краљицу и затвориш пут ка f7!",
            explanationCyrillic = "Браво! Потез g7→g6 (или Краљицом на e7/f6) потпуно зауставља Чобански мат и преузима иницијативу!"
        )
    )

    // ═══════════════════════════════════════════════════════════════════════════════════════
    // 3. HELPER MAPPING FUNCTIONS FOR CLOUD DATA
    // ═══════════════════════════════════════════════════════════════════════════════════════

    fun mapSupabaseLessons(remoteLessons: List<SupabaseLekcijaDto>): List<ChessLessonCard> {
        // Flattens two levels: each remote lesson adds one ChessLessonCard per entry in its
        // kartice list. A lesson with three cards yields three items, and a lesson with an empty
        // kartice list adds nothing. Output order follows lesson order first, then card order
        // within each lesson.
        val mapped = mutableListOf<ChessLessonCard>()
        // A null or blank card FEN falls back to the standard chess starting position. lekcIndex
        // is used in the generated id only when the lesson has no id. For example, card 0 of
        // a lesson with a null id at position 2 becomes "sb_chess_lek_2_0", while a lesson with id
        // "abc" gives "sb_chess_lek_abc_0".
        remoteLessons.forEachIndexed { lekcIndex, aktuelnaLekcija ->
            aktuelnaLekcija.kartice.forEachIndexed { kartIndex, kartica ->
                val safeFen = kartica.fen?.takeIf { it.isNotBlank() } ?: ChessPosition.INITIAL_FEN
                // The multi-move list wins whenever it has at least one entry. The single
                // demoMoveUci field is consulted only when that list is empty.
                val safeDemoMoves = if (kartica.demoMovesUci.isNotEmpty()) {
                    kartica.demoMovesUci
                } else {
                    // A single move is kept only if it is non-null and at least four characters
                    // long, the length of the shortest UCI move such as "e2e4". Otherwise the card
                    // gets an empty move list. Only the length is checked here, not the square
                    // format.
                    listOfNotNull(kartica.demoMoveUci?.takeIf { it.length >= 4 })
                }

                // Text fallbacks: a blank card title takes the lesson's oblast, and a blank lesson
                // oblast becomes "Школа Шаха". A blank imagineStory reuses the card's tekst. The
                // card's own audioUrl takes precedence over the lesson's audioUrl. tekst, primer
                // and zamka are copied as they are.
                mapped.add(
                    ChessLessonCard(
                        id = "sb_chess_lek_${aktuelnaLekcija.id ?: lekcIndex}_$kartIndex",
                        titleCyrillic = kartica.naslov.takeIf { it.isNotBlank() } ?: aktuelnaLekcija.oblast,
                        oblast = aktuelnaLekcija.oblast.takeIf { it.isNotBlank() } ?: "Школа Шаха",
                        imagineStory = kartica.imagineStory.takeIf { it.isNotBlank() } ?: kartica.tekst,
                        tekst = kartica.tekst,
                        primerOpis = kartica.primer,
                        zamkaTxt = kartica.zamka,
                        initialFen = safeFen,
                        demoMovesUci = safeDemoMoves,
                        isFromSupabase = true,
                        audioUrl = kartica.audioUrl ?: aktuelnaLekcija.audioUrl
                    )
                )
            }
        }
        // The mutable list built above is returned through the read-only List type.
        return mapped
    }

    /**
     * Maps one task to one challenge, so the output has the same size and order as remoteZadaci.
     */
    fun mapSupabaseChallenges(remoteZadaci: List<SupabaseZadatakDto>): List<ChessChallengeItem> {
        // index feeds only the fallbacks. For example, the third task (index 2) with a blank id
        // gets the id "sb_chess_puz_2", and with a blank oblast it gets the title "Шаховски изазов
        // #3", numbered from one.
        return remoteZadaci.mapIndexed { index, dto ->
            val pd = dto.podaciZadatka
            // Same starting-position fallback as for lessons when the task FEN is null or blank.
            val safeFen = pd.fen?.takeIf { it.isNotBlank() } ?: ChessPosition.INITIAL_FEN
            // Accepts exactly a file letter a–h and a rank 1–8, twice, in either letter case. An
            // optional trailing piece letter q, r, b or n, also in either case, marks a promotion.
            // Anchors force the whole string to match, so "e2e4" and "e7e8Q" pass, but "e2-e4" or
            // "Nf3" do not.
            val uciRegex = Regex("^[a-hA-H][1-8][a-hA-H][1-8][qrbnQRBN]?$")
            // Each answer is trimmed before matching, then trimmed and lowercased when kept. So "
            // E7E8Q " becomes "e7e8q", while non-UCI entries are silently dropped. If no entry
            // matches, tacanOdgovor ends up empty.
            val safeTacanOdgovor = pd.tacanOdgovor.filter { it.trim().matches(uciRegex) }.map { it.trim().lowercase() }
            
            // For "klik_na_element" tasks, opcije is filled from elementiZaKlik when that list is
            // non-empty, and from opcije otherwise. Every other question type uses opcije
            // directly.
            val fallbackText = when (dto.tipPitanja) {
                "klik_na_element" -> pd.elementiZaKlik.takeIf { it.isNotEmpty() } ?: pd.opcije
                else -> pd.opcije
            }

            // tezina is clamped to 1..5 for storage and for the bonus. For example, tezina 2 gives
            // 15 + 10 = 25 XP, and tezina 7 is stored as 5 and earns 40 XP. elementiZaKlik
            // receives the raw tacanOdgovor list, without the UCI filter and lowercasing applied
            // to tacanOdgovor. The task-level audioUrl takes
            // precedence over the one inside podaciZadatka. A blank hint is replaced with a
            // generic one.
            ChessChallengeItem(
                id = dto.id?.takeIf { it.isNotBlank() } ?: "sb_chess_puz_$index",
                titleCyrillic = dto.oblast.takeIf { it.isNotBlank() } ?: "Шаховски изазов #${index + 1}",
                categoryCyrillic = when (dto.tezina) {
                    // The tip label comes from the raw tezina. Values 1, 2 and 3 each get their
                    // own label, and any other value, including 0, negatives or values above 3,
                    // falls to "Мајсторски изазов".
                    1 -> "Основе"
                    2 -> "Тактика"
                    3 -> "Средњи изазов"
                    else -> "Мајсторски изазов"
                },
                difficulty = dto.tezina.coerceIn(1, 5),
                rewardCoins = 15 + (dto.tezina.coerceIn(1, 5) * 5),
                promptCyrillic = pd.pitanje,
                fen = safeFen,
                solutionMovesUci = safeTacanOdgovor,
                choiceOptions = fallbackText,
                choiceCorrectAnswers = pd.tacanOdgovor,
                hintCyrillic = pd.hint.takeIf { it.isNotBlank() } ?: "Погледај све могуће шахове и узимања на табли!",
                explanationCyrillic = pd.objasnjenje,
                isFromSupabase = true,
                audioUrl = dto.audioUrl ?: pd.audioUrl,
                celebrationAudioUrl = pd.celebrationAudioUrl
            )
        }
    }
}
