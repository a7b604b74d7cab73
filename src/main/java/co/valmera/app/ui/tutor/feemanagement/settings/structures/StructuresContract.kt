/*
 * Declares the contract for the fee-structures list: the presenter fetches a tutor's structures or
 * deletes one, and reports back through the view's load, load-error and deleted callbacks.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures

import co.valmera.app.data.model.payments.structure.FeeStructureModel
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.ui.base.MvpView

/** The fee-structures list as its presenter sees it. */
interface StructuresView : MvpView {
    fun onStructuresLoaded(feeStructureModel: FeeStructureModel)
    fun onStructuresLoadError()
    fun onStructureDeleted(structureId: Int)
}

interface StructuresPresenterContract<V : StructuresView> : BasePresenter2<V> {
    fun fetchStructures(tutorId: Int)
    fun deleteStructure(id: Int, tutorId: Int)
}
