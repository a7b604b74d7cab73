package co.valmera.app.utils

/** Reading links the user types. */
object DateUtils {

    private val youtubeId = Regex("""(?:youtu\.be/|youtube\.com/(?:watch\?(?:.*&)?v=|embed/|shorts/|live/|v/))([A-Za-z0-9_-]{11})""")

    /** The 11-character video id of a YouTube link (watch, youtu.be, embed, shorts or live), or null. */
    fun parseYoutubeId(link: String): String? = youtubeId.find(link)?.groupValues?.get(1)
}
