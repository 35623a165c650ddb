package com.ixremex.stubs.videoservice

/**
 * The titles the video-service replacement knows. Every entry plays the same shipped media
 * (stubs/media), at the [qualities] it lists; an entry without qualities has no streams.
 * "music" is in 13 titles (two pages), "cat" in 3, "piano" in 2; "zebra" in none.
 */
data class CatalogueEntry(
    val id: String,
    val title: String,
    val artist: String,
    val qualities: List<String> = Catalogue.QUALITIES
)

/**
 * The catalogue and the media files each quality maps onto.
 */
object Catalogue {
    val QUALITIES = listOf("144p", "240p", "360p")

    /** Length of every shipped clip in milliseconds. */
    const val DURATION_MS = 2000L

    const val AUDIO_FILE = "audio.m4a"
    const val THUMB_FILE = "thumb.jpg"

    /** Video-only file of a quality. */
    fun videoFile(quality: String) = "video_$quality.mp4"

    /** File with audio of a quality, null when none is shipped. */
    fun withAudioFile(quality: String) = if (quality == "144p" || quality == "360p") "video_${quality}_audio.mp4" else null

    val entries = listOf(
        CatalogueEntry("v01", "Relaxing piano music for sleep", "Calm Keys"),
        CatalogueEntry("v02", "Jazz music live at the harbor", "Blue Harbor Trio"),
        CatalogueEntry("v03", "Lofi music to study and relax", "Desk Lamp"),
        CatalogueEntry("v04", "Guitar music lesson for beginners", "String Theory", listOf("144p", "240p")),
        CatalogueEntry("v05", "Morning music with birds and rain", "Green Valley"),
        CatalogueEntry("v06", "Classical music: the best of Mozart", "Old Masters"),
        CatalogueEntry("v07", "Workout music mix", "Fit Beats"),
        CatalogueEntry("v08", "Piano music cover of a famous theme", "Calm Keys"),
        CatalogueEntry("v09", "Music video: summer road trip", "Sunny Days"),
        CatalogueEntry("v10", "Ambient music for focus", "Deep Space"),
        CatalogueEntry("v11", "Electronic dance music festival", "Night Pulse"),
        CatalogueEntry("v12", "Country music on the porch", "Dusty Boots", listOf("144p", "360p")),
        CatalogueEntry("v13", "Retro music from arcade games", "Pixel Sound"),
        CatalogueEntry("v14", "Funny cat compilation", "Pet Corner"),
        CatalogueEntry("v15", "Cat and dog best friends", "Pet Corner"),
        CatalogueEntry("v16", "How to cook pasta in ten minutes", "Quick Kitchen"),
        CatalogueEntry("v17", "Street food tour at the night market", "Food Walks"),
        CatalogueEntry("v18", "Mountain bike trail ride", "Trail Riders", listOf("240p", "360p")),
        CatalogueEntry("v19", "Ocean waves at sunset", "Green Valley"),
        CatalogueEntry("v20", "Learn Kotlin in one hour", "Code Class"),
        CatalogueEntry("v21", "Football highlights of the week", "Goal Line"),
        CatalogueEntry("v22", "Drawing a cat step by step", "Sketch Book"),
        CatalogueEntry("v23", "Space documentary: the moon landing", "Deep Space"),
        CatalogueEntry("v24", "Rainy night city walk", "Food Walks"),
        CatalogueEntry("v25", "Locked live stream", "Private Channel", emptyList())
    )

    fun find(id: String) = entries.firstOrNull { it.id == id }

    /** Entries whose title holds every word of [query] (case-insensitive, whole words). */
    fun search(query: String): List<CatalogueEntry> {
        val wanted = words(query)
        if (wanted.isEmpty()) return emptyList()
        return entries.filter { words(it.title).containsAll(wanted) }
    }

    private fun words(text: String) =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()
}
