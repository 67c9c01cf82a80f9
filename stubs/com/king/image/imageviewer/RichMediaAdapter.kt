package com.king.image.imageviewer

import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.RichMediaItem
import name.sydalia.think.entity.MimeTypeEnum

/**
 * Stand-in for the media list of the ImageViewer library (which no registry here serves): one page per item,
 * an image drawn from its local file, or a video played from its local file or its address.
 */
class RichMediaAdapter(private val items: List<RichMediaItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position].mimeType == MimeTypeEnum.video.name) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = if (viewType == 1) VideoView(parent.context) else ImageView(parent.context).apply { adjustViewBounds = true }
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        if (view is VideoView) {
            view.setMediaController(MediaController(view.context).apply { setAnchorView(view) })
            view.setVideoURI(Uri.parse(item.localPath ?: item.remotePath))
            view.start()
        } else {
            (view as ImageView).setImageBitmap(item.localPath?.let(BitmapFactory::decodeFile))
        }
    }
}
