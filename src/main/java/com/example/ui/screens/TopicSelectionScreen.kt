/*
 * Renders a three-step picker in which the user chooses a school grade, then a subject, then a
 * lesson, and launches the current module on that lesson. Grade, subject and topic data all come
 * in as parameters, and every choice goes back out through a callback, so the screen shows a new
 * grade or subject only after the caller passes it back in. The subject list merges the preloaded
 * curriculum for the grade with the subjects found in the loaded topics. Only the two remedial
 * marks are kept locally, and they are handed to onLaunchTopic from every lesson card in every
 * module.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.HistoryEdu
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.local.AppModule
import com.example.data.local.FlashcardEntity
import com.example.data.local.LessonTopicEntity
import com.example.data.local.QuizQuestionEntity
import com.example.data.seed.PreloadedCurriculum
import com.example.ui.components.Game3DButton
import com.example.ui.theme.AmberTrophy
import com.example.ui.theme.AmberTrophyDark
import com.example.ui.theme.CobaltDark
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.EmeraldLearn
import com.example.ui.theme.EmeraldLearnDark
import com.example.ui.theme.RoseBoost
import com.example.ui.theme.RoseBoostDark
import com.example.ui.theme.VioletQuiz
import com.example.ui.theme.VioletQuizDark
import com.example.util.tr

/**
 * Topic selection: grade (1–8) → subject → lessons.
 * Subjects combine the preloaded curriculum for the grade with the subjects found in [topics].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicSelectionScreen(
    module: AppModule,
    grade: Int,
    selectedSubject: String,
    topics: List<LessonTopicEntity>,
    allFlashcards: List<FlashcardEntity>,
    allQuestions: List<QuizQuestionEntity>,
    isLoading: Boolean = false,
    onBack: () -> Unit,
    onSelectGrade: (Int) -> Unit,
    onSelectSubject: (String) -> Unit,
    onLaunchTopic: (LessonTopicEntity, Int, Int) -> Unit,
    onRefreshDatabase: () -> Unit
) {
    // REMEDIAL: the student's current mark (1–4).
    var remedialGrade by rememberSaveable { mutableIntStateOf(2) }
    // REMEDIAL: the desired mark (2–5), kept above the current mark.
    var currentLearningGrade by rememberSaveable { mutableIntStateOf(5) }
    // The accent pair tints chips, badges, buttons and the spinner throughout the screen. Because
    // this when is used as a value with no else branch, each AppModule value needs its own color
    // pair here.
    val (accent, accentDark) = when (module) {
        AppModule.LEARN       -> EmeraldLearn to EmeraldLearnDark
        AppModule.QUIZ        -> VioletQuiz to VioletQuizDark
        AppModule.COMPETITION -> AmberTrophy to AmberTrophyDark
        AppModule.REMEDIAL    -> RoseBoost to RoseBoostDark
    }

    // These are the grades that have at least one loaded topic. The grade chips use the set to
    // draw a check mark, so grades without data still appear but carry no mark.
    val gradesWithTopics = topics.map { it.grade }.toSet()
    // If a grade has no preloaded entry, this falls back to an empty list, and the row then shows
    // only subjects that come from loaded topics.
    val subjectsForGrade = PreloadedCurriculum.defaultSubjectsByGrade[grade] ?: emptyList()
    val topicSubjects = topics.filter { it.grade == grade }.map { it.subject }
    // distinct keeps the first occurrence, so preloaded subjects keep their order and new ones
    // follow in topic order. For example, defaults [A, B] and topic subjects [B, C, C] give [A, B,
    // C]. If selectedSubject is not in this list, no subject chip is highlighted.
    val subjects = (subjectsForGrade + topicSubjects).distinct()
    // Lessons of the selected grade and subject.
    val selectedTopics = topics.filter { it.grade == grade && it.subject == selectedSubject }

    // The Box aligns its content at the top center. The LazyColumn inside it is capped at 640 dp
    // wide.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The items appear in this order: the header, the grade picker, the subject picker, the
        // remedial goal card (REMEDIAL only), the lessons heading, then either the lesson cards or
        // the empty state, and finally a bottom spacer.
        LazyColumn(
            modifier = Modifier.widthIn(max = 640.dp).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The header row holds the back button, the module title with a subtitle, and a
            // spinner while loading.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // onBack is called directly. The screen does no clean-up of its own before
                    // leaving.
                    IconButton(onClick = onBack,
                        modifier = Modifier.testTag("selection_back_button")) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                    }
                    // weight(1f) gives the title column all the width left over, which pushes the
                    // optional spinner to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            module.titleCyrillic.tr(),
                            color = accent, fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        // While isLoading is true, the subtitle shows a sync message instead of
                        // the step hint. It switches back as soon as the caller clears the flag.
                        Text(
                            if (isLoading) "Синхронизација са Supabase базом...".tr() else "Изабери разред → предмет → област".tr(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The spinner is composed only while loading. Otherwise the title column takes
                    // the full remaining width.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = accent,
                            strokeWidth = 2.5.dp
                        )
                    }
                }
            }

            // Step 1 — Grade picker
            item {
                // Step 1 always lists grades 1 through 8, whether or not they have data.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("1. Разред (1–8)".tr(), style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The grade list is fixed at 1..8. Clicking a chip only reports the grade
                        // to onSelectGrade. The chip stays unselected until the caller recomposes
                        // the screen with the new grade value.
                        items(items = (1..8).toList()) { g ->
                            val isSelected = g == grade
                            // Only the chip equal to grade is selected. It uses the accent
                            // container with a white label, and the others keep the default chip
                            // colors.
                            FilterChip(
                                selected = isSelected,
                                onClick = { onSelectGrade(g) },
                                label = { Text("${"Разред".tr()} $g") },
                                leadingIcon = {
                                    if (g in gradesWithTopics && !isSelected) {
                                        // The check is drawn only on unselected grades that have
                                        // topics. On any other chip the leadingIcon lambda emits
                                        // nothing.
                                        Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(16.dp),
                                            tint = accentDark)
                                    }
                                },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = accent, selectedLabelColor = Color.White
                                )
                            )
                        }
                    }
                }
            }

            // Step 2 — Subject picker for the selected grade
            item {
                // Step 2 lists the subjects merged above for the current grade only.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("2. Предмет".tr(), style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onBackground)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Tapping a subject only calls onSelectSubject. The highlight follows the
                        // selectedSubject parameter, not the tap.
                        items(items = subjects) { s ->
                            Surface(
                                onClick = { onSelectSubject(s) },
                                shape = RoundedCornerShape(18.dp),
                                color = if (s == selectedSubject) accent.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface,
                                border = BorderStroke(
                                    2.dp,
                                    if (s == selectedSubject) accent else MaterialTheme.colorScheme.outline
                                ),
                                shadowElevation = if (s == selectedSubject) 0.dp else 5.dp
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The icon comes from a substring match on the subject name,
                                    // which is defined at the bottom of this file.
                                    Icon(subjectIconFor(s), contentDescription = null,
                                        tint = if (s == selectedSubject) accent else MaterialTheme.colorScheme.onSurfaceVariant)
                                    Text(s, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                                        color = if (s == selectedSubject) accent else MaterialTheme.colorScheme.onSurface)
                                }
                            }
                        }
                    }
                }
            }

            // Remedial: current mark (1–4) and desired mark (2–5).
            if (module == AppModule.REMEDIAL) {
                // This card is added to the list only in REMEDIAL. Both marks still exist in every
                // module, so other modules launch with whatever values are saved, which are 2 and
                // 5 by default.
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(22.dp),
                        color = RoseBoost.copy(alpha = 0.08f),
                        border = BorderStroke(1.5.dp, RoseBoost.copy(alpha = 0.35f))
                    ) {
                        // The card shows the current mark row above the desired mark row. Tapping
                        // the first row can change what the second row allows.
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Подеси свој циљ за Допунску наставу".tr(), style = MaterialTheme.typography.titleMedium, color = RoseBoostDark)

                            // Current mark picker; raises the desired mark above it when needed
                            Text("Тренутна оцена (1–4):".tr(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                (1..4).forEach { g ->
                                    val isSelected = g == remedialGrade
                                    // Picking a current mark pushes the desired mark up when it
                                    // would no longer be higher. For example, current 4 with
                                    // desired 3 sets the desired mark to 5, while current 2 with
                                    // desired 5 leaves it at 5. Since g is at most 4, g + 1 never
                                    // goes past 5.
                                    Surface(
                                        onClick = { 
                                            remedialGrade = g
                                            if (currentLearningGrade <= g) currentLearningGrade = (g + 1).coerceAtMost(5)
                                        },
                                        modifier = Modifier.weight(1f).testTag("current_grade_$g"),
                                        shape = RoundedCornerShape(14.dp),
                                        color = if (isSelected) RoseBoost else MaterialTheme.colorScheme.surface,
                                        border = BorderStroke(1.5.dp, if (isSelected) RoseBoostDark else MaterialTheme.colorScheme.outline)
                                    ) {
                                        // The Box centers the digit inside a cell that weight(1f)
                                        // sizes to a quarter of the row.
                                        Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                                            Text(
                                                g.toString(), 
                                                style = MaterialTheme.typography.titleMedium, 
                                                color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface
                                            )
                                        }
                                    }
                                }
                            }

                            // Desired mark picker; only marks above the current one can be picked
                            Text("Жељена оцена (2–5):".tr(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface)
                            // Marks 2 through 5 are shown, but only those strictly above
                            // remedialGrade accept taps.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                (2..5).forEach { g ->
                                    val isSelected = g > remedialGrade
                                    // The current-mark handler always keeps currentLearningGrade
                                    // above remedialGrade. Starting from 2 and 5, the chosen
                                    // target is therefore always one of the pickable marks.
                                    val isTarget = currentLearningGrade == g
                                    // A tap on a mark at or below the current mark is ignored, so
                                    // the desired mark can never drop to the current mark or
                                    // below.
                                    Surface(
                                        onClick = { if (isSelected) currentLearningGrade = g },
                                        modifier = Modifier.weight(1f).testTag("target_grade_$g"),
                                        shape = RoundedCornerShape(14.dp),
                                        color = when {
                                            isTarget -> EmeraldLearn
                                            isSelected -> MaterialTheme.colorScheme.surface
                                            else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                                        },
                                        border = BorderStroke(1.5.dp, if (isTarget) EmeraldLearnDark else MaterialTheme.colorScheme.outline)
                                    ) {
                                        // The cell layout matches the current mark row, so the two
                                        // rows of four line up.
                                        Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                                            // The text color follows the same priority as the
                                            // fill: white on the target, normal for pickable
                                            // marks, and faded for marks that cannot be picked.
                                            Text(
                                                g.toString(), 
                                                style = MaterialTheme.typography.titleMedium, 
                                                color = if (isTarget) Color.White else if (isSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Step 3 — Lessons list (tap to launch the module on that topic)
            item {
                // Step 3 lists the topics matching both the current grade and the selected
                // subject.
                Text("3. Лекције (додирни да почнеш)".tr(), style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground)
            }
            // With no matching topics, a single placeholder card replaces the list. It offers a
            // database refresh through onRefreshDatabase.
            if (selectedTopics.isEmpty()) {
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        Column(
                            modifier = Modifier.padding(22.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(Icons.Rounded.MenuBook, contentDescription = null,
                                modifier = Modifier.size(40.dp), tint = CobaltPrimary)
                            // The grade and subject are put into the text before tr() is applied
                            // to the whole string.
                            Text("Још нема унетих лекција за $grade. разред — $selectedSubject".tr(),
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface)
                            Text(
                                "Испробај спремне лекције или освежи базу задатака да провериш да ли су додате нове лекције са сервера.".tr(),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.height(4.dp))
                            // The refresh button is disabled while isLoading is true, so it cannot
                            // start another refresh during a sync that is already running.
                            Game3DButton(
                                text = "🔄 Освежи базу задатака".tr(),
                                onClick = onRefreshDatabase,
                                color = CobaltPrimary,
                                shadowColor = CobaltDark,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isLoading,
                                icon = Icons.Rounded.Sync,
                                testTag = "empty_refresh_db_btn"
                            )
                        }
                    }
                }
            } else {
                // The stable id key ties each card's saved expanded state to its topic as the list
                // changes. LazyColumn rejects duplicate keys, so topic ids must be unique within
                // selectedTopics.
                items(items = selectedTopics, key = { it.id }) { topic ->
                    // Question and flashcard counts for the lesson's grade and subject.
                    var expanded by rememberSaveable { mutableStateOf(false) }
                    // The counts are recomputed for each card on every composition by scanning the
                    // full question and flashcard lists.
                    // Questions and flashcards carry only their topic, so the counts are the
                    // lesson's own.
                    val questionCount = allQuestions.count { it.topicId == topic.id }
                    val flashcardCount = allFlashcards.count { it.topicId == topic.id }
                    // The lesson's number is its place in the list; the card's test tags use it.
                    val lessonOrder = selectedTopics.indexOf(topic) + 1
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("topic_card_${lessonOrder}"),
                        shape = RoundedCornerShape(22.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.outline),
                        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                    ) {
                        Column(Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Row 1: lesson# badge + title + expander
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The badge shows the lesson's number in the accent colors.
                                Surface(
                                    shape = RoundedCornerShape(10.dp),
                                    color = accent.copy(alpha = 0.14f),
                                    border = BorderStroke(1.dp, accent.copy(alpha = 0.6f))
                                ) {
                                    Text("${lessonOrder}. " + "лекција".tr(),
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                        color = accentDark, fontWeight = FontWeight.ExtraBold,
                                        style = MaterialTheme.typography.labelLarge)
                                }
                                // The title serves as the card title and is cut to two lines
                                // with an ellipsis. weight(1f) leaves room for the expand button.
                                Text(
                                    topic.title,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                                // Tapping the button flips only this card's expanded state, which
                                // rememberSaveable keeps per item.
                                IconButton(onClick = { expanded = !expanded },
                                    modifier = Modifier.testTag("expand_topic_${lessonOrder}")) {
                                    // The arrow points up while the card is expanded and down
                                    // while it is collapsed.
                                    Icon(
                                        if (expanded) Icons.Rounded.ExpandLess
                                        else Icons.Rounded.ExpandMore,
                                        contentDescription = null,
                                        tint = accent
                                    )
                                }
                            }
                            // The topic's description is shown only while the card is expanded.
                            if (expanded) {
                                Text(topic.description,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // This line shows the per-subject question and flashcard counts
                            // computed above, not counts for the single lesson.
                            Text("❓ $questionCount   🃏 $flashcardCount",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Launches the lesson with the current and desired marks.
                            Button(
                                onClick = { onLaunchTopic(topic, remedialGrade, currentLearningGrade) },
                                modifier = Modifier.fillMaxWidth().testTag("launch_topic_${lessonOrder}"),
                                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White)
                            ) {
                                // The launch button reuses the module title as its label, so its
                                // text changes with the module.
                                Text(module.titleCyrillic.tr(), fontWeight = FontWeight.ExtraBold)
                            }
                        }
                    }
                }
            }

            // The spacer leaves empty space below the last card or the empty-state card.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Subject → icon mapping used in the subject chip row. */
private fun subjectIconFor(subject: String): ImageVector = when {
    // Branches are tried in order, and the first substring match wins. A name containing several
    // keywords therefore takes the earliest icon, and any name with no match falls back to the
    // science icon.
    subject.contains("Математика") -> Icons.Rounded.Calculate
    subject.contains("Српски") -> Icons.Rounded.MenuBook
    subject.contains("Природа") || subject.contains("Биологија") || subject.contains("Свет") -> Icons.Rounded.Spa
    subject.contains("Историја") -> Icons.Rounded.HistoryEdu
    subject.contains("Географија") -> Icons.Rounded.Public
    else -> Icons.Rounded.Science
}
