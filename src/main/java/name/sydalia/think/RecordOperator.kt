package name.sydalia.think

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/** The actions of the note cards in [recyclerView]; without a listener their links and tags do nothing. */
class RecordOperator(
    val context: Context,
    val recyclerView: RecyclerView,
    val listener: RecordActions.OnItemViewClickListener?
)
