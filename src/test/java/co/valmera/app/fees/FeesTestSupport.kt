package co.valmera.app.fees

import co.valmera.app.TestSupport
import com.google.gson.JsonObject

/** Signs the seeded tutor (201) in against a stub server on the config's port. */
open class FeesTestSupport : TestSupport() {

    fun startSignedIn() {
        startServer()
        signIn(201)
    }

    /** A structure of tutor 201 as the structure screens would have saved it. */
    fun storeStructure(name: String, amounts: List<Int>, taxType: Int = 0): JsonObject {
        val structure = JsonObject().apply {
            addProperty("tutorId", 201)
            addProperty("name", name)
            addProperty("amount", amounts.sum())
            addProperty("taxType", taxType)
            addProperty("autoStructure", 1)
            addProperty("ezEMIAllowed", 0)
            add("instalments", com.google.gson.JsonArray().apply {
                amounts.forEachIndexed { i, a ->
                    add(JsonObject().apply {
                        addProperty("amount", a)
                        addProperty("trigger", "NUMBER_OF_MONTHS_AFTER_DOJ")
                        addProperty("triggerValue", i)
                    })
                }
            })
        }
        return server.store.insert("feeStructures", structure)
    }

    /** A fee record of tutor 201 for one student, one instalment per (amount, yyyy-MM-dd due date), none paid. */
    fun storeRecord(name: String, studentId: Long, instalments: List<Pair<Int, String>>): JsonObject =
        server.store.insert("feeRecords", JsonObject().apply {
            addProperty("tutorId", 201)
            addProperty("name", name)
            addProperty("taxType", 0)
            add("studentId", com.google.gson.JsonArray().apply { add(studentId) })
            add("instalments", com.google.gson.JsonArray().apply {
                instalments.forEach { (amount, due) ->
                    add(JsonObject().apply {
                        addProperty("id", server.store.insert("feeInstalments", JsonObject()).get("id").asLong)
                        addProperty("discountedAmount", amount)
                        addProperty("dueDate", "${due}T00:00:00.000Z")
                        addProperty("isPaid", 0)
                        addProperty("isActive", 1)
                    })
                }
            })
        })

    /** A structure of [amount] in [count] instalments, made as the tutor makes one from the structures list. */
    fun createStructure(name: String, amount: Int, count: Int) {
        val list = org.robolectric.Robolectric.buildActivity(co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity::class.java).setup().get()
        list.binding.addStructureButton.performClick()
        val open = org.robolectric.Shadows.shadowOf(list).nextStartedActivityForResult
        val form = org.robolectric.Robolectric.buildActivity(co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity::class.java, open.intent).setup().get()
        waitFor { form.taxPercent != null && form.feeSettingsId != -1 }
        form.binding.etStructureName.setText(name)
        form.binding.etFeeAmount.setText(amount.toString())
        form.binding.etInstallments.setText(count.toString())
        form.binding.btnCreateInstallments.performClick()
        val next = org.robolectric.Shadows.shadowOf(form).nextStartedActivityForResult
        val instalments = org.robolectric.Robolectric.buildActivity(co.valmera.app.ui.tutor.feemanagement.structure.installments.StructureInstallmentsActivity::class.java, next.intent).setup().get()
        instalments.binding.btnSave.performClick()
        waitFor { instalments.isFinishing }
    }
}
