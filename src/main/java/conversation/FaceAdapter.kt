/*
 * rows mirrors the records plus at most one open bubble for the round going on. showListening,
 * showCountdown, showRecognized and showMessage all write into that one bubble, and showRecord
 * turns it into the record's row, closing the round. A play tap marks its row as playing and hands
 * the record to FaceViewModel.play, and stop clears the mark.
 */
package conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.master.R
import com.cylerex.master.ui.main.CommunicationActivity.LanguageSide
import event.DataWrapper
import record.HistoryItem

/**
 * The conversation: records, and the bubble of the round that is going on (listening, recognized,
 * a message), which its record replaces.
 */
class FaceAdapter(items: ArrayList<HistoryItem>, private val viewModel: FaceViewModel) :
    RecyclerView.Adapter<FaceAdapter.Holder>() {

    /**
     * record is null while the row is still a bubble, which keeps its source line and actions
     * hidden.
     */
    private class Row(val isSource: Boolean, var text: String, var record: HistoryItem? = null)

    private val rows = ArrayList<Row>()
    private var bubble: Row? = null
    /**
     * Adapter position of the row being read aloud; -1 when none.
     */
    private var playing = -1

    init {
        setItems(items)
    }

    fun setItems(items: List<HistoryItem>) {
        rows.clear()
        items.forEach { rows.add(Row(it.isSource, it.content, it)) }
        notifyDataSetChanged()
    }

    /** The side of the bubble going on; null when there is none. */
    fun isSourceSide() = bubble?.isSource

    fun showListening(isSource: Boolean, seconds: Int, list: RecyclerView) {
        // Dropping the old bubble first makes listening always open a new row. An unfinished
        // bubble stays in the list with its last text.
        bubble = null
        bubbleOn(isSource)
        showCountdown(seconds, list)
    }

    fun showCountdown(seconds: Int, list: RecyclerView) {
        bubble?.text = "${seconds}s"
        update(list)
    }

    fun showRecognized(isSource: Boolean, text: String?, translatingText: String, list: RecyclerView) {
        // listOfNotNull drops a null text, so then only translatingText shows. With both, for
        // example "hi" and a translating hint, they stand on two lines.
        bubbleOn(isSource).text = listOfNotNull(text, translatingText).joinToString("\n")
        update(list)
    }

    fun showMessage(text: String, list: RecyclerView) {
        // With no bubble open, any side but TARGET, including none, opens one on the source side.
        // An open bubble keeps its own side.
        bubbleOn(viewModel.side != LanguageSide.TARGET).text = text
        update(list)
    }

    /** The record takes the place of the round's bubble, which ends. */
    fun showRecord(record: HistoryItem, list: RecyclerView) {
        val row = bubbleOn(record.isSource)
        row.text = record.content
        row.record = record
        // Clearing bubble after filling the row ends the round, so the next round opens a new row.
        bubble = null
        update(list)
    }

    /** No row is playing any more. */
    fun stop() {
        val was = playing
        playing = -1
        if (was >= 0) notifyItemChanged(was)
    }

    /** The bubble going on, or a new one on this side. */
    private fun bubbleOn(isSource: Boolean) = bubble ?: Row(isSource, "").also { rows.add(it); bubble = it }

    private fun update(list: RecyclerView) {
        notifyDataSetChanged()
        // Scrolls to the newest row so the bubble being written stays in view.
        list.scrollToPosition(rows.size - 1)
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.mol_item_record, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        val record = row.record
        holder.source.visibility = if (record == null) View.GONE else View.VISIBLE
        holder.source.text = record?.source
        holder.content.text = row.text
        holder.content.setTextColor(
            holder.itemView.context.getColor(if (row.isSource) R.color.mol_face_source else R.color.mol_face_target)
        )
        holder.actions.visibility = if (record == null) View.GONE else View.VISIBLE
        // Conversation rows never show a star; the history lists handle the star in their own
        // adapter.
        holder.star.visibility = View.GONE
        holder.play.setImageResource(
            if (position == playing) R.drawable.mol_voice_playing
            else if (row.isSource) R.drawable.mol_face_left_play_normal else R.drawable.mol_face_right_play_normal
        )
        holder.play.setOnClickListener {
            if (record != null) {
                // adapterPosition is read at tap time, not bind time, so it still names this row
                // after the rows have shifted.
                playing = holder.adapterPosition
                notifyItemChanged(playing)
                viewModel.play(record, playing)
            }
        }
        holder.enlarge.setOnClickListener { if (record != null) viewModel.enlarge.value = DataWrapper(record) }
    }

    /** A row of mol_item_record, which the history lists show too. */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val source: TextView = view.findViewById(R.id.item_source)
        val content: TextView = view.findViewById(R.id.item_content)
        val actions: View = view.findViewById(R.id.item_actions)
        val play: ImageView = view.findViewById(R.id.item_play)
        val enlarge: View = view.findViewById(R.id.item_enlarge)
        val star: CheckBox = view.findViewById(R.id.item_star)
    }
}
