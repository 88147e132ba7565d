package dev.privalix.phovue

/**
 * One search result: media with optional text, span, model and score.
 */
data class Hit(
    val media: Media,
    val text: String = "",
    val start: Long = 0,
    val end: Long = 0,
    val model: String = "",
    val score: Double = 0.0,
)
