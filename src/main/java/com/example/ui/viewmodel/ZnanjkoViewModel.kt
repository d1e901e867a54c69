/*
 * File-private string constants: one store name and thirteen entry keys for the hub choice, audio
 * settings, kliker progress, the saved chess game and the student grade.
 */
package com.example.ui.viewmodel

private const val KEY_ACTIVE_HUB = "active_platform_hub"
private const val KEY_BGM_ENABLED = "bgm_enabled"
private const val KEY_BGM_VOLUME = "bgm_volume"
private const val KEY_KLIKER_AGE_GROUP = "kliker_age_group"
private const val KEY_KLIKER_EQUIPPED_DRESS = "kliker_equipped_dress"
private const val KEY_KLIKER_MARBLES = "kliker_marbles"
private const val KEY_KLIKER_STICKERS = "kliker_stickers"
private const val KEY_KLIKER_UNLOCKED_DRESS = "kliker_unlocked_dress"
/**
 * Flag key that records whether the welcome bonus was granted.
 */
private const val KEY_KLIKER_WELCOME_BONUS = "kliker_welcome_bonus_granted"
private const val KEY_SAVED_CHESS_BOT_ID = "saved_chess_bot_id"
/**
 * The position is stored as a string separately from the bot id under 132's key.
 */
private const val KEY_SAVED_CHESS_FEN = "saved_chess_game_fen"
private const val KEY_SFX_ENABLED = "sfx_enabled"
private const val KEY_STUDENT_GRADE = "student_grade"
/**
 * Changing any value here makes previously saved entries unreachable under the new name.
 */
private const val PREFS_NAME = "znanjko_local_storage"
