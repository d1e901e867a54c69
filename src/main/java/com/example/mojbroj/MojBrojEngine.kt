/*
 * Turns remote task records into number-puzzle challenges, or generates new ones locally for a
 * school grade, by building a target from a random expression over the offered tiles. It also
 * evaluates a player's sequence of number and operator tokens as an integer expression and scores
 * it by distance from the target. evaluateTokens creates a fresh TokenParser on each call, and
 * that parser's position is the only mutable state here. Syntax errors are raised inside the
 * parser as EvalSyntaxException and turned into Invalid results. distanceFromTarget gives the
 * absolute gap that computeReward maps to a pair of reward values.
 */
package com.example.mojbroj

import com.example.data.remote.SupabaseZadatakDto
import kotlin.math.abs
import kotlin.random.Random

object MojBrojEngine {

    /**
     * Drops any record whose target is null or not positive, or that offers fewer than four
     * numbers. The index comes from the original list, so skipped records still leave gaps in
     * generated ids.
     */
    fun mapFromSupabase(dtos: List<SupabaseZadatakDto>, fallbackGrade: Int): List<MojBrojChallenge> {
        return dtos.mapIndexedNotNull { index, dto ->
            val p = dto.podaciZadatka
            val target = p.trazeniBroj ?: return@mapIndexedNotNull null
            val tiles = p.ponudjeniBrojevi
            if (target <= 0 || tiles.size < 4) return@mapIndexedNotNull null

            // Prefers the stored expression, then the first listed answer, and finally an empty
            // string when neither exists; the default hint and explanation texts depend on whether
            // this is blank.
            val answer = p.tacanIzraz.ifBlank { p.tacanOdgovor.firstOrNull().orEmpty() }
            val hint = p.prviKorakHint.ifBlank {
                if (answer.isNotBlank()) {
                    "Покушај да кренеш од првог дела израза и приближиш се броју $target!"
                } else {
                    "Погледај највеће понуђене бројеве — како да се најбрже приближиш броју $target?"
                }
            }
            val solution = p.objasnjenje.ifBlank {
                if (answer.isNotBlank()) "Тачан израз $answer даје тачно $target!" else "Одлично рачунање! Комбиновањем бројева долазиш до броја $target."
            }
            // At most the first six offered numbers are kept and difficulty is clamped to 1..3; a
            // blank or null id becomes a key such as sb_mb_3_120_0 for grade 3, target 120, index
            // 0.
            MojBrojChallenge(
                id = dto.id?.takeIf { it.isNotBlank() } ?: "sb_mb_${dto.razred}_${target}_$index",
                grade = dto.razred.takeIf { it > 0 }?.coerceIn(1, 8) ?: fallbackGrade,
                targetNumber = target,
                availableNumbers = tiles.take(6),
                firstStepHint = hint,
                exactExpression = answer,
                explanation = solution,
                difficulty = dto.tezina.coerceIn(1, 3),
                isFromSupabase = true
            )
        }
    }

    /**
     * Grades outside 1..8 are clamped, then 1–2, 3–4 and 5–8 go to the three generators; the id
     * joins grade, current milliseconds and a random number in 1000..9998.
     */
    fun generateSolvableChallenge(grade: Int, random: Random = Random.Default): MojBrojChallenge {
        val g = grade.coerceIn(1, 8)
        val id = "local_${g}_${System.currentTimeMillis()}_${random.nextInt(1000, 9999)}"
        return when {
            g <= 2 -> generateLowerGradeChallenge(id, g, random)
            g <= 4 -> generateMiddleGradeChallenge(id, g, random)
            else -> generateUpperGradeChallenge(id, g, random)
        }
    }

    /**
     * The target is base ± decade ± a ± b, and c and d only serve as decoy tiles. For example,
     * base 30, decade 10 with minus gives 20; a = 4 with minus gives 16; b = 7 with minus gives 9,
     * so the expression is 30 - 10 - 4 - 7.
     */
    private fun generateLowerGradeChallenge(id: String, grade: Int, rng: Random): MojBrojChallenge {
        val a = rng.nextInt(1, 10)
        val b = rng.nextInt(1, 10)
        val c = rng.nextInt(1, 10)
        val d = rng.nextInt(1, 10)

        val decade = listOf(10, 15, 20).random(rng)
        val hundredBase = listOf(20, 25, 30, 50).random(rng)
        val tiles = (listOf(a, b, c, d) + decade + hundredBase).shuffled(rng)

        val op1 = rng.nextBoolean()
        val step1 = if (op1) hundredBase + decade else hundredBase - decade
        val answer = if (op1) "$hundredBase + $decade" else "$hundredBase - $decade"
        // Subtraction is only used while the intermediate result stays positive
        val op2 = rng.nextBoolean() || step1 - a < 1
        val step2 = if (op2) step1 + a else step1 - a
        // A plus sign is forced when subtracting b would leave less than 2, so a final subtraction
        // always ends at 2 or more.
        val op3 = rng.nextBoolean() || step2 - b < 2
        val target = if (op3) step2 + b else step2 - b
        val secondOp = if (op2) "+" else "-"
        val thirdOp = if (op3) "+" else "-"
        val solution = buildString {
            append(answer)
            append(" $secondOp ")
            append(a)
            append(" $thirdOp ")
            append(b)
        }

        return MojBrojChallenge(
            id = id,
            grade = grade,
            targetNumber = target,
            availableNumbers = tiles,
            firstStepHint = "Започни тако што ћеш израчунати: $answer = $step1.",
            exactExpression = solution,
            explanation = "Корак 1: $answer = $step1. Корак 2: $step1 $secondOp $a = $step2. Корак 3: $step2 $thirdOp $b = $target!",
            difficulty = 1,
            isFromSupabase = false
        )
    }

    /**
     * One large tile is multiplied by a, clamped to at most 5 when that tile is 50 or more. For
     * example, decade 15 × 6 = 90; minus remaining 50 gives 40, which is allowed since it is at
     * least 15; minus b = 3 gives 37.
     */
    private fun generateMiddleGradeChallenge(id: String, grade: Int, rng: Random): MojBrojChallenge {
        val a = rng.nextInt(2, 10)
        val b = rng.nextInt(2, 10)
        val c = rng.nextInt(2, 10)
        val d = rng.nextInt(2, 10)

        val decade = listOf(10, 15, 20).random(rng)
        val hundredBase = listOf(25, 50, 75).random(rng)
        val tiles = (listOf(a, b, c, d) + decade + hundredBase).shuffled(rng)

        val priorityMul = rng.nextBoolean()
        val prioritizedBase = if (priorityMul) decade else hundredBase
        val multiplier = a.coerceIn(2, if (prioritizedBase >= 50) 5 else 9)
        val baseValue = prioritizedBase * multiplier
        val basePrefix = "$prioritizedBase × $multiplier"

        // The decade choices (10, 15, 20) and base choices (25, 50, 75) never overlap, so this
        // always selects the other large tile.
        val remaining = if (prioritizedBase == decade) hundredBase else decade
        // Subtraction is used only while the result stays at least 15; the next step uses a limit
        // of 5 for b.
        val op1 = rng.nextBoolean() || baseValue - remaining < 15
        val step2 = if (op1) baseValue + remaining else baseValue - remaining
        val op2 = rng.nextBoolean() || step2 - b < 5
        val target = if (op2) step2 + b else step2 - b

        val realOp1 = if (op1) "+" else "-"
        val realOp2 = if (op2) "+" else "-"
        // The parentheses are for readability only, because the multiplication binds first anyway.
        val expression = "($basePrefix) $realOp1 $remaining $realOp2 $b"

        val hint = "Прво помножи велике вредности: $basePrefix = $baseValue."
        val solution = buildString {
            append("Прво: $basePrefix = $baseValue. ")
            append("Затим: $baseValue $realOp1 $remaining = $step2. ")
            append("На крају: $step2 $realOp2 $b = $target!")
        }

        return MojBrojChallenge(
            id = id,
            grade = grade,
            targetNumber = target,
            availableNumbers = tiles,
            firstStepHint = hint,
            exactExpression = expression,
            explanation = solution,
            difficulty = 2,
            isFromSupabase = false
        )
    }

    /**
     * Builds (hundredBase ± decade) × multiplier ± (b × c), with the multiplier being a clamped to
     * 2..7 and d used only as a decoy. For example, (100 - 20) = 80, × 3 = 240, and 4 × 5 = 20, so
     * 240 - 20 = 220.
     */
    private fun generateUpperGradeChallenge(id: String, grade: Int, rng: Random): MojBrojChallenge {
        val a = rng.nextInt(2, 10)
        val b = rng.nextInt(2, 10)
        val c = rng.nextInt(2, 10)
        val d = rng.nextInt(2, 10)

        val decade = listOf(10, 15, 20).random(rng)
        val hundredBase = listOf(25, 50, 75, 100).random(rng)
        val tiles = (listOf(a, b, c, d) + decade + hundredBase).shuffled(rng)

        val innerOp = rng.nextBoolean()
        val innerPart = if (innerOp) (hundredBase + decade) else (hundredBase - decade)
        val innerSign = if (innerOp) "+" else "-"
        val innerStr = "($hundredBase $innerSign $decade)"
        val multiplier = a.coerceIn(2, 7)
        val step1 = innerPart * multiplier
        val multiplyStep = "$innerPart × $multiplier = $step1"

        val p = b * c

        // A plus sign is forced when subtracting the product would leave less than 20.
        val addProduct = rng.nextBoolean() || step1 - p < 20
        val modeVal = if (addProduct) step1 + p else step1 - p
        val modeSign = if (addProduct) "+" else "-"

        val finalHint = "Прво израчунај у загради $innerStr = $innerPart, па помножи са $multiplier (= $step1)!"
        val finalExp = "$innerStr × $multiplier $modeSign ($b × $c)"
        val finalAns = buildString {
            append("$innerStr = $innerPart; ")
            append(multiplyStep).append("; ")
            append("$b × $c = $p; ")
            append("$step1 $modeSign $p = $modeVal!")
        }

        return MojBrojChallenge(
            id = id,
            grade = grade,
            targetNumber = modeVal,
            availableNumbers = tiles,
            firstStepHint = finalHint,
            exactExpression = finalExp,
            explanation = finalAns,
            difficulty = 3,
            isFromSupabase = false
        )
    }

    /**
     * Numbers print in decimal, while *, / and - are shown as ×, ÷ and the minus sign; plus and
     * parentheses pass through unchanged, and all tokens are joined with spaces.
     */
    fun formatTokens(tokens: List<MojBrojToken>): String = tokens.joinToString(" ") { t ->
        when (t) {
            is MojBrojToken.NumberTile -> t.value.toString()
            is MojBrojToken.Operator -> when (t.symbol) {
                "*" -> "×"
                "/" -> "÷"
                "-" -> "−"
                else -> t.symbol
            }
        }
    }

    /**
     * A full parse that leaves tokens unread, such as a stray ")" or two adjacent numbers like 5
     * 3, is reported as Invalid. Parser errors also become Invalid, carrying their message. For
     * example, 3 + 4 × 2 evaluates to 3 + 8 = 11.
     */
    fun evaluateTokens(tokens: List<MojBrojToken>): MojBrojEvalResult {
        if (tokens.isEmpty()) {
            return MojBrojEvalResult.Invalid("Кликни бројеве и знакове да направиш израз.")
        }
        val parser = TokenParser(tokens)
        return try {
            val value = parser.parseExpression()
            if (parser.hasRemaining()) {
                MojBrojEvalResult.Invalid("Провери заграде или вишак знакова у изразу.")
            } else {
                MojBrojEvalResult.Valid(value)
            }
        } catch (e: EvalSyntaxException) {
            MojBrojEvalResult.Invalid(e.message ?: "Непотпун израз — настави са уносом!")
        }
    }

    private class EvalSyntaxException(message: String) : Exception(message)

    // Recursive-descent parser: expression = term (+|- term)*, term = factor (*|/ factor)*,
    // factor = number | "(" expression ")"
    private class TokenParser(private val tokens: List<MojBrojToken>) {
        /**
         * This is the shared cursor for all three parse functions; each one advances it past
         * exactly the tokens it consumes.
         */
        private var pos = 0
        fun hasRemaining(): Boolean = pos < tokens.size

        /**
         * Operators are applied left to right, so 10 - 3 - 2 evaluates as (10 - 3) - 2 = 5.
         */
        fun parseExpression(): Int {
            var left = parseTerm()
            while (pos < tokens.size) {
                // A number or any non-additive operator ends the loop without consuming the token,
                // leaving it for the caller or for hasRemaining.
                val op = (tokens[pos] as? MojBrojToken.Operator)?.symbol
                if (op == "+" || op == "-") {
                    pos++
                    val right = parseTerm()
                    left = if (op == "+") left + right else left - right
                } else break
            }
            return left
        }

        private fun parseTerm(): Int {
            var left = parseFactor()
            while (pos < tokens.size) {
                val op = (tokens[pos] as? MojBrojToken.Operator)?.symbol
                // Only exact division is accepted, so 8 / 2 gives 4 while 7 / 2 is rejected.
                if (op == "*" || op == "/") {
                    pos++
                    val right = parseFactor()
                    left = if (op == "*") {
                        left * right
                    } else {
                        // The zero check must come before the remainder test, because % by zero
                        // would throw ArithmeticException instead of a friendly error.
                        if (right == 0) throw EvalSyntaxException("Дељење нулом није дозвољено!")
                        if (left % right != 0) throw EvalSyntaxException("Дељење мора бити без остатка (цео број)!")
                        left / right
                    }
                } else break
            }
            return left
        }

        /**
         * Running out of tokens here means the input ended right after an operator or "(", as in 5
         * +.
         */
        private fun parseFactor(): Int {
            if (pos >= tokens.size) {
                throw EvalSyntaxException("Доврши израз бројем!")
            }
            return when (val t = tokens[pos]) {
                is MojBrojToken.NumberTile -> {
                    pos++
                    t.value
                }
                is MojBrojToken.Operator -> {
                    // An opening parenthesis parses a whole nested expression and then requires a
                    // matching ")", so (5 + 3 fails. Any other operator here, including a leading
                    // minus, is rejected because there is no unary sign.
                    if (t.symbol == "(") {
                        pos++
                        val v = parseExpression()
                        if ((tokens.getOrNull(pos) as? MojBrojToken.Operator)?.symbol != ")") {
                            throw EvalSyntaxException("Затвори заграду „)“!")
                        }
                        pos++
                        v
                    } else {
                        throw EvalSyntaxException("Очекиван је број или отворена заграда.")
                    }
                }
            }
        }
    }

    /**
     * An exact hit yields 30 to 40, a distance of 1–5 yields 15 to 20, and 6–15 yields 5 to 10.
     * For example, a distance of 6 gives 5 to 10.
     */
    fun computeReward(distance: Int): Pair<Int, Int> = when {
        distance == 0 -> 30 to 40
        distance <= 5 -> 15 to 20
        distance <= 15 -> 5 to 10
        else -> 0 to 0
    }

    /**
     * For example, a value of 95 against a target of 100 gives a distance of 5.
     */
    fun distanceFromTarget(value: Int, target: Int): Int = abs(value - target)
}
