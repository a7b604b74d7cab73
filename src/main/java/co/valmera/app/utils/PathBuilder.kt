package co.valmera.app.utils

/** The numbered name a downloaded file gets when its plain name is taken: "Promo" with count 2 is "Promo (2)". */
object PathBuilder {

    fun appendCount(name: String, count: Int): String = "$name ($count)"

    fun build(name: String, count: Int): String = appendCount(name, count)
}
