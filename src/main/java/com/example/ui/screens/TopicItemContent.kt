/*
 * Draws one lesson topic in a lazy list as a clickable 248 dp card. The card's inside comes from
 * TopicCardContent, which gets the topic and a count of its open questions. A click hands the
 * topic to onQuickStartTopic.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.local.LessonTopicEntity
import com.example.data.local.QuizQuestionEntity

private class TopicItemContent(
    private val items: List<Any>,
    private val allQuestions: List<QuizQuestionEntity>,
    private val onQuickStartTopic: (LessonTopicEntity) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: LazyItemScope, i: Int) {
        val topic = items[i] as LessonTopicEntity
        // Only approved questions of this topic that have never been solved count: three approved
        // ones with one already solved give 2. The whole list is scanned each time the item
        // recomposes.
        val questionCount = allQuestions.count { it.topicId == topic.id && it.isApproved && it.timesSolved == 0 }
        Surface(
            onClick = remember(onQuickStartTopic, topic) { TopicQuickStartAction(onQuickStartTopic, topic) },
            modifier = Modifier
                .width(248.dp)
                .testTag("quick_topic_${topic.id}"),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.outline),
            content = rememberComposableLambda(
                -1970271288,
                true,
                TopicCardContent(topic, questionCount),
            ) as @Composable () -> Unit,
        )
    }
}
