/*
 * Keeps the game's fixed marble amounts, two celebration audio URLs and the complete sticker and
 * dress-up lists as in-memory values. The lists are built once, when the object is first used, and
 * cannot be changed.
 */
package com.example.klikercic

/**
 * The fixed game content: marble rewards and costs, the celebration audio
 * files, the stickers of each album theme and the dress-up items.
 */
object KlikercicCatalog {
    /**
     * Set against STICKER_PACK_COST_MARBLES, three task rewards (3 × 2 = 6) cover one pack with
     * one marble spare.
     */
    const val TASK_REWARD_MARBLES = 2
    const val MEMORY_WIN_REWARD_MARBLES = 3
    const val STICKER_PACK_COST_MARBLES = 5

    /**
     * As const val, both URLs are inlined as literals at every place that uses them.
     */
    const val SOFIJA_BRAVO_AUDIO_URL =
        "https://downloads.example/znanjko/downloads/audio/klikercic/sofija_bravo.mp3"
    const val SOFIJA_OPS_AUDIO_URL =
        "https://downloads.example/znanjko/downloads/audio/klikercic/sofija_ops.mp3"

    /**
     * Six stickers for each of the four themes, 24 in all. Each id starts with a prefix that
     * matches its theme, and no id repeats.
     */
    val allStickers: List<StickerItem> = listOf(
        StickerItem("zoo_lion", StickerAlbumTheme.ZOO, "🦁", "Лав"),
        StickerItem("zoo_elephant", StickerAlbumTheme.ZOO, "🐘", "Слон"),
        StickerItem("zoo_giraffe", StickerAlbumTheme.ZOO, "🦒", "Жирафа"),
        StickerItem("zoo_panda", StickerAlbumTheme.ZOO, "🐼", "Панда"),
        StickerItem("zoo_zebra", StickerAlbumTheme.ZOO, "🦓", "Зебра"),
        StickerItem("zoo_monkey", StickerAlbumTheme.ZOO, "🐒", "Мајмун"),
        StickerItem("space_rocket", StickerAlbumTheme.SPACE, "🚀", "Ракета"),
        StickerItem("space_saturn", StickerAlbumTheme.SPACE, "🪐", "Сатурн"),
        StickerItem("space_astronaut", StickerAlbumTheme.SPACE, "👨‍🚀", "Астронаут"),
        StickerItem("space_moon", StickerAlbumTheme.SPACE, "🌕", "Месец"),
        StickerItem("space_comet", StickerAlbumTheme.SPACE, "☄️", "Комета"),
        StickerItem("space_ufo", StickerAlbumTheme.SPACE, "🛸", "Летећи тањир"),
        StickerItem("ocean_whale", StickerAlbumTheme.OCEAN, "🐳", "Кит"),
        StickerItem("ocean_dolphin", StickerAlbumTheme.OCEAN, "🐬", "Делфин"),
        StickerItem("ocean_octopus", StickerAlbumTheme.OCEAN, "🐙", "Хоботница"),
        StickerItem("ocean_turtle", StickerAlbumTheme.OCEAN, "🐢", "Корњача"),
        StickerItem("ocean_crab", StickerAlbumTheme.OCEAN, "🦀", "Краба"),
        StickerItem("ocean_clownfish", StickerAlbumTheme.OCEAN, "🐠", "Рибица"),
        StickerItem("dino_trex", StickerAlbumTheme.DINOSAURS, "🦖", "Ти-Рекс"),
        StickerItem("dino_sauropod", StickerAlbumTheme.DINOSAURS, "🦕", "Диплодокус"),
        StickerItem("dino_egg", StickerAlbumTheme.DINOSAURS, "🥚", "Дино јаје"),
        StickerItem("dino_volcano", StickerAlbumTheme.DINOSAURS, "🌋", "Вулкан"),
        StickerItem("dino_palm", StickerAlbumTheme.DINOSAURS, "🌴", "Прашума"),
        StickerItem("dino_footprint", StickerAlbumTheme.DINOSAURS, "🐾", "Траг диносауруса"),
    )

    /**
     * Costs run from 5 to 10 marbles. HAT has two items and GLASSES and SHOES one each, so every
     * slot has at least one item.
     */
    val dressUpItems: List<DressUpItem> = listOf(
        DressUpItem("captain_hat", DressUpSlot.HAT, "🧢", "Капа капетана", 6),
        DressUpItem("gold_crown", DressUpSlot.HAT, "👑", "Златна круна", 10),
        DressUpItem("cool_glasses", DressUpSlot.GLASSES, "🕶️", "Супер наочаре", 5),
        DressUpItem("fast_sneakers", DressUpSlot.SHOES, "👟", "Брзе патике", 8),
    )
}
