/*
 * Shows a list of bottom-sheet options and reports taps to a listener. Each row has a text title
 * and an icon that Glide loads. The adapter reads the list it was given and binds each row through
 * OptionViewHolder. A tap passes that row's deeplink, which may be null, to
 * OptionClickListener.onDeeplinkSelected, and the adapter does not open the deeplink itself.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.BottomSheetOption
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.bumptech.glide.Glide
import co.valmera.app.databinding.ItemBottomSheetOptionBinding

class BottomSheetOptionsAdapter(
    private val options: ArrayList<BottomSheetOption>,
    private val interaction: OptionClickListener
) : RecyclerView.Adapter<BottomSheetOptionsAdapter.OptionViewHolder>() {

    override fun getItemCount(): Int = options.size

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bindOption(options[position])

        // The listener is set again on every bind, replacing the one left from the row's previous
        // item, and it looks the option up by the position captured at bind time.
        holder.itemView.setOnClickListener {
            interaction.onDeeplinkSelected(
                options[position].deeplink
            )
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OptionViewHolder {
        return OptionViewHolder(
            ItemBottomSheetOptionBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    class OptionViewHolder(private val binding: ItemBottomSheetOptionBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var titleView: TextView = binding.tvOptionTitle
        private var iconView: ImageView = binding.ivOptionIcon

        fun bindOption(bottomSheetOption: BottomSheetOption) {

            titleView.text = bottomSheetOption.text

            // Glide replaces any earlier load into iconView, so a recycled row shows the icon of
            // the option it is now bound to.
            Glide.with(itemView.context)
                .load(bottomSheetOption.icon)
                .into(iconView)
        }
    }

    interface OptionClickListener {
        fun onDeeplinkSelected(url: DeeplinkModel?)
    }
}
