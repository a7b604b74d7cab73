/*
 * Lists the subcategories of a parent category whose id arrives under PARAM_ONE, with text search
 * and deep-link navigation on click. onCreate continues only when that id is present and not -1;
 * otherwise it backs out. It then sets up the toolbar, injects the presenter, creates the list
 * (asking the presenter for the parent's categories) and wires search. The presenter reports back
 * through showCategories and setProgressVisibility. Typed text passes through a PublishSubject and
 * a 750 ms debounce into the adapter's filter, and the subscription is disposed in onDestroy.
 */
package co.valmera.app.ui.common.videostore.categoryListing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import co.valmera.app.databinding.ActivityCategoryListingBinding
import javax.inject.Inject
import co.valmera.app.utils.DeeplinkNavigator
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class CategoryListingActivity : BaseActivity(), CategoryListingView, CategoryAdapter.OnCategoryClickListener {

    @Inject
    lateinit var presenter: CategoryListingPresenter<CategoryListingView>

    /**
     * Created in setupRecyclerView; until then the safe calls make showCategories and filtering do
     * nothing.
     */
    private var adapter: CategoryAdapter? = null
    private lateinit var binding: ActivityCategoryListingBinding

    /**
     * Bridges the EditText's TextWatcher into the Rx debounce chain built in setupSearch.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Stays null when onCreate takes the back-out branch, so the dispose call in onDestroy is
     * skipped.
     */
    private var disposable: Disposable? = null

    companion object {
        const val PARAM_ONE = "PARAM_ONE"
        const val PARAM_CLICKED_SOURCE = "PARAM_CLICKED_SOURCE"

        /**
         * A null parentCategory still adds the key, but getIntExtra then yields -1, so the screen
         * backs out.
         */
        fun newIntent(context: Context, parentCategory: Int?, clickedSource: String?): Intent {
            val intent = Intent(context, CategoryListingActivity::class.java)
                    .putExtra(PARAM_ONE, parentCategory)
            // The source is added only when non-empty, so onCategoryClicked can rely on hasExtra
            // to mean a usable value.
            if (ViewUtils.isNotEmpty(clickedSource)) {
                intent.putExtra(PARAM_CLICKED_SOURCE, clickedSource)
            }
            return intent
        }
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCategoryListingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both a missing key and the sentinel -1 send the user back without building the screen.
        if (intent.hasExtra(PARAM_ONE) && intent.getIntExtra(PARAM_ONE, -1) != -1) {
            setupToolbar()
            injectPresenter()
            // This runs after injectPresenter so the isInitialized check passes; swapping the two
            // calls would skip the fetch.
            setupRecyclerView()
            setupSearch()
        } else {
            onBackPressed()
        }
    }

    /**
     * Only VISIBLE shows the bar; any other value, including INVISIBLE, collapses it to GONE.
     */
    override fun setProgressVisibility(isVisible: Int) {
        if (isVisible == View.VISIBLE) {
            binding.progressBar.visibility = View.VISIBLE
        } else {
            binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * A null response or a null list leaves the adapter's current contents unchanged.
     */
    override fun showCategories(response: GetCategoryResponseModel.CategoryList?) {
        response?.let {
            it.categoryList?.let { categoryList -> adapter?.updateList(categoryList) }
        }
    }

    private fun injectPresenter() {
        getActivityComponent()?.inject(this)
        presenter.attachView(this)
    }

    private fun setupSearch() {
        searchSubject = PublishSubject.create<String>()

        // Every keystroke emits, and the debounce keeps only the last one; typing "ma" then "mat"
        // within 750 ms filters once, by "mat".
        binding.searchLayout.etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Input is trimmed, so "  math " is emitted as "math" and whitespace-only input
                // becomes "".
                searchSubject?.onNext(charSequence.toString().trim())
            }

            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // Typed queries are debounced before the adapter filters the list
        disposable = searchSubject
                ?.debounce(750, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ query ->
                    if (query == "") {
                        adapter?.filter?.filter("")
                    } else {
                        adapter?.filter?.filter(query)
                    }
                }) { obj: Throwable -> obj.printStackTrace() }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(getString(R.string.all_categories_and_subcategories))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupRecyclerView() {
        if (::presenter.isInitialized) {
            // Uses the same parent id that onCreate already checked against -1.
            presenter.fetchCategories(intent.getIntExtra(PARAM_ONE, -1))
        }
        // Starts with empty lists, which showCategories fills once the presenter responds.
        adapter = CategoryAdapter(ArrayList(), ArrayList(), this)
        binding.rvCategories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.rvCategories.adapter = adapter
        binding.searchLayout.etSearch.setHint(getString(R.string.search_category_here))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow behaves exactly like the system back action.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCategoryClicked(category: GetCategoryResponseModel.Category) {
        // The click source is written onto the category's deeplink only if the extra exists and is
        // non-empty; otherwise the deeplink keeps its own value.
        if (intent.hasExtra(PARAM_CLICKED_SOURCE)) {
            if (ViewUtils.isNotEmpty(intent.getStringExtra(PARAM_CLICKED_SOURCE))) {
                category.deeplink?.clickSource = intent.getStringExtra(PARAM_CLICKED_SOURCE)
            }
        }
        // A category without a deeplink does nothing when clicked.
        category.deeplink?.let {
            DeeplinkNavigator.openDeeplink(this, it)
        }
    }
}
