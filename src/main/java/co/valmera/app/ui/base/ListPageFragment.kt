package co.valmera.app.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A home page that lists rows fetched from the server (batches, courses): one text row each, which opens what it
 * names when tapped. It loads when the pager first shows it and again on refresh.
 */
abstract class ListPageFragment : BaseFragment() {

    protected var rows: LinearLayout? = null
    private val disposables = CompositeDisposable()

    val dataManager: DataManager get() = (requireActivity().application as ValmeraApplication).dataManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply {
            addView(LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL; rows = this })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    /** Shows the rows [call] answers, each with its text and its click. */
    protected fun <T : Any> show(call: Single<T>, toRows: (T) -> List<Pair<String, () -> Unit>>) {
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showRows(toRows(it)) }, { onError(it.message) }))
    }

    protected fun showRows(list: List<Pair<String, () -> Unit>>) {
        val layout = rows ?: return
        layout.removeAllViews()
        if (list.isEmpty()) layout.addView(TextView(layout.context).apply { setText(R.string.nothing_to_show) })
        for ((text, click) in list) {
            layout.addView(TextView(layout.context).apply {
                this.text = text
                setPadding(32, 32, 32, 32)
                setOnClickListener { click() }
            })
        }
    }

    /** Loads the list again (after a change made elsewhere). */
    fun refreshList() = onRetry()

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
