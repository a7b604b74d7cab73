/*
 * Supplies ViewPager pages, each an inflated layout showing the drawable resource at the same
 * position in the list. The page root is both added to the container and returned as the page key,
 * which is why isViewFromObject compares by identity and destroyItem casts the key back to a View.
 */
package co.valmera.app.ui.common.signup.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import co.valmera.app.databinding.ItemOnboardingPageBinding

/** The onboarding pages: one illustration each. */
class ConceptDiffAdapter(private val context: Context, private val illustrations: ArrayList<Int>) : PagerAdapter() {

    override fun getCount() = illustrations.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = ItemOnboardingPageBinding.inflate(LayoutInflater.from(context), container, false)
        page.ivIllustration.setImageResource(illustrations[position])
        container.addView(page.root)
        return page.root
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
