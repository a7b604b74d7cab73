/*
 * Captures the ArrayList<String> type so that Gson can deserialize JSON string lists.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<ArrayList<String>>()
