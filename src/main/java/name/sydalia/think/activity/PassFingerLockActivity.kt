/*
 * Lock screen that hosts the fingerprint fragment and waits on the view model's unlock result. Any
 * emission closes the page and broadcasts the unlock event. Going back instead closes every
 * activity in the task and exits the app, so the content behind the lock is not shown.
 */
package name.sydalia.think.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import name.sydalia.think.AppSettings
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.BaseActivity2
import name.sydalia.think.ColorResolver
import name.sydalia.think.FingerLockFragment
import name.sydalia.think.FingerLockViewModel
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.R

/**
 * 指纹解锁页面，解锁后关闭页面并发送通知
 */
class PassFingerLockActivity : BaseActivity2() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PassFingerLockActivity::class.java)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
        KeyboardUtils.exitApp(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initWindow()

        KeyboardUtils.setStatusBarColor(this, ColorResolver.getColor(this, R.color.bg_app_github_new))
        setContentView(R.layout.activity_finger_lock)
        if (savedInstanceState == null) {
            // Added only on first creation, because after recreation the fragment manager restores
            // it and adding it again would stack a second copy.
            supportFragmentManager.beginTransaction().add(R.id.flContainer, FingerLockFragment.newInstance()).commit()
        }

        val vm = ViewModelProvider(this).get(FingerLockViewModel::class.java).unlockResult()

        // The emitted value is ignored, so every emission counts as an unlock.
        vm.observe(this) {
            finish()
            ActionBroadcaster.post(AppSettings.unlockEvent())
        }

    }
}
