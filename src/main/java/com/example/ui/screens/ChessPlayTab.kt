/*
 * Draws the chess tab as one scrolling column: bot picker, status banner, board, hint card, then
 * the hint buttons and game controls. It holds no state of its own. Every value it shows is read
 * from ChessGameUiState plus the coins and studentGrade parameters, and every user action goes back
 * out through a callback, so the caller must update the state for anything to change on screen.
 * The board and both hint buttons accept input only while the bot is not thinking and the outcome
 * is IN_PROGRESS. Hint prices are worked out again on each recomposition from the selected bot's
 * aiLevel and studentGrade.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.chess.ChessBotProfile
import com.example.chess.ChessHintPricing
import com.example.chess.ChessHintTier
import com.example.chess.GameOutcome
import com.example.chess.Square
import com.example.ui.components.BoardArrow
import com.example.ui.components.ChessBoardView
import com.example.ui.components.Game3DButton
import com.example.ui.theme.AmberTrophy
import com.example.ui.theme.AmberTrophyDark
import com.example.ui.theme.CobaltDark
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.EmeraldLearn
import com.example.ui.theme.RoseBoost
import com.example.ui.theme.VioletQuiz
import com.example.ui.theme.VioletQuizDark
import com.example.ui.viewmodel.ChessGameUiState
import com.example.util.tr

// Chess tab: bot selection, game status, board, teacher hints and game controls.
@Composable
fun ChessPlayTab(
    gameState: ChessGameUiState,
    coins: Int,
    studentGrade: Int,
    onSelectBot: (ChessBotProfile) -> Unit,
    onNewGame: () -> Unit,
    onSquareClick: (Square) -> Unit,
    onUndoMove: () -> Unit,
    onRequestHint: (ChessHintTier) -> Unit
) {
    // Both prices come from ChessHintPricing using the selected bot's aiLevel and studentGrade, so
    // switching bots or changing studentGrade changes the labels at the next recomposition. These
    // values only feed button text; onRequestHint receives just the tier, never the cost.
    val smallHintCost = ChessHintPricing.smallHintCost(gameState.selectedBot.aiLevel, studentGrade)
    val grandmasterHintCost = ChessHintPricing.grandmasterHintCost(gameState.selectedBot.aiLevel, studentGrade)
    val teacherHint = gameState.teacherHint
    // Only a GRANDMASTER_MOVE hint becomes an arrow, from the suggested move's origin to its
    // target in AmberTrophy. A SMALL_PIECE hint, or no hint at all, gives an empty list, so the
    // board draws no arrow; a small hint shows only through hintPieceSquare.
    val hintArrows = if (teacherHint != null && teacherHint.tier == ChessHintTier.GRANDMASTER_MOVE) {
        listOf(BoardArrow(teacherHint.move.from, teacherHint.move.to, AmberTrophy))
    } else {
        emptyList()
    }
    // Each item block below is a separate lazy row, laid out in a fixed order: bot selector,
    // status banner, board, hint card, controls. The 12.dp spacing applies between items, so the
    // hint item keeps its gap even while its content is hidden.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Bot selector row
        item {
            // Header row on top, with one card per bot below it.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = tr("Изабери AI саиграча:"),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    // Rounded pill whose label embeds the studentGrade value, the same number used
                    // for hint pricing.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = CobaltPrimary.copy(alpha = 0.12f)
                    ) {
                        Text(
                            text = tr("Твој разред: ${studentGrade}. раз."),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.ExtraBold,
                            color = CobaltPrimary,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }
                // Cards share the row width, each using weight(1f); with three profiles, each card
                // gets a third of the width minus two 8.dp gaps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Iterating entries gives every ChessBotProfile a card automatically. The when
                    // on the next line is an expression with no else branch, so a new enum
                    // constant will not compile until it is given an accent colour.
                    ChessBotProfile.entries.forEach { bot ->
                        val isSelected = gameState.selectedBot == bot
                        val accent = when (bot) {
                            ChessBotProfile.CHICK_PIONKO -> EmeraldLearn
                            ChessBotProfile.FOX_TACTICIAN -> AmberTrophyDark
                            ChessBotProfile.OWL_GRANDMASTER -> VioletQuiz
                        }
                        // Selection is an equality test against gameState.selectedBot, and the
                        // test tag is built from bot.id. A tap only reports the bot through
                        // onSelectBot; the highlight moves once the caller updates selectedBot.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .testTag("chess_bot_${bot.id}"),
                            shape = RoundedCornerShape(16.dp),
                            color = if (isSelected) accent else MaterialTheme.colorScheme.surface,
                            border = androidx.compose.foundation.BorderStroke(
                                width = if (isSelected) 2.dp else 1.5.dp,
                                color = if (isSelected) accent else MaterialTheme.colorScheme.outline
                            ),
                            onClick = { onSelectBot(bot) }
                        ) {
                            // Content colours switch to white on the selected card because its
                            // background becomes the solid accent.
                            Column(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                Text(
                                    text = bot.emoji,
                                    fontSize = 24.sp
                                )
                                // Names may wrap to two lines and are then cut with an ellipsis,
                                // so long names never make one card taller than two text lines.
                                Text(
                                    text = tr(bot.nameCyrillic),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    textAlign = TextAlign.Center
                                )
                                // Reward chip showing rewardCoins; translucent white on a selected
                                // card, faint amber otherwise.
                                Surface(
                                    shape = RoundedCornerShape(50),
                                    color = if (isSelected) Color.White.copy(alpha = 0.22f) else AmberTrophy.copy(alpha = 0.16f)
                                ) {
                                    Text(
                                        text = "+${bot.rewardCoins} 🪙",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.ExtraBold,
                                        color = if (isSelected) Color.White else AmberTrophyDark,
                                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Status / thinking banner
        item {
            // Branches are checked from the top, so a finished game beats the check test. For
            // example, when white delivers mate, black is both in check and mated; the outcome
            // branch matches first and the banner turns green rather than rose. Any outcome other
            // than the two checkmates falls through to the check test on the side to move, then to
            // the default colours.
            val bannerColors = when {
                gameState.outcome == GameOutcome.CHECKMATE_WHITE_WINS -> Pair(EmeraldLearn.copy(alpha = 0.16f), EmeraldLearn)
                gameState.outcome == GameOutcome.CHECKMATE_BLACK_WINS -> Pair(RoseBoost.copy(alpha = 0.14f), RoseBoost)
                gameState.position.isInCheck(gameState.position.turn) -> Pair(RoseBoost.copy(alpha = 0.12f), CobaltPrimary.copy(alpha = 0.35f))
                else -> Pair(MaterialTheme.colorScheme.primaryContainer, CobaltPrimary.copy(alpha = 0.35f))
            }
            // First colour of the pair fills the banner and the second colour draws its border.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("chess_game_status_banner"),
                shape = RoundedCornerShape(16.dp),
                color = bannerColors.first,
                border = androidx.compose.foundation.BorderStroke(1.5.dp, bannerColors.second)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The spinner takes priority over the trophy. Only CHECKMATE_WHITE_WINS shows
                    // a trophy icon; a black win or any other state shows text alone.
                    if (gameState.isBotThinking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = CobaltPrimary,
                            strokeWidth = 2.5.dp
                        )
                    } else if (gameState.outcome == GameOutcome.CHECKMATE_WHITE_WINS) {
                        Icon(Icons.Rounded.EmojiEvents, contentDescription = null, tint = AmberTrophyDark)
                    }
                    // Banner text comes directly from statusBannerCyrillic; this composable never
                    // builds it.
                    Text(
                        text = tr(gameState.statusBannerCyrillic),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
        item {
            // The last-move highlight uses null-safe access, so before any move both squares are
            // null and nothing is marked. The board becomes non-interactive while the bot thinks
            // or once the game has ended, which stops taps from reaching onSquareClick at those
            // times.
            ChessBoardView(
                position = gameState.position,
                selected = gameState.selectedSquare,
                hovered = gameState.hintPieceSquare,
                legalTargets = gameState.legalTargets,
                lastMoveFrom = gameState.lastMove?.from,
                lastMoveTo = gameState.lastMove?.to,
                arrows = hintArrows,
                interactive = !gameState.isBotThinking && gameState.outcome == GameOutcome.IN_PROGRESS,
                false,
                onSquareClick = onSquareClick
            )
        }
        // Teacher hint card, animated in while a hint is shown
        item {
            // The content lambda reads teacherHint again and null-checks it. It still runs during
            // the exit animation, when teacherHint is already null, and in that case draws
            // nothing. The check also lets the compiler smart-cast hint for the rest of the card.
            AnimatedVisibility(visible = gameState.teacherHint != null) {
                val hint = gameState.teacherHint
                if (hint != null) {
                    // Grandmaster hints use violet, and any other tier uses dark amber. One tint
                    // colours the fill at 12% alpha, the border, the icon and the heading.
                    val cardTint = if (hint.tier == ChessHintTier.GRANDMASTER_MOVE) VioletQuiz else AmberTrophyDark
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("chess_teacher_hint_card"),
                        shape = RoundedCornerShape(18.dp),
                        color = cardTint.copy(alpha = 0.12f),
                        border = androidx.compose.foundation.BorderStroke(1.5.dp, cardTint)
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Bolt icon for a grandmaster hint, lightbulb otherwise, mirroring
                                // the colour choice above.
                                Icon(
                                    if (hint.tier == ChessHintTier.GRANDMASTER_MOVE) Icons.Rounded.Bolt else Icons.Rounded.Lightbulb,
                                    contentDescription = tr("Учитељски савет"),
                                    tint = cardTint,
                                    modifier = Modifier.size(20.dp)
                                )
                                // The heading embeds moveLabelCyrillic in both cases; only the
                                // grandmaster tier gets the longer prefix.
                                Text(
                                    text = if (hint.tier == ChessHintTier.GRANDMASTER_MOVE)
                                        tr("⚡ Велемајсторски потез: ${hint.moveLabelCyrillic}")
                                    else
                                        tr("🔍 ${hint.moveLabelCyrillic}"),
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = cardTint
                                )
                            }
                            // The explanation sits under the heading, styled as body text.
                            Text(
                                text = tr(hint.explanationCyrillic),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }
            }
        }
        // ── Class-scaled Hint paywalls + New Game / Bot Profile footer ──
        item {
            // Controls stack: price caption, two hint buttons, then undo and new game side by
            // side, then the bot description footer.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Caption repeats the two pricing inputs, studentGrade and aiLevel, so the player can
                // see why the prices below are what they are.
                Text(
                    text = tr("Помоћ учитеља (цена за ${studentGrade}. разред • Ниво ${gameState.selectedBot.aiLevel}):"),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Disabled whenever hintPieceSquare is set, so only one piece highlight can be
                // requested until the state clears it. The label switches to the "already marked"
                // text only when a piece is set and the current hint tier is also SMALL_PIECE. If
                // a piece is set under another tier, the button shows its price but stays
                // disabled.
                Game3DButton(
                    text = if (gameState.hintPieceSquare != null && gameState.teacherHint?.tier == ChessHintTier.SMALL_PIECE)
                        tr("🔍 Фигура је означена на табли!")
                    else
                        tr("🔍 Мала помоћ (Која фигура?) • $smallHintCost 🪙"),
                    onClick = { onRequestHint(ChessHintTier.SMALL_PIECE) },
                    topColor = AmberTrophy,
                    bottomColor = AmberTrophyDark,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !gameState.isBotThinking && gameState.outcome == GameOutcome.IN_PROGRESS && gameState.hintPieceSquare == null,
                    icon = Icons.Rounded.Search,
                    modifier_testTag = "chess_small_hint_button"
                )
                // Disabled only while a grandmaster hint is on display, so a player who already
                // has a small hint can still move up to the full move. Taps pass GRANDMASTER_MOVE
                // to onRequestHint.
                Game3DButton(
                    text = if (gameState.teacherHint?.tier == ChessHintTier.GRANDMASTER_MOVE)
                        tr("⚡ Велемајсторски потез приказан!")
                    else
                        tr("⚡ Велемајсторски потез (Цео потез) • $grandmasterHintCost 🪙"),
                    onClick = { onRequestHint(ChessHintTier.GRANDMASTER_MOVE) },
                    topColor = VioletQuiz,
                    bottomColor = VioletQuizDark,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !gameState.isBotThinking && gameState.outcome == GameOutcome.IN_PROGRESS && gameState.teacherHint?.tier != ChessHintTier.GRANDMASTER_MOVE,
                    icon = Icons.Rounded.Bolt,
                    modifier_testTag = "chess_grandmaster_hint_button"
                )
                // Two buttons split this row equally through weight(1f) each.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // ↩️ Undo last ply — disabled when there is no history yet.
                    val canUndo = gameState.positionHistory.isNotEmpty()
                    // Enabled or not depends on positionHistory alone; bot thinking and game
                    // outcome are not checked here. The fixed 56.dp height keeps this plain
                    // Surface in line with the Game3DButton beside it.
                    Surface(
                        onClick = onUndoMove,
                        enabled = canUndo,
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .testTag("chess_undo_button"),
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surface,
                        border = androidx.compose.foundation.BorderStroke(
                            1.5.dp, MaterialTheme.colorScheme.outline
                        )
                    ) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // Icon and text colours are picked by hand from canUndo, dimming to
                            // 40% onSurfaceVariant, so the disabled look matches the enabled flag
                            // passed to the Surface.
                            Icon(
                                imageVector = Icons.AutoMirrored.Rounded.Undo,
                                contentDescription = tr("Врати потез"),
                                modifier = Modifier.size(18.dp),
                                tint = if (canUndo) MaterialTheme.colorScheme.onSurface
                                       else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                            )
                            Spacer(Modifier.size(6.dp))
                            Text(
                                text = tr("Врати потез ↩️"),
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                                color = if (canUndo) MaterialTheme.colorScheme.onSurface
                                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                            )
                        }
                    }
                    // New game has no enabled condition, so it is always tappable, including
                    // mid-game and while the bot is thinking.
                    Game3DButton(
                        text = tr("Нова партија"),
                        onClick = onNewGame,
                        topColor = CobaltPrimary,
                        bottomColor = CobaltDark,
                        icon = Icons.Rounded.Refresh,
                        modifier_testTag = "chess_new_game_button",
                        modifier = Modifier.weight(1f)
                    )
                }
                // Footer combines the selected bot's emoji, level label and description with the
                // coin balance. This is the only place the coins parameter appears on screen.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                ) {
                    Text(
                        text = tr("${gameState.selectedBot.emoji} ${gameState.selectedBot.levelLabelCyrillic}: ${gameState.selectedBot.descriptionCyrillic} (Твој салдо: $coins 🪙)"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }
            }
        }
    }
}
