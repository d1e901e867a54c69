/*
 * Decides what the app shows first, then hosts its main screens. Every view-model flow is
 * collected into Compose state, so any emission recomposes this root. Until loading finishes only
 * a spinner is shown. With no profile, onboarding is shown, plus an update modal when an update is
 * available. Otherwise a Scaffold wraps a NavHost: the top bar's title follows the current route,
 * and the bottom bar appears only on "home" and "parent_report". A storybook reader overlay is
 * drawn above the whole Scaffold while a lesson is active.
 */
package com.example

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.data.local.AvatarOption
import com.example.data.local.PlatformHub
import com.example.ui.components.AppUpdateModal
import com.example.ui.screens.OnboardingScreen
import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because Material 3 marks TopAppBar and TopAppBarDefaults as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZnanjkoAppRoot(viewModel: ZnanjkoViewModel) {
    // Each collectAsState turns a view-model flow into Compose state, so a new value from any of
    // these flows recomposes the whole root, not only the screen that uses it.
    val isLoaded by viewModel.isLoaded.collectAsState()
    // A null profile selects the onboarding branch below. The later userProfile!! calls in the nav
    // destinations depend on that branch having returned first.
    val userProfile by viewModel.currentProfile.collectAsState()
    val updateInfo by viewModel.updateState.collectAsState()
    // The onboarding screen reads postPaymentStep, selectedHub, klikercicUiState and audioUiState.
    // The main screens reuse selectedHub and the two UI states as well.
    val postPaymentStep by viewModel.postPaymentStep.collectAsState()
    val selectedHub by viewModel.selectedPlatformHub.collectAsState()
    val klikercicUiState by viewModel.klikercicUiState.collectAsState()
    val audioUiState by viewModel.audioUiState.collectAsState()
    val exerciseResult by viewModel.exerciseResult.collectAsState()
    // The cached story and the generation flags are passed unchanged to both "story" and
    // "english_hub", so progress from one screen shows on the other.
    val cachedStory by viewModel.cachedStory.collectAsState()
    val isGenerating by viewModel.isGenerating.collectAsState()
    val generationProgress by viewModel.generationProgress.collectAsState()
    val recentAchievements by viewModel.recentlyEarnedAchievements.collectAsState()
    val learningContinuity by viewModel.learningContinuity.collectAsState()
    val comfortScenes by viewModel.comfortScenes.collectAsState()
    val parentAssessment by viewModel.parentEducationalAssessment.collectAsState()
    val megaGeneratedDocument by viewModel.megaGeneratedDocument.collectAsState()
    val megaMetadata by viewModel.megaMetadata.collectAsState()
    val isMegaDriveSimulatedCloudLinked by viewModel.isMegaDriveSimulatedCloudLinked.collectAsState()
    val isMegaBackupInProgress by viewModel.isMegaBackupInProgress.collectAsState()
    val megaBackupStatusMessage by viewModel.megaBackupStatusMessage.collectAsState()
    val megaAuthSessionExpired by viewModel.megaAuthSessionExpired.collectAsState()
    val megaRestoreUiState by viewModel.megaRestoreUiState.collectAsState()
    val megaDownloadState by viewModel.megaDownloadState.collectAsState()
    val isMegaReportLoading by viewModel.isMegaReportLoading.collectAsState()
    // Set through setCustomGoodnessSearchTerm by the home screen's goodness-goal callback, and
    // read by StoryScreen as customSearchTerm.
    val customGoodnessSearchTerm by viewModel.customGoodnessSearchTerm.collectAsState()
    // Its title becomes part of the goodness search query. When it is null, the word "ponedeljku"
    // is used instead.
    val megaDynamicWeeklyCyclePhase by viewModel.megaDynamicWeeklyCyclePhase.collectAsState()
    // The directive lives in this root rather than in the view model, using remember and not
    // rememberSaveable. HomeScreen edits it through onKriquaGenerationDirectiveChange, and the
    // value persists only while this root stays in composition.
    var kriquaGenerationDirective by remember { mutableStateOf("") }
    // Coroutines launched on this scope belong to the root composition. They keep running when a
    // nav destination leaves the screen and are cancelled only when the root itself leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Refresh learning continuity once the data has loaded
    LaunchedEffect(isLoaded) {
        // The effect re-runs whenever isLoaded changes, and this guard skips the run where it is
        // false. The refresh is launched on the root scope instead of the effect's own coroutine,
        // so a later change of isLoaded does not cancel a refresh already in progress.
        if (isLoaded) {
            scope.launch {
                viewModel.refreshLearningContinuity()
            }
        }
    }

    // The context is read before the early returns, so the downloader can be built from it on
    // every path.
    val context = LocalContext.current
    // This creates a new downloader on each recomposition of the root. Only the home screen's
    // onDownloadUpdate callback uses it.
    val downloader = AppUpdateDownloader(context)

    // Returning here means nothing below is composed while loading, including the nav controller
    // and the Scaffold.
    if (!isLoaded) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Both the onboarding branch and the home screen read the same pending update.
    val availableUpdate = updateInfo.availableUpdate

    // Onboarding always passes true as the last argument to saveProfile. The edit screen passes
    // its own isOnb value instead.
    if (userProfile == null) {
        OnboardingScreen(
            step = postPaymentStep,
            targetHub = selectedHub,
            selectedAgeGroup = klikercicUiState.selectedAgeGroup,
            activeAudio = audioUiState,
            onAudioPreview = viewModel::previewNarration,
            onAdvanceStep = viewModel::advancePostPaymentStep,
            onCreateProfile = { n, a, avId, hub, grp ->
                viewModel.saveProfile(n, a, avId, hub, grp, true)
            }
        )
        // No profile exists yet, so the modal gets the OWL avatar id. Its download goes through
        // viewModel.downloadAndInstallUpdate, not through the local downloader the home screen
        // uses.
        if (availableUpdate != null) {
            AppUpdateModal(
                updateInfo = availableUpdate,
                profileAvatarPath = AvatarOption.OWL.id,
                onDownloadAndInstall = viewModel::downloadAndInstallUpdate
            )
        }
        // This return keeps the navigation Scaffold out of composition until a profile exists.
        return
    }

    // The nav controller is remembered only in the branch that has a profile. Its back stack
    // therefore starts fresh each time this branch is entered.
    val navController = rememberNavController()
    // Observing the current back stack entry as state makes the title, the bar visibility and the
    // tab selection recompose on every navigation.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the first entry exists the route is taken as "home". That matches the NavHost's
    // startDestination, so the bars do not flicker on the first frame.
    val currentDest = backStackEntry?.destination?.route ?: "home"

    // Determine whether to show bottom bar based on screen type
    val showBottomBar = (currentDest == "home" || currentDest == "parent_report")

    // The Box stacks its children in order. The Scaffold is drawn first and the storybook overlay
    // last, so the overlay covers both app bars.
    androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
        topBar = {
            if (currentDest != "edit_profile") {
                // The top bar is left out entirely on the "edit_profile" route. That screen gets
                // the full height below the system insets.
                TopAppBar(
                    title = {
                        Column {
                            // The title maps routes to fixed labels; for example, "english_hub"
                            // gives "Angleščina". Any route not listed, such as "story" or
                            // "math_bank", falls to "Znanjko", except "story", which has its own
                            // label "Pravljica".
                            Text(
                                text = when (currentDest) {
                                    "home" -> "Znanjko"
                                    "story" -> "Pravljica"
                                    "english_hub" -> "Angleščina"
                                    "parent_report" -> "Starši in Podpora"
                                    "shop" -> "Zaklad Znanja"
                                    "profile_setup" -> "Otroški Profil"
                                    "edit_profile" -> "Uredi Profil"
                                    else -> "Znanjko"
                                },
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 24.sp,
                                color = MaterialTheme.colorScheme.primary
                            )
                            // The hub badge appears only on the English hub, below the title.
                            if (currentDest == "english_hub") {
                                // This when has no else branch, so as an expression it compiles
                                // only if these two cases cover every PlatformHub value. Any new
                                // hub value needs its own colour here.
                                val statusColor = when (selectedHub) {
                                    PlatformHub.ENGLISH_INTERNATIONAL_STANDARDS -> Color(0xFF10B981) // Emerald Green
                                    PlatformHub.POLYGLOT_THREE_LANGUAGES -> Color(0xFF60A5FA) // Sky Blue
                                }
                                // One colour drives the whole badge: a fill at 15% alpha, a 1 dp
                                // solid border and the text colour.
                                Surface(
                                    shape = RoundedCornerShape(8.dp),
                                    color = statusColor.copy(alpha = 0.15f),
                                    border = BorderStroke(1.dp, statusColor),
                                    modifier = Modifier.padding(top = 2.dp)
                                ) {
                                    Text(
                                        text = selectedHub.badgeLabel(),
                                        fontWeight = FontWeight.Black,
                                        fontSize = 9.sp,
                                        color = statusColor,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                    )
                                }
                            }
                        }
                    },
                    actions = {
                        if (currentDest == "home" || currentDest == "story") {
                            // Sound Settings trigger icon
                            IconButton(
                                onClick = { },
                                modifier = Modifier.testTag("audio_sound_settings_icon")
                            ) {
                                Icon(Icons.Default.VolumeUp, contentDescription = "Zvok", tint = MaterialTheme.colorScheme.primary)
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background
                    )
                )
            }
        },
        bottomBar = {
            if (showBottomBar) {
                // The bar holds only two tabs. It is composed only when showBottomBar is true,
                // meaning on "home" or "parent_report".
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // 1. Home
                    NavigationBarItem(
                        selected = currentDest == "home",
                        onClick = {
                            if (currentDest != "home") {
                                // popUpTo("home") with inclusive = true removes home and
                                // everything above it, then a fresh home is pushed. For example,
                                // the stack home→parent_report becomes just home, so pressing back
                                // then leaves the graph. launchSingleTop stops a second copy of
                                // home being stacked.
                                navController.navigate("home") {
                                    popUpTo("home") { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        },
                        icon = { Icon(Icons.Default.Home, contentDescription = "Domov") },
                        label = { Text("Domov", fontWeight = FontWeight.Bold) },
                        modifier = Modifier.testTag("nav_tab_home")
                    )

                    // 2. Parents / Support
                    NavigationBarItem(
                        selected = currentDest == "parent_report",
                        onClick = {
                            if (currentDest != "parent_report") {
                                // popUpTo("home") without inclusive keeps home and pops everything
                                // above it, saving the state of the popped entries. For example,
                                // home becomes home→parent_report. No restoreState is set here, so
                                // this call does not bring back saved state. The currentDest guard
                                // prevents re-navigating to the tab already shown.
                                navController.navigate("parent_report") {
                                    popUpTo("home") { saveState = true }
                                    launchSingleTop = true
                                }
                            }
                        },
                        icon = { Icon(Icons.Default.AdminPanelSettings, contentDescription = "Starši") },
                        label = { Text("Starši", fontWeight = FontWeight.Bold) },
                        modifier = Modifier.testTag("nav_tab_parents")
                    )
                }
            }
        },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.padding(padding).background(MaterialTheme.colorScheme.background),
            enterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Left,
                    tween(350, easing = EaseOut)
                ) + fadeIn(animationSpec = tween(350))
            },
            exitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Left,
                    tween(350, easing = EaseIn)
                ) + fadeOut(animationSpec = tween(150))
            },
            popEnterTransition = {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Right,
                    tween(350, easing = EaseOut)
                ) + fadeIn(animationSpec = tween(300))
            },
            popExitTransition = {
                slideOutOfContainer(
                    AnimatedContentTransitionScope.SlideDirection.Right,
                    tween(350, easing = EaseIn)
                ) + fadeOut(animationSpec = tween(150))
            }
        ) {
            // For every route in this NavHost, forward navigation slides in from the right over
            // 350 ms, with the old screen fading out in 150 ms. A pop slides the other way. The
            // home route renders HomeScreen, and the !! is safe only because the profile branch
            // returned earlier.
            composable("home") {
                // Most callbacks forward directly to the view model or navigate. onFeedbackClick
                // ignores the rating and sends the text, or "" when the text is null.
                // onRegenerateQuiz re-selects the current activeTopicId and activeFocus. The
                // goodness goal builds "goal ob phase"; for example, "Pomagaj" with no weekly
                // phase gives "Pomagaj ob ponedeljku". It then stores that as the search term
                // before opening "story".
                HomeScreen(
                    profile = userProfile!!,
                    platformHub = selectedHub,
                    availableUpdate = availableUpdate,
                    klikercicUiState = klikercicUiState,
                    megaBackupState = megaRestoreUiState,
                    learningContinuity = learningContinuity,
                    comfortScenes = comfortScenes,
                    onUseRealtimeAiGenerationToggle = { viewModel.setUseRealtimeAiGeneration(it) },
                    kriquaGenerationDirective = kriquaGenerationDirective,
                    onKriquaGenerationDirectiveChange = { newDir -> kriquaGenerationDirective = newDir },
                    onThemePreferencesChange = { theme, style ->
                        viewModel.updateThemePreferences(theme, style)
                    },
                    onCreateCustomComfortScene = { name, icon, line ->
                        viewModel.createCustomComfortScene(name, icon, line)
                    },
                    onMarkAchievementSeen = { id -> viewModel.markAchievementSeen(id) },
                    megaDownloadState = megaDownloadState,
                    isMegaReportLoading = isMegaReportLoading,
                    onSubscribeClick = { navController.navigate("shop") },
                    onRemindParentsClick = { navController.navigate("parent_report") },
                    onReplayStoryClick = { navController.navigate("story") },
                    onFeedbackClick = { rt, txt -> 
                        viewModel.validateVault(txt ?: "")
                    },
                    onQueueEmailClick = { viewModel.requestEmailPermission(it) },
                    onDismissUpdate = { viewModel.dismissUpdateModal() },
                    onDownloadUpdate = {
                        if (availableUpdate != null) {
                            // Download progress is forwarded to setUpdateProgress. On failure, -1
                            // is written as the progress value. On success nothing more is done
                            // here.
                            downloader.downloadAndInstallUpdate(
                                updateInfo = availableUpdate,
                                onProgress = { viewModel.setUpdateProgress(it) },
                                onComplete = { success, errMsg ->
                                    if (!success) viewModel.setUpdateProgress(-1)
                                }
                            )
                        }
                    },
                    onAgeGroupChange = { viewModel.changeProfileAgeGroup(it) },
                    onStartStoryClick = { navController.navigate("story") },
                    onOpenEnglishHubClick = { navController.navigate("english_hub") },
                    onOpenSpaceHubClick = { navController.navigate("spacetime_folder") },
                    onOpenMathBankClick = { navController.navigate("math_bank") },
                    onSwitchPlatformHub = { viewModel.switchTenantEnvironment(it, null) },
                    onOpenShopClick = { navController.navigate("shop") },
                    onLogoutClick = { 
                        viewModel.deleteProfileArchives()
                    },
                    onEditProfileClick = { navController.navigate("edit_profile") },
                    onStartExerciseClick = { event -> viewModel.launchExercise(event) },
                    onClaimAchievementReward = { code -> viewModel.claimAchievementReward(code) },
                    onGenerateProgressReport = { viewModel.generateParentProgressReport() },
                    onGenerateExercisePdf = { exerciseResult?.let { viewModel.generateExercisePdf(it) } },
                    onShareExercisePdf = { path -> viewModel.shareExercisePdf(path) },
                    onLaunchKlikercicLesson = { cat, subj -> viewModel.selectKlikercicMenuForest(cat, subj) },
                    onExitKlikercic = { viewModel.exitKlikercic() },
                    onCheckQuizAnswer = { idx -> viewModel.checkQuizAnswer(idx) },
                    onRegenerateQuiz = { viewModel.selectKlikercicMenuForest(klikercicUiState.activeTopicId, klikercicUiState.activeFocus) },
                    audioUiState = audioUiState,
                    onUpdateVolume = { f, m, e -> viewModel.updateVolume(f, m, e) },
                    onUpdateNarrationVoice = { v -> viewModel.updateNarrationVoice(v) },
                    onUpdateStorybookSpeed = { s -> viewModel.updateStorybookSpeed(s) },
                    onUpdateBackgroundMusic = { m -> viewModel.updateBackgroundMusic(m) },
                    onUpdateAppLanguage = { lang -> viewModel.updateAppLanguage(lang) },
                    onOpenStorybook = { viewModel.openStorybookReader() },
                    onNavigateLesson = { nav -> viewModel.navigateStorybookLesson(nav) },
                    onRetryKlikercicFetch = { id, txt -> viewModel.generateKlikercicLessonForAge(id!!, klikercicUiState.selectedAgeGroup) },
                    onSelectKlikercicEnglishTopic = { cat, topic -> viewModel.selectKlikercicMenuForest(cat, topic) },
                    activeStoryPackId = viewModel.activeStoryPackId,
                    onSelectStoryPack = { packId ->
                        viewModel.setActiveStoryPackId(packId)
                    },
                    onLaunchGoodnessGoal = { goalText ->
                        val searchQuery = "$goalText ob ${megaDynamicWeeklyCyclePhase?.title ?: "ponedeljku"}"
                        viewModel.setCustomGoodnessSearchTerm(searchQuery)
                        navController.navigate("story")
                    }
                )
            }
            
            // StoryScreen gets getEffectiveActiveStoryPackId(), while HomeScreen gets the
            // activeStoryPackId property. The two screens can therefore be given different pack
            // ids.
            composable("story") {
                StoryScreen(
                    profile = userProfile!!,
                    cachedStory = cachedStory,
                    isGenerating = isGenerating,
                    generationProgress = generationProgress,
                    onFetchOrGenerateStory = { topic, dir -> viewModel.fetchOrGenerateStory(topic, dir) },
                    onStartClassroomRead = { id, l -> viewModel.setActiveClassroomRead(id, l) },
                    onGoBack = { navController.popBackStack() },
                    onGoToClassroom = { navController.navigate("classroom") },
                    onReportEdStory = { viewModel.reportEdStory(it) },
                    customSearchTerm = customGoodnessSearchTerm,
                    activeStoryPackId = viewModel.getEffectiveActiveStoryPackId()
                )
            }

            // Only the OWL avatar is offered. Saving calls saveProfile, then launches
            // updateParentAvatarId on the root scope, then pops at once. The pop does not wait for
            // the avatar update, which keeps running after this screen is gone because the root
            // scope owns it.
            composable("edit_profile") {
                ProfileEditScreen(
                    profile = userProfile!!,
                    availableAvatars = listOf(AvatarOption.OWL.id),
                    avatarAssetLoader = { viewModel.resolveAvatarPortrait(it) },
                    onSaveProfile = { n, a, ava, h, grp, isOnb ->
                        viewModel.saveProfile(n, a, ava, h, grp, isOnb)
                        scope.launch { viewModel.updateParentAvatarId(ava) }
                        navController.popBackStack()
                    },
                    onBackClick = { navController.popBackStack() }
                )
            }

            // The English hub shares the story state with "story". Its language switch falls back
            // to the profile's selectedHub when no hub is given. Its tenant switch keeps the
            // profile's subjectPath, whereas the home screen's switch passes null for that
            // argument.
            composable("english_hub") {
                EnglishHubScreen(
                    profile = userProfile!!,
                    cachedStory = cachedStory,
                    isGenerating = isGenerating,
                    generationProgress = generationProgress,
                    onFetchOrGenerateStory = { topic, dir -> viewModel.fetchOrGenerateStory(topic, dir) },
                    onStartClassroomRead = { id, l -> viewModel.setActiveClassroomRead(id, l) },
                    onInitiateEnglishReading = { viewModel.initiateEnglishReading(it) },
                    onSwitchLanguage = { sub, hub -> viewModel.switchTenantEnvironment(hub ?: userProfile!!.selectedHub, sub) },
                    onGoBack = { navController.popBackStack() },
                    onGoToClassroom = { navController.navigate("classroom") },
                    onReportEdStory = { viewModel.reportEdStory(it) },
                    platformHub = selectedHub,
                    onSwitchTenantEnvironment = { viewModel.switchTenantEnvironment(it, userProfile!!.subjectPath) }
                )
            }
        }
    }

        // The overlay shows whenever the Klikerčič state holds an active storybook lesson, with a
        // fade in and out. It does not depend on the current route, so it can appear over any
        // destination.
        AnimatedVisibility(
            visible = klikercicUiState.activeStorybookLesson != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The reader gets the whole Klikerčič UI state. Its lesson navigation calls the same
            // view-model method as the home screen's onNavigateLesson, so both paths move the same
            // lesson.
            KlikercicStorybookReader(
                uiState = klikercicUiState,
                onDismiss = { viewModel.closeStorybookReader() },
                onNavigateLesson = { viewModel.navigateStorybookLesson(it) },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
