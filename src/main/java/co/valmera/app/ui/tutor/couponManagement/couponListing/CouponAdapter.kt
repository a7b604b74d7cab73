/*
 * Displays coupons in a RecyclerView and passes row and menu taps to a CouponActionListener.
 * setCoupons replaces the list for a new search or refresh, and addCoupons appends a later page.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.databinding.ItemCouponBinding
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingModel
import co.valmera.app.utils.ImageUtils

/** The coupon list: title, code, discount and status; a row opens the coupon, its menu icon the actions sheet. */
class CouponAdapter(private val listener: CouponActionListener) : RecyclerView.Adapter<CouponAdapter.Holder>() {
    private val coupons = ArrayList<CouponListingModel>()

    interface CouponActionListener {
        fun onShowCouponActions(couponListingModel: CouponListingModel)
        fun onCouponClicked(couponListingModel: CouponListingModel)
    }

    /**
     * A null list empties the screen, and the whole list redraws.
     */
    fun setCoupons(list: List<CouponListingModel>?) {
        coupons.clear()
        list?.let { coupons.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Only the new range is announced: with 20 shown, 20 more inserts positions 20 to 39. A null
     * or empty list changes nothing.
     */
    fun addCoupons(list: List<CouponListingModel>?) {
        if (list.isNullOrEmpty()) return
        val start = coupons.size
        coupons.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount() = coupons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemCouponBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val coupon = coupons[position]
        holder.binding.tvTitle.text = coupon.title
        holder.binding.tvCode.text = coupon.couponCode?.code
        holder.binding.tvDiscount.text = coupon.discountValue
        holder.binding.tvStatus.text = coupon.couponStatus?.text
        // Passes the status colour, which may be null, together with a fixed default.
        ImageUtils.setTextColor(holder.binding.tvStatus, coupon.couponStatus?.color, "#52B062")
        // Listeners are set on every bind because holders are recycled, so each one captures the
        // coupon now shown.
        holder.binding.root.setOnClickListener { listener.onCouponClicked(coupon) }
        holder.binding.ivOptions.setOnClickListener { listener.onShowCouponActions(coupon) }
    }

    class Holder(val binding: ItemCouponBinding) : RecyclerView.ViewHolder(binding.root)
}
