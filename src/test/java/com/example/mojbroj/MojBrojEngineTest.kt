/*
 * Tests the Moj broj engine on several tasks: evaluating number-tile and operator tokens,
 * rejecting malformed or inexact expressions, generating solvable challenges, mapping Supabase
 * rows, and scaling rewards by distance from the target. Evaluation returns Valid with the integer
 * result or Invalid.
 */
package com.example.mojbroj

import com.example.data.remote.SupabasePodaciZadatkaDto
import com.example.data.remote.SupabaseZadatakDto
import com.example.mojbroj.MojBrojToken.NumberTile
import com.example.mojbroj.MojBrojToken.Operator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class MojBrojEngineTest {

    /**
     * An Int becomes a number tile indexed by its argument position, anything else an operator
     * string.
     */
    private fun tokens(vararg parts: Any): List<MojBrojToken> = parts.mapIndexed { i, p ->
        if (p is Int) NumberTile(i, p) else Operator(p as String)
    }

    @Test
    fun evaluatesWithPrecedenceAndParentheses() {
        assertEquals(MojBrojEvalResult.Valid(11), MojBrojEngine.evaluateTokens(tokens(3, "+", 4, "*", 2)))
        assertEquals(MojBrojEvalResult.Valid(14), MojBrojEngine.evaluateTokens(tokens("(", 3, "+", 4, ")", "*", 2)))
        // Subtraction is left-associative: (10-3)-2 is 5, not 10-(3-2), which would be 9.
        assertEquals(MojBrojEvalResult.Valid(5), MojBrojEngine.evaluateTokens(tokens(10, "-", 3, "-", 2)))
    }

    @Test
    fun rejectsInexactDivisionDivisionByZeroAndIncompleteInput() {
        // Cases: 7/2 is not whole, 7/0, a trailing operator, an unclosed parenthesis, two adjacent
        // numbers, and no tokens.
        listOf(tokens(7, "/", 2), tokens(7, "/", 0), tokens(5, "+"), tokens("(", 5, "+", 3), tokens(5, 3), emptyList())
            .forEach { assertTrue(it.toString(), MojBrojEngine.evaluateTokens(it) is MojBrojEvalResult.Invalid) }
    }

    @Test
    fun generatedChallengesAreSolvedByTheirOwnExpression() {
        for (grade in 1..8) {
            val challenge = MojBrojEngine.generateSolvableChallenge(grade, Random(grade))
            // Re-tokenises the shown expression, mapping ×, ÷ and − to the ASCII operators the
            // evaluator reads.
            val parts = Regex("\\d+|[-+*/()×÷−]").findAll(challenge.exactExpression).map<MatchResult, Any> {
                it.value.toIntOrNull() ?: mapOf("×" to "*", "÷" to "/", "−" to "-")[it.value] ?: it.value
            }.toList()
            assertEquals(challenge.exactExpression, MojBrojEvalResult.Valid(challenge.targetNumber),
                MojBrojEngine.evaluateTokens(tokens(*parts.toTypedArray())))
        }
    }

    @Test
    fun mapsRemoteTasksAndDropsThoseWithoutTargetOrTiles() {
        fun dto(target: Int?, tiles: List<Int>) = SupabaseZadatakDto(
            razred = 3, predmet = "matematika", oblast = "moj_broj", sekcija = "s", tezina = 9, tipPitanja = "moj_broj",
            podaciZadatka = SupabasePodaciZadatkaDto(pitanje = "?", trazeniBroj = target, ponudjeniBrojevi = tiles, tacanIzraz = "2 * 50")
        )
        // The row without a target is dropped. The kept row's seven tiles are cut to six, tezina 9
        // is expected as difficulty 3, and the id joins grade 3, target 100 and position 1.
        val mapped = MojBrojEngine.mapFromSupabase(listOf(dto(null, listOf(1, 2, 3, 4)), dto(100, listOf(2, 50, 3, 4, 5, 6, 7))), 1)
        assertEquals(1, mapped.size)
        with(mapped.single()) {
            assertEquals("sb_mb_3_100_1", id)
            assertEquals(100, targetNumber)
            assertEquals(listOf(2, 50, 3, 4, 5, 6), availableNumbers)
            assertEquals(3, difficulty)
            assertTrue(isFromSupabase)
        }
    }

    @Test
    fun rewardShrinksWithDistance() {
        // An exact hit pays 30 and 40, five away halves both, and distance 16 pays nothing.
        assertEquals(30 to 40, MojBrojEngine.computeReward(MojBrojEngine.distanceFromTarget(100, 100)))
        assertEquals(15 to 20, MojBrojEngine.computeReward(MojBrojEngine.distanceFromTarget(95, 100)))
        assertEquals(0 to 0, MojBrojEngine.computeReward(16))
    }
}
