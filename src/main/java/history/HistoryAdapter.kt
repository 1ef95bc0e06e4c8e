/*
 * Lists HistoryViewModel's historyLiveData with the shared mol_item_record holder, reading the
 * count and each row from the LiveData's current value. Play, enlarge and star taps go back to the
 * view model by adapter position. The constructor writes its listType into the view model, whose
 * loadData filter reads it.
 */
package history

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.master.R
import com.cylerex.master.ui.history.HistoryViewModel
import conversation.FaceAdapter.Holder
import face.HistoryState.HistoryStateValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import record.HistoryStore

/** Writes the star marks set on the screen's rows to the store, also when the screen closes meanwhile. */
suspend fun Context.saveStarMark() = withContext(NonCancellable + Dispatchers.IO) {
    HistoryStore.get(this@saveStarMark).saveStars()
}

/** The history ("HISTORY_LIST") or the favourites ("STARMARK_LIST"), each row with its play state. */
class HistoryAdapter(private val viewModel: HistoryViewModel, listType: String) :
    RecyclerView.Adapter<Holder>() {

    init {
        viewModel.listType = listType
    }

    /**
     * Zero until loadData has given historyLiveData a value.
     */
    override fun getItemCount() = viewModel.historyLiveData.value?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.mol_item_record, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = viewModel.historyLiveData.value?.get(position) ?: return
        holder.source.text = item.source
        holder.content.text = item.content
        // A row shows as playing only while it is the last one played and state, set through
        // updateState, is START or PLAYING.
        val playing = position == viewModel.currentPosition && viewModel.state != HistoryStateValue.END
        holder.play.setImageResource(if (playing) R.drawable.mol_voice_playing else R.drawable.mol_face_left_play_normal)
        holder.play.setOnClickListener { viewModel.play(holder.adapterPosition) }
        holder.enlarge.visibility = if (viewModel.listType == "STARMARK_LIST") View.VISIBLE else View.GONE
        holder.enlarge.setOnClickListener { viewModel.enlarge(holder.adapterPosition) }
        // The listener is removed first so that setting isChecked on a recycled holder doesn't
        // fire the old row's setStarMark.
        holder.star.setOnCheckedChangeListener(null)
        holder.star.isChecked = item.starMark
        holder.star.setOnCheckedChangeListener { _, checked -> viewModel.setStarMark(holder.adapterPosition, checked) }
    }

    /** space between rows, edge at the list's sides. */
    class SpacingDecoration(private val space: Int, private val edge: Int = space) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Each row gets half the gap above and below, so neighbours end up space apart. For
            // example, space 16 gives 8 + 8, and the first and last rows keep 8 at the list's
            // ends.
            outRect.set(edge, space / 2, edge, space / 2)
        }
    }
}
