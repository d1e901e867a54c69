/*
 * Lays out the inner body of a topic card as a padded column: a row of two pill badges, the topic
 * title and description, a small spacer, then a full-width launch button. The caller supplies all
 * counts and colors, so nothing is computed or loaded here. The two grade ratings live in
 * MutableIntState holders owned outside this function. They are read during composition for the
 * button label and again at tap time for the launch callback. Every visible string passes through
 * tr before display.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.AppModule
import com.example.data.local.LessonTopicEntity
import com.example.ui.components.Game3DButton
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.EmeraldLearn
import com.example.util.tr

/**
 * Body of a topic card: count badges, title, description and the launch button.
 */
@Composable
private fun TopicCardContent(
    topic: LessonTopicEntity,
    module: AppModule,
    onLaunchTopic: (LessonTopicEntity, Int, Int) -> Unit,
    currentGradeRating: MutableIntState,
    targetGradeRating: MutableIntState,
    accent: Color,
    shadow: Color,
    newQuestionsCount: Int,
    cardCount: Int,
    qCount: Int,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = RoundedCornerShape(50),
                color = if (newQuestionsCount > 0) CobaltPrimary else EmeraldLearn
            ) {
                androidx.compose.material3.Text(
                    text = tr("Нових задатака: $newQuestionsCount"),
                    modifier = Modifier
                        .testTag("new_tasks_badge_${topic.id}")
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = androidx.compose.ui.graphics.Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Surface(
                shape = RoundedCornerShape(50),
                color = accent.copy(alpha = 0.14f)
            ) {
                androidx.compose.material3.Text(
                    text = tr("$cardCount картица • $qCount укупно"),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = shadow,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        androidx.compose.material3.Text(
            text = tr(topic.title),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge
        )

        androidx.compose.material3.Text(
            text = tr(topic.description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(2.dp))

        // Only AppModule.REMEDIAL shows the grade path, built from the current and target ratings,
        // for example 2 → 4. Every other module gets a fixed start label and never reads the
        // ratings during composition.
        val buttonText = if (module == AppModule.REMEDIAL) {
            tr("Направи путању (${currentGradeRating.intValue} → ${targetGradeRating.intValue})")
        } else {
            tr("Започни лекцију!")
        }

        Game3DButton(
            text = buttonText,
            onClick = {
                onLaunchTopic(topic, currentGradeRating.intValue, targetGradeRating.intValue)
            },
            baseColor = accent,
            shadowColor = shadow,
            icon = Icons.Rounded.PlayArrow,
            modifier = Modifier.fillMaxWidth(),
            textTestTag = "launch_topic_${topic.id}"
        )
    }
}
