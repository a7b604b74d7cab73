package co.valmera.app.fees

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.data.model.payments.structure.FeeStructureModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresAdapter
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresPresenter
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresView
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Hosts the structures list the way StructuresSettingsActivity does (that screen waits for FeeStructureActivity):
 * load on start, delete from a row, the row goes once the server confirms, a failed load closes the screen.
 */
class StructuresHostActivity : BaseActivity(), StructuresView, StructuresAdapter.StructureActionListener {
    lateinit var presenter: StructuresPresenter<StructuresView>
    lateinit var adapter: StructuresAdapter
    lateinit var list: RecyclerView
    var edited: FeeStructure? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = StructuresPresenter(baseApplication.dataManager, SchedulerProvider(), CompositeDisposable())
        presenter.attachView(this)
        adapter = StructuresAdapter(this, ArrayList(), this)
        list = RecyclerView(this).also { it.layoutManager = LinearLayoutManager(this); it.adapter = adapter }
        setContentView(list)
        presenter.fetchStructures(presenter.retryCount)
    }

    override fun onStructuresLoaded(feeStructureModel: FeeStructureModel) {
        adapter.clearStructures()
        adapter.addStructures(feeStructureModel.structures)
    }

    override fun onStructuresLoadError() = finish()

    override fun onStructureDeleted(structureId: Int) = adapter.removeStructure(structureId)

    override fun onEditStructure(structure: FeeStructure) {
        edited = structure
    }

    override fun onDeleteStructure(structure: FeeStructure) = presenter.deleteStructure(structure.id, presenter.retryCount)
}

@RunWith(RobolectricTestRunner::class)
class StructuresListTest : FeesTestSupport() {

    @Before
    fun setUp() = startSignedIn()

    private fun open() = Robolectric.buildActivity(StructuresHostActivity::class.java).setup().get()

    private fun StructuresHostActivity.row(i: Int): StructuresAdapter.StructureViewHolder {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        return list.findViewHolderForAdapterPosition(i) as StructuresAdapter.StructureViewHolder
    }

    @Test
    fun listShowsTheTutorsStructuresAndDeleteRemovesOne() {
        app.dataManager.setCurrencySymbol("₹")
        storeStructure("Term fee", listOf(5000, 5000))
        val yearly = storeStructure("Yearly", listOf(12000))
        val screen = open()
        waitFor { screen.adapter.itemCount == 2 }

        val first = screen.row(0).binding
        assertEquals("Term fee", first.nameText.text.toString())
        assertEquals("₹10,000 in 2 instalments", first.amountText.text.toString())
        assertEquals("Auto fee structure: on", first.autoStructureText.text.toString())

        screen.row(0).binding.editButton.performClick()
        assertEquals("Term fee", screen.edited!!.name)

        screen.row(0).binding.deleteButton.performClick()
        waitFor { screen.adapter.itemCount == 1 }
        assertEquals("Yearly", screen.row(0).binding.nameText.text.toString())
        assertEquals(listOf(yearly.get("id").asInt), server.store.find("feeStructures", null).map { it.get("id").asInt })
    }

    @Test
    fun anotherTutorsStructuresAreNotListedNorDeletable() {
        val theirs = storeStructure("Theirs", listOf(3000)).apply { addProperty("tutorId", 999) }
        val screen = open()
        screen.presenter.deleteStructure(theirs.get("id").asInt, -1)
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertEquals(0, screen.adapter.itemCount)
        assertEquals(1, server.store.find("feeStructures", null).size)
    }

    @Test
    fun aFailedLoadClosesTheScreen() {
        server.stop()
        val screen = open()
        waitFor { screen.isFinishing }
        assertTrue(screen.isFinishing)
    }
}
