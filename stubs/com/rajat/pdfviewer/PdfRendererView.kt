package com.rajat.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File

/**
 * Stand-in for the PDF view of the Pdf-Viewer library, which no registry here serves in a form this build can
 * link. Shows the pages of a PDF file one under the other, drawn by PdfBox-Android (a served package, which
 * unlike Android's PdfRenderer also runs on the Robolectric host).
 */
class PdfRendererView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private var document: PDDocument? = null

    init {
        layoutManager = LinearLayoutManager(context)
    }

    fun initWithFile(file: File) {
        PDFBoxResourceLoader.init(context.applicationContext)
        document?.close()
        val pdf = PDDocument.load(file)
        document = pdf
        val renderer = PDFRenderer(pdf)
        adapter = object : Adapter<ViewHolder>() {
            override fun getItemCount() = pdf.numberOfPages

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : ViewHolder(ImageView(context).apply { adjustViewBounds = true }) {}

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val pageWidth = pdf.getPage(position).mediaBox.width
                val scale = if (width > 0) width / pageWidth else 1f
                (holder.itemView as ImageView).setImageBitmap(renderer.renderImage(position, scale))
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        document?.close()
        document = null
    }
}
