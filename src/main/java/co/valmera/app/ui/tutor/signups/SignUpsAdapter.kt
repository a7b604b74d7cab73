/*
 * Binds a list of sign-up students into rows that show either a selection checkbox or an options
 * menu, and tracks which students are chosen. Selection works in two modes keyed by student id:
 * with select-all off, selectedContacts lists the rows picked, and with select-all on,
 * excludedContacts lists the rows unpicked. Checkbox taps flow through updateSelection, which
 * edits those maps and then calls updateSelectAllState to tell the listener whether every row now
 * counts as selected. setSelectionEnabled decides what setSelectAll does: when off, setSelectAll
 * switches mode and empties both maps; when on, it keeps the mode and selects or unselects each
 * student in turn.
 */
package co.valmera.app.ui.tutor.signups

import co.valmera.app.ui.base.BasePresenter2 as MvpPresenter
import co.valmera.app.ui.base.MvpView
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.utils.ImageUtils
import co.valmera.app.databinding.ItemSignUpsBinding
import co.valmera.app.utils.DateUtils2
import java.util.HashMap

class SignUpsAdapter @SuppressLint("UseSparseArrays") constructor(
    private val context: Context,
    private val students: ArrayList<SignUpsStudentModel>?,
    private val listener: SignUpsListener?,
    private val presenter: MvpPresenter<MvpView>,
    private var showCheckbox: Boolean
) :
    RecyclerView.Adapter<SignUpsAdapter.StudentViewHolder>() {
    private val inflater: LayoutInflater
    // Students picked one by one while select-all is off
    private val selectedContacts: MutableMap<Int, ContactModel>
    // Students unpicked while select-all is on
    private val excludedContacts: MutableMap<Int, ContactModel>
    /**
     * Mode flag read by updateSelection, updateSelectAllState and bind; only setSelectAll changes
     * it, and only while selectionEnabled is false.
     */
    private var selectAll: Boolean = false
    /**
     * When true, setSelectAll edits per-student entries instead of switching mode.
     */
    private var selectionEnabled: Boolean = false

    init {
        this.inflater = LayoutInflater.from(context)
        this.selectedContacts = HashMap()
        this.excludedContacts = HashMap()
    }

    fun setShowCheckbox(isShow: Boolean) {
        this.showCheckbox = isShow
        notifyDataSetChanged()
    }

    fun setSelectAll(selectAll: Boolean) {
        if (!selectionEnabled) {
            this.selectAll = selectAll
            selectedContacts.clear()
            excludedContacts.clear()
        }
        if (selectionEnabled) {
            // Example: in select-all-off mode, setSelectAll(true) puts every student into
            // selectedContacts, and each call reports to the listener again. Needs students to be
            // non-null.
            for (model in students!!)
                updateSelection(model, selectAll)
        }
        notifyDataSetChanged()
    }

    fun setSelectionEnabled(selectionEnabled: Boolean) {
        this.selectionEnabled = selectionEnabled
        notifyDataSetChanged()
    }

    /**
     * All rows count as selected when no per-student entries exist and the mode is select-all, or
     * when every student id is in selectedContacts and not in excludedContacts. Example: mode off,
     * three students, two checked gives false; checking the third gives true. A null list gives
     * true.
     */
    private fun updateSelectAllState() {
        var res: Boolean = students == null || students.all { model ->
            if (selectedContacts.isEmpty() && excludedContacts.isEmpty()) selectAll
            else if (model.id in selectedContacts && model.id !in excludedContacts) true
            else false
        }
        listener?.onSelectAllChanged(res)
    }

    override fun getItemCount(): Int {
        return students?.size ?: 0
    }

    /**
     * Selecting records an entry only in mode off and drops any exclusion; unselecting records an
     * exclusion only in mode on and drops any pick, so each map holds entries only for its own
     * mode. Entries copy the student's name and mobile.
     */
    private fun updateSelection(model: SignUpsStudentModel, selected: Boolean) {
        if (selected) {
            if (!selectAll && !selectedContacts.containsKey(model.id)) {
                selectedContacts[model.id] = ContactModel(model.name, model.mobile)
            }
            excludedContacts.remove(model.id)
        } else {
            if (selectAll && !excludedContacts.containsKey(model.id)) {
                excludedContacts[model.id] = ContactModel(model.name, model.mobile)
            }
            selectedContacts.remove(model.id)
        }
        updateSelectAllState()
    }

    fun addStudents(list: ArrayList<SignUpsStudentModel>?) {
        // Rechecks the all-selected state, since new rows missing from selectedContacts make it
        // false whenever any per-student entry exists. list must be non-null when students is.
        students?.addAll(list!!)
        updateSelectAllState()
        notifyDataSetChanged()
    }

    fun clearStudents() {
        // Leaves both selection maps as they are.
        students?.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller alter what bind
     * shows.
     */
    fun getSelectedContacts(): MutableMap<Int, ContactModel> {
        return selectedContacts
    }

    fun getExcludedContacts(): MutableMap<Int, ContactModel> {
        return excludedContacts
    }

    override fun onBindViewHolder(holder: StudentViewHolder, position: Int) {
        students?.let { holder.bind(it[position]) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentViewHolder {
        val binding = ItemSignUpsBinding.inflate(inflater, parent, false)
        return StudentViewHolder(binding)
    }

    inner class StudentViewHolder(val binding: ItemSignUpsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            binding.ivProfile?.setOnClickListener {
                // -1 is RecyclerView.NO_POSITION, meaning the row is no longer bound to an item.
                if (absoluteAdapterPosition == -1) return@setOnClickListener
                listener?.onStudentInfoClicked(students!![absoluteAdapterPosition])
            }
            // The model's selected flag and the maps are updated only when a listener exists;
            // without one, taps change the box but nothing is recorded.
            binding.checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (listener != null) {
                    if (absoluteAdapterPosition != -1) {
                        students!![absoluteAdapterPosition].selected = isChecked
                        updateSelection(students!![absoluteAdapterPosition], isChecked)
                    }
                }
            }
            binding.ivOptions.setOnClickListener {
                if (absoluteAdapterPosition == -1) return@setOnClickListener
                val popup = PopupMenu(context, binding.ivOptions)
                popup.inflate(co.valmera.app.R.menu.menu_sign_ups)
                // Each permission-gated item is shown and enabled only when its data-manager
                // permission passes ViewUtils.isTrue; otherwise it is hidden and disabled.
                if (ViewUtils.isTrue(presenter.getDataManager().getAddToBatchPermission())) {
                    popup.menu.findItem(R.id.item_add_to_batch).setEnabled(true).setVisible(true)
                } else {
                    popup.menu.findItem(R.id.item_add_to_batch).setEnabled(false).setVisible(false)
                }
                if (ViewUtils.isTrue(presenter.getDataManager().getAddToEnquiryPermission())) {
                    popup.menu.findItem(R.id.item_add_to_enquiry).setEnabled(true).setVisible(true)
                } else {
                    popup.menu.findItem(R.id.item_add_to_enquiry).setEnabled(false).setVisible(false)
                }
                // Returns true for the five handled item ids and false for any other item or a
                // null student list; the student is looked up from absoluteAdapterPosition at
                // click time.
                popup.setOnMenuItemClickListener { item ->
                    return@setOnMenuItemClickListener students?.let {
                        if (item.itemId == R.id.item_add_to_batch) {
                            listener?.onAddToBatch(it[absoluteAdapterPosition])
                            true
                        } else if (item.itemId == R.id.item_call) {
                            listener?.onCallStudent(it[absoluteAdapterPosition])
                            true
                        } else if (item.itemId == R.id.item_msg) {
                            listener?.onMessageStudent(it[absoluteAdapterPosition])
                            true
                        } else if (item.itemId == R.id.item_edit) {
                            listener?.onEditStudent(it[absoluteAdapterPosition])
                            true
                        } else if (item.itemId == R.id.item_add_to_enquiry) {
                            listener?.onAddToEnquiry(it[absoluteAdapterPosition])
                            true
                        } else {
                            false
                        }
                    } ?: false
                }
                popup.show()
            }
        }

        fun bind(user: SignUpsStudentModel) {
            ImageUtils.loadImage(binding.ivProfile, user.imageUrl, user.name)
            binding.tvName.text = user.name
            if (ViewUtils.isTrue(user.isNew)) {
                binding.tvNew.visibility = View.VISIBLE
            } else {
                binding.tvNew.visibility = View.GONE
            }
            if (user.createdDate == null) {
                binding.tvDate.visibility = View.GONE
            } else {
                binding.tvDate.visibility = View.VISIBLE
                // Reformats a timestamp in the UTC pattern below into DateUtils2.DATE_FORMAT; rows
                // without a createdDate hide the date field.
                binding.tvDate.text =
                    DateUtils2.convertDateFormat(
                        user.createdDate,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        DateUtils2.DATE_FORMAT
                    )
            }
            try {
                binding.tvMobile.text = user.mobile
            } catch (e: Exception) {
                binding.tvMobile.text = user.mobile
                e.printStackTrace()
            }
            // The checkbox and the options menu never show together: checkbox mode hides the menu,
            // and the other mode hides the checkbox.
            if (showCheckbox) {
                binding.checkboxContainer.visibility = View.VISIBLE
                binding.ivOptions.visibility = View.GONE
            } else {
                binding.checkboxContainer.visibility = View.GONE
                binding.ivOptions.visibility = View.VISIBLE
            }
            // Evaluates as (selectAll and not excluded) or picked. Example: mode on with id 5
            // excluded gives unchecked; mode off with id 5 in selectedContacts gives checked.
            // Setting isChecked also fires the listener from init when the value changes, which
            // reruns updateSelection for this row.
            binding.checkbox.isChecked =
                selectAll && user.id !in excludedContacts.keys || user.id in selectedContacts
            if (user.descriptionText != null) {
                binding.tvDescription.visibility = View.VISIBLE
                binding.tvDescription.text = user.descriptionText
            } else {
                binding.tvDescription.visibility = View.GONE
            }
        }
    }

    interface SignUpsListener {
        /**
         * Called after every selection change and after addStudents, with whether all rows count
         * as selected.
         */
        fun onSelectAllChanged(selected: Boolean)
        fun onStudentInfoClicked(student: SignUpsStudentModel)
        fun onAddToBatch(student: SignUpsStudentModel)
        fun onCallStudent(student: SignUpsStudentModel)
        fun onEditStudent(student: SignUpsStudentModel)
        fun onMessageStudent(student: SignUpsStudentModel)
        fun onAddToEnquiry(user: SignUpsStudentModel)
    }
}
