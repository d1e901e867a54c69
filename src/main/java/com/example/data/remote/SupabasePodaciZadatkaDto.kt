package com.example.data.remote

/**
 * Task data received from Supabase. Every field except [pitanje] has a default value.
 */
data class SupabasePodaciZadatkaDto(
    val pitanje: String,
    val opcije: List<String> = emptyList(),
    val elementiZaKlik: List<String> = emptyList(),
    val tacanOdgovor: List<String> = emptyList(),
    val tacanOdgovorIndeksi: List<Int> = emptyList(),
    val hint: String = "",
    val objasnjenje: String = "",
    val fen: String? = null,
    val audioUrl: String? = null,
    val celebrationAudioUrl: String? = null,
    val trazeniBroj: Int? = null,
    val ponudjeniBrojevi: List<Int> = emptyList(),
    val prviKorakHint: String = "",
    val tacanIzraz: String = "",
    // Raw JSON of the task data.
    val rawPodaciJson: String = ""
)
