/*
 * Sets up the fees tests on top of TestSupport. startSignedIn prepares the stub server and a
 * premium tutor. storeStructure and storeRecord insert fee data for tutor 201 straight into
 * server.store, so a test can seed data before opening the screen that loads it. createStructure
 * instead makes a structure by clicking through the real screens. The store helpers return the
 * JsonObject that insert gives back, and tests read its "id" from it.
 */
package co.valmera.app.fees

import co.valmera.app.TestSupport
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity
import co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity
import co.valmera.app.ui.tutor.feemanagement.structure.installments.StructureInstallmentsActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signs the seeded tutor (201) in against a stub server on the config's port, his premium plan paid. */
open class FeesTestSupport : TestSupport() {

    /**
     * Tests that need an unpaid plan or a student sign-in do not use this; they call startServer
     * and signIn themselves, as PaymentsTest does.
     */
    fun startSignedIn() {
        startServer()
        signIn(201)
        setPremium(201, 1)
    }

    /** A structure of tutor 201 as the structure screens would have saved it. */
    fun storeStructure(name: String, amounts: List<Int>, taxType: Int = 0): JsonObject {
        val structure = JsonObject().apply {
            addProperty("tutorId", 201)
            addProperty("name", name)
            // The structure's amount is the sum of its instalments: listOf(5000, 5000) stores
            // 10000 with two instalments.
            addProperty("amount", amounts.sum())
            addProperty("taxType", taxType)
            addProperty("autoStructure", 1)
            addProperty("ezEMIAllowed", 0)
            add("instalments", JsonArray().apply {
                amounts.forEachIndexed { i, a ->
                    add(JsonObject().apply {
                        addProperty("amount", a)
                        addProperty("trigger", "NUMBER_OF_MONTHS_AFTER_DOJ")
                        // triggerValue is the instalment's index, so listOf(5000, 5000) gives the
                        // values 0 and 1 under the NUMBER_OF_MONTHS_AFTER_DOJ trigger.
                        addProperty("triggerValue", i)
                    })
                }
            })
        }
        // Returns what insert gives back, which carries the "id" that StructuresListTest compares
        // after a delete.
        return server.store.insert("feeStructures", structure)
    }

    /** A fee record of tutor 201 for one student, one instalment per (amount, yyyy-MM-dd due date), none paid. */
    fun storeRecord(name: String, studentId: Long, instalments: List<Pair<Int, String>>): JsonObject =
        server.store.insert("feeRecords", JsonObject().apply {
            addProperty("tutorId", 201)
            addProperty("name", name)
            addProperty("taxType", 0)
            // studentId is stored as a one-element array, not as a plain number.
            add("studentId", JsonArray().apply { add(studentId) })
            add("instalments", JsonArray().apply {
                instalments.forEach { (amount, due) ->
                    add(JsonObject().apply {
                        // Each instalment's id comes from first inserting an empty feeInstalments
                        // row, so the record refers to ids the store issued.
                        addProperty("id", server.store.insert("feeInstalments", JsonObject()).get("id").asLong)
                        addProperty("discountedAmount", amount)
                        // Dates become midnight UTC timestamps: "2020-01-10" is stored as
                        // "2020-01-10T00:00:00.000Z".
                        addProperty("dueDate", "${due}T00:00:00.000Z")
                        addProperty("isPaid", 0)
                        addProperty("isActive", 1)
                    })
                }
            })
        })

    /** A structure of [amount] in [count] instalments, made as the tutor makes one from the structures list. */
    fun createStructure(name: String, amount: Int, count: Int) {
        // Robolectric does not launch started activities by itself. Each next screen is therefore
        // built from the intent popped off the previous screen's shadow.
        val list = Robolectric.buildActivity(StructuresSettingsActivity::class.java).setup().get()
        list.binding.addStructureButton.performClick()
        val open = shadowOf(list).nextStartedActivityForResult
        val form = Robolectric.buildActivity(FeeStructureActivity::class.java, open.intent).setup().get()
        // Typing starts only once taxPercent is non-null and feeSettingsId is no longer -1.
        waitFor { form.taxPercent != null && form.feeSettingsId != -1 }
        form.binding.etStructureName.setText(name)
        form.binding.etFeeAmount.setText(amount.toString())
        form.binding.etInstallments.setText(count.toString())
        form.binding.btnCreateInstallments.performClick()
        val next = shadowOf(form).nextStartedActivityForResult
        // The instalments screen is built from the intent that btnCreateInstallments started, then
        // saved as it comes.
        val instalments = Robolectric.buildActivity(StructureInstallmentsActivity::class.java, next.intent).setup().get()
        instalments.binding.btnSave.performClick()
        // Saving is done once the instalments screen finishes; its result is not passed back to
        // the form or to the list.
        waitFor { instalments.isFinishing }
    }
}
