/*
 * Fills one grid cell from a MediaItem. Only images are decoded into a thumbnail; other kinds show
 * their label in a badge instead. Clicks and long clicks pass the item and its ImageView to the
 * screen's callbacks.
 */
package name.sydalia.think

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Binds one cell of the media grid: an image's thumbnail, or the kind of the other media, and the
 * cell's clicks.
 */
class MediaItemBinder(
    private val onItemClick: (MediaItem, ImageView) -> Unit,
    private val onItemLongClick: (MediaItem, ImageView) -> Boolean
) {

    fun bind(holder: BaseViewHolder, item: MediaItem, position: Int) {
        val thumb = holder.getView<ImageView>(R.id.ivThumb)
        val badge = holder.getView<TextView>(R.id.tvMediaType)
        // Non-image cells get a null bitmap, which also clears the image of the cell's earlier
        // item.
        thumb.setImageBitmap(if (item.mediaType == MediaType.IMAGE) thumbnail(item.mediaUri) else null)
        badge.text = item.mediaType.label
        badge.visibility = if (item.mediaType == MediaType.IMAGE) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener { onItemClick(item, thumb) }
        holder.itemView.setOnLongClickListener { onItemLongClick(item, thumb) }
    }

    /** The image scaled down by powers of two to about 256 px, or null when it can't be read. */
    private fun thumbnail(path: String) = BitmapFactory.Options().run {
        // The first decode reads only the size. An unreadable file leaves the size at -1, so the
        // loop does not run and the second decode returns null.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, this)
        inSampleSize = 1
        // Example: for 4000x3000 both sides stay at or above 256 at 2, 4 and 8, but not at 16 (250
        // px). So inSampleSize is 8 and the thumbnail is 500x375.
        while (outWidth / (inSampleSize * 2) >= 256 && outHeight / (inSampleSize * 2) >= 256) inSampleSize *= 2
        inJustDecodeBounds = false
        BitmapFactory.decodeFile(path, this)
    }
}
