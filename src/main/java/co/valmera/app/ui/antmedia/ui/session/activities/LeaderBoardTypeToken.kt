/*
 * Captures the generic type ArrayList<String> so Gson can deserialize JSON string lists.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.reflect.TypeToken

class LeaderBoardTypeToken : TypeToken<ArrayList<String>>()
