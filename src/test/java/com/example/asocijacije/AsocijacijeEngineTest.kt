/*
 * Unit tests for the association-puzzle engine: lenient answer matching, masked first-letter
 * hints, and turning Supabase task rows into four-column puzzles.
 */
package com.example.asocijacije

import com.example.data.remote.SupabasePodaciZadatkaDto
import com.example.data.remote.SupabaseZadatakDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AsocijacijeEngineTest {

    @Test
    fun answersMatchInEitherScriptAndBySynonym() {
        // A Latin guess with z for ж and a trailing ! still matches the uppercase Cyrillic answer.
        // Case, script, diacritics and punctuation are therefore expected not to count.
        assertTrue(AsocijacijeEngine.answersMatch("nezivа priroda!", "НЕЖИВА ПРИРОДА"))
        // A slash in the answer separates alternatives, and either part alone matches.
        assertTrue(AsocijacijeEngine.answersMatch("tlo", "ЗЕМЉИШТЕ/ТЛО"))
        assertTrue(AsocijacijeEngine.answersMatch("Земља", "ЗЕМЉИШТЕ", listOf("Земља")))
        // A blank guess never matches, even against an answer with trailing punctuation.
        assertFalse(AsocijacijeEngine.answersMatch("  ", "ВОДА;"))
        assertFalse(AsocijacijeEngine.answersMatch("ватра", "ВОДА"))
    }

    @Test
    fun masksAllButTheFirstLetterOfEachWord() {
        assertEquals("С _ _ _ _", AsocijacijeEngine.buildMaskedHint("сунце"))
    }

    @Test
    fun mapsRemoteRowsWithFourColumnsOnly() {
        val column = { s: String -> """{"pojmovi":["1","2","3","4"],"resenje":"$s"}""" }
        val json = """{"kolone":[${column("a")},${column("b")},${column("c")},${column("d")}],"konacno_resenje":"Priroda"}"""
        fun dto(raw: String) = SupabaseZadatakDto(
            razred = 12, predmet = "", oblast = "", sekcija = "", tezina = 1, tipPitanja = "asocijacija",
            podaciZadatka = SupabasePodaciZadatkaDto(pitanje = "", rawPodaciJson = raw)
        )
        // The row with empty JSON yields no puzzle. For the second row, the argument 4 becomes the
        // grade in place of razred 12, while the id still carries 12 and the row's position 1.
        val puzzles = AsocijacijeEngine.mapFromSupabase(listOf(dto("{}"), dto(json)), 4)
        with(puzzles.single()) {
            assertEquals("sb_asoc_12_1", id)
            assertEquals(4, grade)
            assertEquals("PRIRODA", finalSolution)
            assertEquals(listOf("A", "B", "C", "D"), columns.map { it.solution })
            assertTrue(isFromSupabase)
        }
        assertTrue(AsocijacijeEngine.preloadedPuzzles().all { it.columns.size == 4 && !it.isFromSupabase })
    }
}
