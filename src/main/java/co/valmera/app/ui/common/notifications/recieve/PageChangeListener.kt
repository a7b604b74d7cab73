package co.valmera.app.ui.common.notifications.recieve

import androidx.viewpager.widget.ViewPager

/** The panel's pager listener: the pager's own, with nothing added. */
typealias PageChangeListener = ViewPager.SimpleOnPageChangeListener
