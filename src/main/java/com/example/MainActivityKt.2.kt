/*
 * Builds the app's root Compose UI: a Scaffold holding a NavHost whose string routes lead to the
 * dashboard, profile editor, topic board, learning, competition, remedial path, quiz, chess
 * academy, number game, association game and parent report screens, with two modal overlays drawn
 * after it. State comes from ZnanjkoViewModel as StateFlows collected once at the root and passed
 * down, and user actions go back as view model calls. Most callbacks call the view model first and
 * navigate second, so the next screen composes against state that is already prepared. Routes that
 * need a user check currentUser, and most of them redirect home when it is null.
 */
package com.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.data.local.AvatarOption
import com.example.data.local.UserProfileEntity
import com.example.data.remote.SupabaseAppVersionDto
import com.example.ui.components.AppUpdateModal
import com.example.ui.components.InsufficientCoinsModal
import com.example.ui.viewmodel.ZnanjkoViewModel

/**
 * Takes the view model plus lists and a chapter-to-tasks map from the caller, and only reads them
 * to build screens; shuffledGameItems feeds both the topic board and the quiz, where its tasks are
 * also mapped out as allTasks.
 */
@Composable
private fun ZnanjkoAppRoot(
    viewModel: ZnanjkoViewModel,
    questions: List<LocalQuestionEntity>,
    profiles: List<UserProfileEntity>,
    shuffledGameItems: List<ShuffledBoardItem>,
    tasksByChapter: Map<String, List<TaskEntity>>
) {
    // The controller is remembered, so the back stack survives recomposition of this root, and
    // every route and overlay below navigates through this one instance.
    val navController = rememberNavController()
    // Each collectAsState subscribes for as long as the root is composed, so any emission
    // recomposes this function and hands fresh values to whichever route is showing. currentUser
    // is nullable, which is why each route below checks it before using it.
    val currentUser by viewModel.currentUser.collectAsState()
    val currentCoins by viewModel.currentCoins.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val lastCoinReward by viewModel.lastCoinReward.collectAsState()
    val insufficientCoinsPrompt by viewModel.insufficientCoinsPrompt.collectAsState()
    val activeCompetition by viewModel.activeCompetition.collectAsState()
    val competitionParticipants by viewModel.competitionParticipants.collectAsState()
    val gameTransitionSwoosh by viewModel.gameTransitionSwoosh.collectAsState()
    val targetQuestionsCount by viewModel.targetQuestionsCount.collectAsState()
    val learningTasksList by viewModel.learningTasks.collectAsState()
    val selectedLearningFilter by viewModel.selectedLearningFilter.collectAsState()
    val enableLearningShuffle by viewModel.enableLearningShuffle.collectAsState()
    val remedialTasks by viewModel.remedialTasks.collectAsState()
    val selectedChessCategory by viewModel.selectedChessCategory.collectAsState()
    val chessAttempts by viewModel.chessAttempts.collectAsState()
    val chessLookupOverride by viewModel.chessLookupOverride.collectAsState()
    // Read through .value instead of a delegate, so the local is a plain snapshot taken on each
    // recomposition; the overlay at the bottom tests it for null.
    val pendingAppUpdate: SupabaseAppVersionDto? = viewModel.pendingAppUpdate.collectAsState().value

    // Plain remember, not rememberSaveable, so the flag starts over at false whenever the root
    // leaves composition or the activity is recreated.
    var isOfflineFallbackBypassed by remember { mutableStateOf(false) }

    // Render both the game selection dashboard and overlays via standard Compose navigation routes + state handling
    Scaffold { innerPadding ->
        val modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)

        // Starts on "home". Routes are matched by exact string, so the names used in navigate and
        // popUpTo calls must match the composable declarations below character for character.
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = modifier
        ) {
            // The dashboard's callbacks set up view model state before navigating. Learning and
            // competition both lead to "select_topic" and differ only in which view model start
            // call runs first; the board then reads the mode from the user's currentAppMode.
            composable("home") {
                GameDashboardScreen(
                    currentUser = currentUser,
                    currentCoins = currentCoins,
                    activeCompetition = activeCompetition,
                    isMuted = isMuted,
                    onToggleMute = { viewModel.toggleMute(navigateBackAfter = false) },
                    profiles = profiles,
                    onEditProfile = { navController.navigate("edit_profile") },
                    onLearn = {
                        viewModel.startLearning(navigateBackAfter = false)
                        navController.navigate("select_topic")
                    },
                    onCompete = {
                        viewModel.startCompetition(navigateBackAfter = false)
                        navController.navigate("select_topic")
                    },
                    onTeacherApproved = {
                        viewModel.acknowledgeDailyVictory()
                        navController.navigate("parent_report")
                    },
                    onChessAcademy = { name, gender, year, isOfflineFallback ->
                        if (isOfflineFallback) {
                            // On the offline fallback path the automatic chess academy start is
                            // skipped and only this local flag is set; both branches still
                            // navigate to "chess_academy", which then shows whatever the view
                            // model already holds.
                            isOfflineFallbackBypassed = true
                        } else {
                            // The dashboard's year argument is passed on as studentAge, so the
                            // value the callback gets is what the view model receives as age.
                            viewModel.startChessAcademyAutomatically(
                                studentName = name,
                                studentGender = gender,
                                studentAge = year,
                            )
                        }
                        navController.navigate("chess_academy")
                    }
                )
            }

            // With no user this destination simply draws nothing; unlike "select_topic" it does
            // not redirect.
            composable("edit_profile") {
                val user = currentUser ?: return@composable
                EditProfileScreen(
                    user = user,
                    activeCompetition = activeCompetition,
                    profiles = profiles,
                    onBack = { navController.popBackStack() },
                    onSave = { newName, newAcc, newGrade, newGender, newAvatar, newAvatarImg ->
                        viewModel.updateProfile(
                            newName = newName,
                            newGender = newGender,
                            newGrade = newGrade,
                            newAvatarId = newAvatar,
                            newAvatarImg = newAvatarImg,
                            newAccent = newAcc
                        )
                        navController.navigate("home") {
                            // Navigating to "home" with popUpTo("home") inclusive removes every
                            // entry down to and including the existing home before adding a new
                            // one. For example, a stack of home, edit_profile becomes just home,
                            // so pressing back afterwards leaves the app instead of reopening the
                            // editor.
                            popUpTo("home") { inclusive = true }
                        }
                    }
                )
            }

            // The topic board serves both learning and competition; the same appMode value decides
            // which mode it shows, and the board's back action runs finishGame before going home.
            composable("select_topic") {
                val activeUser = currentUser
                if (activeUser != null) {
                    QuestionsBoard(
                        student = activeUser,
                        allQuestions = questions,
                        currentActiveCompetition = activeCompetition,
                        profiles = profiles,
                        appMode = activeUser.currentAppMode,
                        shuffledBoardItems = shuffledGameItems,
                        onBack = {
                            viewModel.finishGame(message = null, navigateBackAfter = false)
                            navController.navigate("home") {
                                popUpTo("home") { inclusive = true }
                            }
                        },
                        onLaunchChessGame = { topic, difficulty, gatedAccess ->
                            if (gatedAccess) {
                                viewModel.launchGatedChessGame(topic, difficulty)
                            } else {
                                viewModel.startChessTopicGame(topic, difficulty)
                            }
                            navController.navigate("quiz")
                        },
                        onLaunchGame = { topic, difficulty, count, limit ->
                            viewModel.launchBoardGame(difficulty, topic, count, limit)
                            navController.navigate("quiz")
                        }
                    )
                } else {
                    // LaunchedEffect(Unit) runs the redirect once when this entry enters
                    // composition, not on every recomposition. Popping "select_topic" inclusive
                    // removes the empty entry, so back from home does not return to it.
                    LaunchedEffect(Unit) {
                        navController.navigate("home") {
                            popUpTo("select_topic") { inclusive = true }
                        }
                    }
                }
            }

            // Shows the learning task list with filter and shuffle controls whose changes go
            // straight to the view model; the screen redraws when the matching flows emit. With no
            // user it draws nothing.
            composable("learn") {
                val user = currentUser ?: return@composable
                LearningDetailsScreen(
                    student = user,
                    tasks = learningTasksList,
                    activeFilter = selectedLearningFilter,
                    enableShuffle = enableLearningShuffle,
                    onToggleShuffle = { viewModel.setEnableLearningShuffle(it) },
                    onFilterChange = { viewModel.setLearningFilter(it) },
                    onResumeTask = { viewModel.resumeLearningTask(it) },
                    onBack = {
                        viewModel.finishGame(message = null, navigateBackAfter = false)
                        navController.navigate("home") {
                            popUpTo("home") { inclusive = true }
                        }
                    }
                )
            }

            // Uses the same learningTasks flow as the "learn" route, together with the active
            // competition and the profiles; leaving runs finishGame before returning home.
            composable("competition") {
                val user = currentUser ?: return@composable
                CompetitionDetailsScreen(
                    student = user,
                    activeCompetition = activeCompetition,
                    profiles = profiles,
                    tasks = learningTasksList,
                    onBack = {
                        viewModel.finishGame(message = null, navigateBackAfter = false)
                        navController.navigate("home") {
                            popUpTo("home") { inclusive = true }
                        }
                    },
                    onResumeTask = { viewModel.resumeLearningTask(it) }
                )
            }

            // Picks the active chapter's tasks from the caller's map, falling back to an empty
            // list when the chapter id has no entry, so the screen can always render.
            composable("remedial_path") {
                val user = currentUser
                if (user != null) {
                    val activeChapter = user.activeChapterId
                    val currentChapterTasks = tasksByChapter[activeChapter] ?: emptyList()
                    // For MATHEMATICS the lookup key is built from the grade and the "math_"
                    // prefix is stripped from the chapter id; titleMaterial is preferred over
                    // title, and the fixed fallback text covers any miss. Example: grade "3" and
                    // chapter "math_fractions" look up "grade_3" and search for chapter id
                    // "fractions".
                    val curriculumTitle = if (user.subject == "MATHEMATICS") {
                        com.example.data.local.MathematicsCurriculum.GRADES["grade_${user.grade}"]?.chapters?.find { it.id == activeChapter.replace("math_", "") }?.titleMaterial ?: com.example.data.local.MathematicsCurriculum.GRADES["grade_${user.grade}"]?.chapters?.find { it.id == activeChapter.replace("math_", "") }?.title ?: "Praktične Vježbe i progresija vještina"
                    } else {
                        // Other subjects search the localization curriculum with the chapter id
                        // exactly as stored, with no prefix removed, and use the same fallback
                        // text.
                        com.example.data.local.LocalizationEngine.CURRICULUM["grade_${user.grade}"]?.chapters?.find { it.id == activeChapter }?.title ?: "Praktične Vježbe i progresija vještina"
                    }

                    com.example.ui.components.RemedialPathScreen(
                        user = user,
                        chapterTasks = currentChapterTasks,
                        curriculumTitle = curriculumTitle ?: "Praktične Vježbe i progresija vještina",
                        onBack = {
                            viewModel.finishGame(message = null, navigateBackAfter = false)
                            navController.navigate("home") {
                                popUpTo("home") { inclusive = true }
                            }
                        },
                        onResumeTask = { viewModel.resumeLearningTask(it) }
                    )
                } else {
                    // Redirect when there is no user; popping "remedial_path" inclusive keeps the
                    // empty entry off the back stack.
                    LaunchedEffect(Unit) {
                        navController.navigate("home") {
                            popUpTo("remedial_path") { inclusive = true }
                        }
                    }
                }
            }

            // Most quiz inputs are collected here inside the route, not at the root, so only this
            // destination subscribes to them. If currentUser is null the lambda returns before
            // QuizGameScreen is called and nothing is drawn. On finish, navigateBackAfter is false
            // when the first active question's taskId starts with "cH-" and true otherwise, and
            // the stack is then reset to a single home entry.
            composable("quiz") {
                QuizGameScreen(
                    questions = viewModel.activeQuizQuestions.collectAsState().value,
                    targetQuestions = targetQuestionsCount,
                    currentIndex = viewModel.gameIndex.collectAsState().value,
                    score = viewModel.score.collectAsState().value,
                    streak = viewModel.streak.collectAsState().value,
                    isBoss = viewModel.isBossModeGame.collectAsState().value,
                    currentUser = currentUser ?: return@composable,
                    profiles = profiles,
                    allTasks = shuffledGameItems.map { it.task },
                    dailyBoard = viewModel.dailyBoard.collectAsState().value,
                    knightPos = viewModel.knightPos.collectAsState().value,
                    villainPos = viewModel.villainPos.collectAsState().value,
                    tigerPos = viewModel.tigerPos.collectAsState().value,
                    shuffledBoardItems = shuffledGameItems,
                    isGameFinished = viewModel.isGameFinished.collectAsState().value,
                    onAnswer = { taskQuestion, answer -> viewModel.submitAnswer(taskQuestion, answer) },
                    onAdvanceBoss = { viewModel.advanceOnBossCorrectTask() },
                    onMoveTiger = { viewModel.advanceTigerIfMissed() },
                    onDiceWin = { success, customText -> viewModel.handleDiceReward(success, customText) },
                    onFinish = { msg ->
                        viewModel.finishGame(
                            message = msg,
                            navigateBackAfter = viewModel.activeQuizQuestions.value.firstOrNull()?.taskId?.startsWith("cH-") != true
                        )
                        navController.navigate("home") {
                            // Resets the stack to a single home entry, so back from the dashboard
                            // cannot return to a finished quiz.
                            popUpTo("home") { inclusive = true }
                        }
                    },
                    lastReward = lastCoinReward,
                    isMuted = isMuted,
                    onToggleMute = { viewModel.toggleMute(navigateBackAfter = false) },
                    gameTransitionSwoosh = gameTransitionSwoosh,
                    avatarDisplayUrl = viewModel.avatarDisplayUrl.collectAsState().value,
                    chessLookupOverride = chessLookupOverride,
                    onChessOverrideLookup = { w, p -> viewModel.chessOverrideLookup(w, p) },
                    onChessLookupViewed = { id, fen -> viewModel.chessLookupViewed(id, fen) },
                    onChessLookupOverrideConsumed = { viewModel.chessLookupOverrideConsumed() }
                )
            }

            // The chess academy launches category games at the fixed difficulty "lako", starts
            // Chess960 from a given start FEN, and can raise the coins prompt. Its back action
            // starts learning mode and pushes "select_topic" without popping, so the academy stays
            // below it on the stack.
            composable("chess_academy") {
                val activeUser = currentUser
                if (activeUser != null) {
                    com.example.ui.components.ChessAcademyDashboard(
                        user = activeUser,
                        profiles = profiles,
                        selectedCategory = selectedChessCategory,
                        chessAttempts = chessAttempts,
                        onSelectCategory = { category -> viewModel.selectChessCategory(category) },
                        onLaunchChessGame = { cat, gatedAccess ->
                            if (gatedAccess) {
                                // Category launches from the academy always use "lako", whatever
                                // was chosen elsewhere.
                                viewModel.launchGatedChessGame(cat, "lako")
                            } else {
                                viewModel.startChessTopicGame(cat, "lako")
                            }
                            navController.navigate("quiz")
                        },
                        onLaunchChess960 = { startFen ->
                            viewModel.launchChess960Game(startFen)
                            navController.navigate("quiz")
                        },
                        onTriggerCoinsPrompt = { target ->
                            viewModel.triggerInsufficientCoins(target)
                        },
                        onBack = {
                            viewModel.startLearning(navigateBackAfter = false)
                            navController.navigate("select_topic")
                        },
                        avatarDisplayUrl = viewModel.avatarDisplayUrl.collectAsState().value
                    )
                } else {
                    // This redirect pops up to "home" inclusive, which leaves a single fresh home
                    // entry rather than only removing the academy entry.
                    LaunchedEffect(Unit) {
                        navController.navigate("home") {
                            popUpTo("home") { inclusive = true }
                        }
                    }
                }
            }

            // Number game entry screen. Its back action goes home without calling finishGame,
            // unlike the board-based routes.
            composable("moj_broj") {
                val activeUser = currentUser
                if (activeUser != null) {
                    MyNumberScreen(
                        student = activeUser,
                        selectedGrade = activeUser.grade.toIntOrNull() ?: 1,
                        onBack = {
                            navController.navigate("home") {
                                // Same single-home reset as the other back actions.
                                popUpTo("home") { inclusive = true }
                            }
                        },
                        onPlayQuiz = { topic, ageFilter, customCount, timedMode ->
                            viewModel.launchMyNumberGame(
                                topic = topic,
                                ageFilter = ageFilter,
                                customCount = customCount,
                                timedMode = timedMode
                            )
                            navController.navigate("quiz")
                        }
                    )
                } else {
                    // Redirect when there is no user, removing the "moj_broj" entry from the
                    // stack.
                    LaunchedEffect(Unit) {
                        navController.navigate("home") {
                            popUpTo("moj_broj") { inclusive = true }
                        }
                    }
                }
            }

            // The association game reads its own set of flows (questions, index, rewards, coins
            // earned) instead of the quiz ones, and uses finishAsocijacijeGame instead of
            // finishGame. The column, bonus and timed-session answers each go to a separate submit
            // call together with the reward.
            composable("asocijacije") {
                val activeUser = currentUser
                if (activeUser != null) {
                    AsocijacijeScreen(
                        student = activeUser,
                        questions = viewModel.activeAsocijacijeQuestions.collectAsState().value,
                        isGameFinished = viewModel.isAsocijacijeGameFinished.collectAsState().value,
                        currentIndex = viewModel.asocijacijeGameIndex.collectAsState().value,
                        targetQuestions = targetQuestionsCount,
                        currentColumnReward = viewModel.asocijacijeColumnReward.collectAsState().value,
                        bonusReward = viewModel.asocijacijeBonusReward.collectAsState().value,
                        timedSessionReward = viewModel.asocijacijeTimedSessionReward.collectAsState().value,
                        isMuted = isMuted,
                        sessionEarnedCoins = viewModel.asocijacijeSessionEarnedCoins.collectAsState().value,
                        avatarDisplayUrl = viewModel.avatarDisplayUrl.collectAsState().value,
                        onAnswerColumn = { correct, reward -> viewModel.submitAsocijacijeColumn(correct, reward) },
                        onAnswerBonus = { correct, reward -> viewModel.submitAsocijacijeBonus(correct, reward) },
                        onAnswerTimedSession = { correct, reward -> viewModel.submitAsocijacijeTimedSession(correct, reward) },
                        onAdvance = { viewModel.advanceAsocijacijeGame() },
                        onToggleMute = { viewModel.toggleMute(navigateBackAfter = false) },
                        onFinish = {
                            viewModel.finishAsocijacijeGame()
                            navController.navigate("home") {
                                // After finishAsocijacijeGame the stack is reset to one home
                                // entry.
                                popUpTo("home") { inclusive = true }
                            }
                        }
                    )
                } else {
                    // Redirect when there is no user, removing the "asocijacije" entry.
                    LaunchedEffect(Unit) {
                        navController.navigate("home") {
                            popUpTo("asocijacije") { inclusive = true }
                        }
                    }
                }
            }

            // Reached from the dashboard after the daily victory is acknowledged. Practising again
            // prepares the jump to coin tasks before opening the topic board.
            composable("parent_report") {
                val activeUser = currentUser
                if (activeUser != null) {
                    com.example.ui.components.ParentReportScreen(
                        student = activeUser,
                        onBack = {
                            navController.navigate("home") {
                                popUpTo("home") { inclusive = true }
                            }
                        },
                        onPracticeAgain = {
                            viewModel.prepareJumpToTasksForCoins()
                            navController.navigate("select_topic") {
                                // Popping "parent_report" inclusive swaps the report for the topic
                                // board, so back from the board skips the report.
                                popUpTo("parent_report") { inclusive = true }
                            }
                        },
                        avatarDisplayUrl = viewModel.avatarDisplayUrl.collectAsState().value
                    )
                } else {
                    // Redirect when there is no user, removing the "parent_report" entry.
                    LaunchedEffect(Unit) {
                        navController.navigate("home") {
                            popUpTo("parent_report") { inclusive = true }
                        }
                    }
                }
            }
        }

        // Overlay: Insufficient Coins Prompt Modal
        val prompt = insufficientCoinsPrompt
        // Composed after the NavHost in the same Scaffold content, so the prompt appears over
        // whichever route is current. Its avatar uses the user's avatarId when it is non-blank and
        // OWL otherwise, and jumping to tasks pushes "select_topic" without popping anything.
        if (prompt != null) {
            InsufficientCoinsModal(
                prompt = prompt,
                avatarId = currentUser?.avatarId?.takeIf { it.isNotBlank() } ?: AvatarOption.OWL.id,
                currentBalance = currentCoins,
                onJumpToTasks = {
                    viewModel.prepareJumpToTasksForCoins()
                    navController.navigate("select_topic")
                },
                onDismiss = { viewModel.dismissInsufficientCoinsPrompt() }
            )
        }

        // Overlay: App Update Modal
        if (pendingAppUpdate != null) {
            // Shown while the view model holds a pending update; dismissing goes through
            // dismissAppUpdate, and the avatar uses the same OWL fallback as the coins prompt.
            AppUpdateModal(
                pendingAppUpdate,
                currentUser?.avatarId?.takeIf { it.isNotBlank() } ?: AvatarOption.OWL.id,
                viewModel::dismissAppUpdate
            )
        }

    }

}
