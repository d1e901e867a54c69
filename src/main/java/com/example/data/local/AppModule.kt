/*
 * Defines the app's four sections, each with a string id and a Cyrillic title and subtitle for
 * display.
 */
package com.example.data.local

enum class AppModule(
    val id: String,
    val titleCyrillic: String,
    val subtitleCyrillic: String
) {
    LEARN("learn", "НАУЧИ", "Дигитални учитељ кроз приче и картице"),
    QUIZ("quiz", "ПРОВЕРИ ЗНАЊЕ", "Интерактивни квиз полигон"),
    COMPETITION("competition", "ДОДАТНО ЗНАЊЕ", "Такмичарски полигон 2× поени"),
    REMEDIAL("remedial", "ДОПУНСКА НАСТАВА", "Персонализовани пут до оцене")
}
