/*
 * Shows an app-update prompt as a full-width dialog built from a remote version record: a gradient
 * header with the child's avatar and version tags, the release notes, an inline error banner and a
 * download button that opens the APK link in another app. The record's forceUpdate flag controls
 * every dismissal path here. When it is set, back presses, outside taps and the close lambda all
 * do nothing, and the later button is replaced by a mandatory notice. The only local state is an
 * error message, which the download action writes and the banner reads on the next recomposition.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.remote.SupabaseAppVersionDto
import com.example.ui.theme.CobaltDark
import com.example.ui.theme.CobaltPrimary
import com.example.ui.theme.AmberTrophy
import com.example.ui.theme.EmeraldLearn
import com.example.ui.theme.EmeraldLearnDark
import com.example.ui.theme.RoseBoost
import com.example.ui.theme.VioletQuizDark
import com.example.util.CURRENT_VERSION_NAME
import com.example.util.UpdateUrlValidator
import com.example.util.tr

/**
 * High-visibility centered dialog for a mandatory or optional app update.
 */
@Composable
fun AppUpdateModal(
    update: SupabaseAppVersionDto,
    avatarId: String,
    onDismiss: () -> Unit
) {
    // Read from the composition so the download action can start an activity; it need not be an
    // Activity, which is why the intent below adds FLAG_ACTIVITY_NEW_TASK.
    val context = LocalContext.current
    // Keyed on apkUrl, so a record with a different download link starts again at null and a stale
    // error from the old link disappears; null or blank means no banner.
    var errorMessage by remember(update.apkUrl) { mutableStateOf<String?>(null) }

    // Computed once per recomposition and shared by the title and the version chip, so both show
    // the same formatting of versionName.
    val versionTag = UpdateUrlValidator.formatVersionTag(update.versionName)

    // Remembered so the Dialog gets a stable lambda while update and onDismiss are unchanged; the
    // guard makes it a no-op for forced updates, so a dismiss request cannot close a mandatory
    // prompt.
    val close = remember(update, onDismiss) {
        {
            if (!update.forceUpdate) {
                onDismiss()
            }
        }
    }

    // Both dismiss flags are off for forced updates, and usePlatformDefaultWidth = false lets the
    // Surface below fill the window width minus 22dp per side instead of the platform's narrower
    // default.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnBackPress = !update.forceUpdate,
            dismissOnClickOutside = !update.forceUpdate,
            usePlatformDefaultWidth = false
        )
    ) {
        // Registered only in the forced case; an enabled handler with an empty body consumes the
        // back press, so it goes no further.
        if (update.forceUpdate) {
            BackHandler(enabled = true) {
                // Consumed — the update is mandatory
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .testTag("app_update_modal"),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(2.dp, CobaltPrimary),
            shadowElevation = 14.dp
        ) {
            // Scrolling keeps the download button reachable when long release notes or large font
            // settings make the content taller than the window.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── Illustrated header strip ──────────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    CobaltPrimary,
                                    CobaltDark,
                                    VioletQuizDark
                                )
                            )
                        )
                        .padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // BottomEnd places the 32dp rocket badge over the lower-right corner of
                        // the 88dp avatar, and it is drawn second so it sits on top.
                        Box(contentAlignment = Alignment.BottomEnd) {
                            KidAvatarImage(
                                avatar = avatarId,
                                size = 88.dp,
                                borderColor = AmberTrophy,
                                borderWidth = 3.5.dp
                            )
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(EmeraldLearn),
                                contentAlignment = Alignment.Center
                            ) {
                                // A null contentDescription marks the icon as decorative, so
                                // accessibility services skip it.
                                Icon(
                                    Icons.Rounded.RocketLaunch,
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(19.dp)
                                )
                            }
                        }

                        // The version tag is built into the string before it is passed to tr; the
                        // test tag lets UI tests find the title.
                        Text(
                            tr("Ново ажурирање је стигло! 🚀 (${versionTag})"),
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.testTag("app_update_title")
                        )
                        // RoundedCornerShape(50) means 50 percent corners, which turns the
                        // translucent chip into a pill; it shows the build's CURRENT_VERSION_NAME
                        // next to the remote tag.
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = Color.White.copy(alpha = 0.18f)
                        ) {
                            Text(
                                tr("Тренутна верзија: $CURRENT_VERSION_NAME → Нова: $versionTag"),
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                            )
                        }
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
                    ) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                tr("Шта је ново:"),
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.ExtraBold,
                                color = CobaltPrimary
                            )
                            // ifBlank puts a fixed fallback in place when the notes are empty or
                            // whitespace-only, and does so before tr, so this section never
                            // renders empty.
                            Text(
                                tr(
                                    update.releaseNotes.ifBlank {
                                        "Нова побољшања, бржи рад апликације и нови изазови за учење!"
                                    }
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.testTag("app_update_release_notes")
                            )
                        }
                    }

                    // The banner appears only for a non-null, non-blank message; the stored text
                    // is raw and is passed through tr only here, when it is rendered.
                    errorMessage?.takeIf { it.isNotBlank() }?.let { err ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = RoseBoost.copy(alpha = 0.12f),
                            border = BorderStroke(1.dp, RoseBoost.copy(alpha = 0.5f))
                        ) {
                            Text(
                                tr(err),
                                style = MaterialTheme.typography.bodySmall,
                                color = RoseBoost,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(10.dp)
                            )
                        }
                    }

                    // Rebuilt when update or context changes, so it never opens an older record's
                    // link. Trimming happens once, so the same string is both checked and parsed.
                    val download: () -> Unit = remember(update, context) {
                        {
                            val safe = update.apkUrl.trim()
                            // When the validator rejects the trimmed link, no intent is sent; only
                            // the error is set, and the user can press the button again.
                            if (!UpdateUrlValidator.isSafeHttpsDownloadUrl(safe)) {
                                errorMessage = "Линк за преузимање није безбедан или није правилно подешен (потребан је HTTPS)."
                            } else {
                                // runCatching turns a failed start into the error banner instead
                                // of a crash, for example ActivityNotFoundException when no
                                // installed app can handle the link.
                                runCatching {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safe))
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(intent)
                                    // Reached only if startActivity did not throw, so a successful
                                    // start clears the error from any earlier attempt.
                                    errorMessage = null
                                }.onFailure {
                                    errorMessage =
                                        "Није могуће отворити претраживач за преузимање ажурирања."
                                }
                            }
                        }
                    }

                    // Pressing the button does not close the dialog, so a forced update stays on
                    // screen after the other app opens.
                    Game3DButton(
                        text = tr("Преузми и инсталирај ажурирање"),
                        onClick = download,
                        backgroundColor = EmeraldLearn,
                        darkColor = EmeraldLearnDark,
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Rounded.Download,
                        testTag = "app_update_download_button"
                    )

                    // The later button calls onDismiss directly rather than close; it needs no
                    // guard because this branch exists only for optional updates.
                    if (!update.forceUpdate) {
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("app_update_later_button")
                        ) {
                            Text(
                                tr("Подсети ме касније"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // In the forced branch a small spacer and a red notice take the later
                        // button's place, and the notice is tagged so tests can find it.
                        Spacer(Modifier.height(2.dp))
                        Text(
                            tr("Ово ажурирање је обавезно за наставак коришћења апликације."),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = RoseBoost,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.testTag("app_update_force_notice")
                        )
                    }
                }
            }
        }
    }
}
