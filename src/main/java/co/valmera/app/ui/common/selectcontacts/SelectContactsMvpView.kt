package co.valmera.app.ui.common.selectcontacts

import co.valmera.app.ui.base.MvpView

/** The contacts picker as its presenter sees it. */
interface SelectContactsMvpView : MvpView
