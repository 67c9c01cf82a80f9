/*
 * Hosts one DataListFragment in R.id.flContainer and forwards activity results to it. The boolean
 * "flag" extra, set by start and defaulting to true when absent, is passed to the fragment and
 * also decides whether the toolbar title is replaced with part of the app root directory path.
 * onCreate sets the content view before initFragments, because the fragment is added to a
 * container in that layout.
 */
package name.sydalia.think.data.export

import android.content.Context
import android.content.Intent
import android.os.Bundle
import name.sydalia.think.AppFiles
import name.sydalia.think.BaseActivity
import name.sydalia.think.DataListFragment
import name.sydalia.think.DataListViewModel
import name.sydalia.think.R

class DataListActivity : BaseActivity<DataListViewModel>() {


    private var fragment: DataListFragment? = null

    companion object {
        fun start(context: Context, flag: Boolean = true) {
            val intent = Intent(context, DataListActivity::class.java)
            intent.putExtra("flag", flag)
            context.startActivity(intent)
        }
    }

    /**
     * Reuses the fragment tagged "1" when the fragment manager restored it after recreation, so a
     * second copy is not stacked; add and show run as separate commits.
     */
    private fun initFragments() {
        val supportFm = supportFragmentManager
        // new instance, unless the saved state brought the earlier one back
        fragment = supportFm.findFragmentByTag("1") as DataListFragment? ?: DataListFragment.newInstance(intent.getBooleanExtra("flag", true))
        // add to container
        if (!fragment!!.isAdded) supportFm.beginTransaction().add(R.id.flContainer, fragment!!, "1").commit()
        // show fragment
        supportFm.beginTransaction().show(fragment!!).commit()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on to the hosted fragment; before initFragments has run, fragment
        // is null and nothing is forwarded.
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupToolbar(true, "文件列表")
        // try reset title
        try {
            val rootDir = AppFiles.instance().rootDir().toString()
            if (intent.getBooleanExtra("flag", true)) {
                // For a root such as /storage/emulated/0/Documents/app the title becomes
                // /Documents/app; without a Documents segment, or if AppFiles throws, the title
                // set above stays.
                val beginIndex = rootDir.indexOf("Documents")
                if (beginIndex >= 0) {
                    updateTitle("/" + rootDir.substring(beginIndex))
                }
            }
        } catch (e: Exception) {

        }
        setContentView(R.layout.activity_data_list)
        initFragments()
    }

}
