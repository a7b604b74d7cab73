package co.valmera.app.ui.antmedia.ui.session.activities

import kq.a_2

/**
 * The empty subclass keeps ArrayList<String> as its supertype's type argument, which reflection
 * can still read after erasure.
 */
class StringListTypeToken : a_2<ArrayList<String>>()
