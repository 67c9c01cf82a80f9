/*
 * Shows a note's title and content, taken from the Wrap.ActionOpenDetail passed in at creation.
 */
package name.sydalia.think

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import name.sydalia.base.entity.Wrap

/**
 * The detail page of one note: its title and content.
 */
class DetailFragment : Fragment(R.layout.fragment_detail) {

    companion object {
        private const val ARG_WRAP = "wrap"

        /**
         * The wrap is stored as a Serializable under ARG_WRAP and read back in onViewCreated, so
         * the fragment gets it again when it is recreated.
         */
        fun newInstance(wrap: Wrap.ActionOpenDetail): DetailFragment =
            DetailFragment().apply { arguments = bundleOf(ARG_WRAP to wrap) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val block = (requireArguments().getSerializable(ARG_WRAP) as Wrap.ActionOpenDetail).block
        view.findViewById<TextView>(R.id.tv_title).text = block.title
        view.findViewById<TextView>(R.id.tv_content).text = block.content
    }
}
