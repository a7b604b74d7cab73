/*
 * Lists the organisation's users by name in a plain RecyclerView and removes one after a
 * confirmation. load fetches the users and replaces the list contents, and the adapter reads that
 * same list. A successful delete calls load again, so the screen shows the server's list after
 * each change. All requests sit in one CompositeDisposable that onDestroy disposes.
 */
package co.valmera.app.ui.tutor.deleteuser

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The organisation's registered users, for its owner: a tap on one asks, then removes them from the organisation. */
class DeleteUserActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private val users = ArrayList<JsonObject>()
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.reg_users)
        list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@DeleteUserActivity) }
        setContentView(list)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Each row captures its own user object in the click listener, so the dialog acts
                // on the user shown in that row.
                val user = users[position]
                (holder.itemView as TextView).text = user.get("name")?.asString
                holder.itemView.setOnClickListener { confirmDelete(user) }
            }

            override fun getItemCount() = users.size
        }
        load()
    }

    private val dataManager get() = (application as ValmeraApplication).dataManager

    private fun load() {
        disposables.add(dataManager.getOrgUsers().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                users.clear()
                // The list was cleared just above, so a reload after a delete replaces the rows
                // instead of appending; a response without a data array leaves the list empty.
                response.getAsJsonArray("data")?.forEach { users.add(it.asJsonObject) }
                list.adapter?.notifyDataSetChanged()
            }, { onError(it.message) }))
    }

    private fun confirmDelete(user: JsonObject) {
        // The list is not changed locally on removal; only a successful delete reloads it from the
        // server, and a failure shows the error.
        AlertDialog.Builder(this).setMessage(getString(R.string.remove_user_from_org, user.get("name")?.asString))
            .setPositiveButton(R.string.remove) { _, _ ->
                disposables.add(dataManager.deleteOrgUser(user.get("id").asInt).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({ load() }, { onError(it.message) }))
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
