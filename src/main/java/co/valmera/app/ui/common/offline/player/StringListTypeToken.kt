/*
 * Captures ArrayList<String> as a Gson type token for generic deserialization.
 */
package co.valmera.app.ui.common.offline.player

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<ArrayList<String>>()
