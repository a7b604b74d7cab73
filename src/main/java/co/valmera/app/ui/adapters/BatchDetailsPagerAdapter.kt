package co.valmera.app.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Tabs of fragments with their titles, in the order added. */
class BatchDetailsPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    fun addFragment(fragment: Fragment?, title: String?) {
        fragment ?: return
        fragments.add(fragment)
        titles.add(title.orEmpty())
    }

    /** Adds a page whose title came before it through addTitle; a page that could not be made leaves out its title too. */
    fun addFragment(fragment: Fragment?) {
        if (fragment != null) fragments.add(fragment) else titles.removeAt(fragments.size)
    }

    fun addTitle(title: String?) {
        titles.add(title.orEmpty())
    }

    /** Replaces the shown titles (e.g. with counts) and refreshes the tabs. */
    fun setTitles(newTitles: List<String>) {
        titles.clear()
        titles.addAll(newTitles)
        notifyDataSetChanged()
    }

    /** The page position of a title, which FragmentPagerAdapter uses as the page's item id. */
    fun getFragmentKey(title: String?): Int = titles.indexOf(title.orEmpty())

    /** The page position of a title; for a title not yet added, the position its page takes when added next. */
    fun positionOf(title: String?): Int = titles.indexOf(title.orEmpty()).takeIf { it >= 0 } ?: fragments.size

    /** The page position of a title, -1 when no page has it. */
    fun getTabPosition(title: String?): Int = titles.indexOf(title)

    /** The position the page of a key takes when it is added next. */
    fun getPosition(key: String?): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]

    fun getFragment(position: Int): Fragment? = fragments.getOrNull(position)

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    companion object {
        /** The page fragment a FragmentPagerAdapter on viewId already added at position, if the manager holds it. */
        @JvmStatic
        fun findFragment(fm: FragmentManager, viewId: Int, position: Int): Fragment? =
            fm.findFragmentByTag("android:switcher:$viewId:$position")

        @JvmStatic
        fun getFragment(fm: FragmentManager, viewId: Int, position: Int): Fragment? = findFragment(fm, viewId, position)
    }
}
