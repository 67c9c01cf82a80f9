/*
 * Unlocks a screen with a fingerprint. FingerLockFragment builds a fresh FingerprintIdentifier
 * each time it resumes and cancels its scan when paused, so the reader is only in use while the
 * fragment is in front. A matching finger runs the success callback, which sets the
 * activity-scoped FingerLockViewModel's LiveData to true for the activity to observe. Everything
 * goes through the deprecated FingerprintManager API.
 */
package name.sydalia.think

import android.app.Activity
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** The device's fingerprint reader: whether it has one with a finger enrolled, and a scan. */
@Suppress("DEPRECATION")
class FingerprintIdentifier(activity: Activity?) {
    /**
     * Null when there is no activity or no fingerprint service, which makes both checks false and
     * startListening do nothing.
     */
    private val manager = activity?.getSystemService(FingerprintManager::class.java)
    private var cancel: CancellationSignal? = null
    private var showDialog = false
    var onSucceeded: (() -> Unit)? = null

    val isSupported: Boolean get() = manager?.isHardwareDetected == true
    val isEnrolled: Boolean get() = isSupported && manager?.hasEnrolledFingerprints() == true

    /** Whether a failed scan is told to the user. */
    fun showDialog(show: Boolean) {
        showDialog = show
    }

    fun startListening() {
        // Without hardware or an enrolled finger no scan starts and onSucceeded never runs.
        if (!isEnrolled) return
        cancel = CancellationSignal()
        // No crypto object and no flags: the scan only tells whether an enrolled finger matched.
        manager?.authenticate(null, cancel, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                onSucceeded?.invoke()
            }

            // A non-matching finger does not end the scan, so the user can simply try again.
            override fun onAuthenticationFailed() {
                if (showDialog) ToastUtils.show("指纹不匹配，请重试")
            }
        }, null)
    }

    fun stopListening() {
        cancel?.cancel()
    }
}

/** Reports that the fingerprint opened the lock. */
class FingerLockViewModel : ViewModel() {
    private val unlocked = MutableLiveData<Boolean>()

    fun unlockResult(): LiveData<Boolean> = unlocked

    fun unlock() {
        unlocked.value = true
    }
}

/** Asks for the fingerprint while it is shown and tells its screen's [FingerLockViewModel] when it matches. */
class FingerLockFragment : Fragment() {
    private var identifier: FingerprintIdentifier? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            text = "请验证指纹解锁"
            gravity = Gravity.CENTER
        }

    override fun onResume() {
        super.onResume()
        // Scoped to the activity, so the activity and this fragment get the same model.
        val model = ViewModelProvider(requireActivity()).get(FingerLockViewModel::class.java)
        identifier = FingerprintIdentifier(requireActivity()).apply {
            showDialog(true)
            onSucceeded = { model.unlock() }
            startListening()
        }
    }

    override fun onPause() {
        // Cancelled before super.onPause so the scan ends as the fragment leaves the front.
        identifier?.stopListening()
        super.onPause()
    }

    companion object {
        fun newInstance() = FingerLockFragment()
    }
}
