/*
 * Hosts the merge-note screen: it sets the back-enabled toolbar title and layout, then places a
 * MergeNoteFragment in the container.
 */
package name.sydalia.think.merge

import android.os.Bundle

import name.sydalia.think.BaseActivity2
import name.sydalia.think.MergeNoteFragment
import name.sydalia.think.R

class MergeActivity : BaseActivity2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar(true,R.string.title_merge_note)
        setContentView(R.layout.activity_merge)

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if(savedInstanceState == null){
            val mergeNoteFragment = MergeNoteFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(R.id.container,mergeNoteFragment).commit()
        }
    }
}
