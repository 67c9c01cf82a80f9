/*
 * Runs a four-digit number lock screen in one of two modes passed in the launch intent: checking
 * the saved password, or setting a new one with a confirming second entry. Each key click goes
 * through handleKeyInput, which edits the shared input buffer and calls verifyInput once it holds
 * four digits. verifyInput then finishes the screen, shows an error or moves to the confirmation
 * step, and refreshPassDots redraws the four dots from the buffer. In check mode, back leaves the
 * app instead of returning.
 */
package name.sydalia.think.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseActivity2
import name.sydalia.think.CloudSettings
import name.sydalia.think.ColorResolver
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.LockHelper
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.ToastUtils

class PassNumberLockActivity : BaseActivity2(), View.OnClickListener {

    companion object Launcher {

        /**
         * Builds a check-mode intent without starting it; the "entity" extra key must match the
         * one read in onCreate.
         */
        fun createCheckIntent(context: Context) : Intent
        {
            var intent = Intent(context,PassNumberLockActivity::class.java);
            intent.putExtra("entity",PassMode.check)
            return intent
        }



        fun start(context: Context,type : PassMode = PassMode.set) {
            val intent = Intent(context,PassNumberLockActivity::class.java);
            intent.putExtra("entity",type)
            context.startActivity(intent)
        }

        fun startCheck(context: Context) {
            start(context, PassMode.check);
        }

        fun startSet(context: Context) {
            start(context, PassMode.set)
        }

        /**
         * Enum constants are serializable, which lets onCreate read the mode back with
         * getSerializableExtra.
         */
        enum class PassMode {
            set,check;
            fun isCheckMode() : Boolean{
                return this === check
            }
            fun isSetMode() : Boolean{
                return this === set
            }
        }
    }

    private val LOG_TAG : String = "NumberLockDebug";
    private val inputPass = StringBuilder()
    /**
     * Empty until the first four-digit entry in set mode; a non-empty value means the next entry
     * is the confirmation.
     */
    private var firstPass = "";
    private val passSettings = CloudSettings()
    private lateinit var mType : PassMode
    private var pendingFlag = false

    private fun handleKeyInput(keyCode: Int) {
        // A negative code deletes the last digit and does nothing on an empty buffer; a digit is
        // ignored once four are held.
        if (keyCode < 0) {
            val start = inputPass.length - 1
            if (start >= 0) {
                inputPass.delete(start, start + 1)
            }
        } else if (inputPass.length < 4) {
            inputPass.append(keyCode)
        }
        // The tip is cleared before verification, so any error that verifyInput shows is the one
        // left on screen.
        clearError()
        // Example: buffer "123" and key 4 give "1234", which is verified; verification may clear
        // the buffer before the dots are redrawn.
        if (4 == inputPass.length) {
            verifyInput()
        }
        Logger.tag(LOG_TAG).log("dispatchClickEvent: $inputPass")
        refreshPassDots()
    }

    private fun updateTitle() {
        if (mType.isSetMode()) {
            findViewById<TextView>(R.id.tvTitle).text = "设置数字密码"
        }
        if (mType.isCheckMode()) {
            findViewById<TextView>(R.id.tvTitle).text = "请输入密码"
        }
    }

    private fun verifyInput() {
        if (mType.isCheckMode()) {
            if (passSettings.getPassword() == inputPass.toString()) {
                ActionBroadcaster.send(AppSettings.lockState())
                finish()
            } else {
                showError("密码验证不通过，请重试")
                clearInput()
            }
        }
        if (mType.isSetMode()) {
            if (firstPass.isNotEmpty()) {
                if (firstPass == inputPass.toString()) {
                    passSettings.savePassword(inputPass.toString())
                    ToastUtils.show("密码已设置")
                    LockHelper.onPassSet()
                    finish()
                } else {
                    // A mismatch keeps firstPass, so the next entry is compared with the same
                    // first value.
                    showError("两次密码不一致，请重新输入")
                    clearInput()
                }
            } else {
                findViewById<TextView>(R.id.tvTitle).text = "再次输入数字密码"
                // Example: entering 1234 stores it here and clears the buffer; entering 1234 again
                // then saves it and finishes.
                firstPass = inputPass.toString()
                clearInput()
            }
        }
    }

    private fun clearInput() {
        inputPass.clear()
        refreshPassDots()
    }

    private fun refreshPassDots() {
        val passDots : MutableList<View> = ArrayList()
        passDots.add(findViewById(R.id.passOne))
        passDots.add(findViewById(R.id.passTwo))
        passDots.add(findViewById(R.id.passThree))
        passDots.add(findViewById(R.id.passFour))
        // All four dots are reset before the first n are filled, so a deletion empties the dot it
        // vacated. The buffer never exceeds four digits, which keeps the index in range.
        for (passItem in passDots) passItem.setBackground(ColorResolver.getDrawable(this,
            R.drawable.bk_input_number))
        var index = 0
        for (item in inputPass.toString().toCharArray()) {
            passDots[index++].setBackground(
                ColorResolver.getDrawable(this,
                    R.drawable.bk_input_number_fill))
        }
    }
    override fun onBackPressed() {
        if (mType.isSetMode()) {
            super.onBackPressed()
            return
        }
        // Outside set mode, back closes every activity in the task and calls exitApp rather than
        // returning to the screen below.
        finishAffinity()
        KeyboardUtils.exitApp(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Must run before anything reads the lateinit mType; a missing or non-PassMode extra makes
        // this cast throw.
        mType = intent.getSerializableExtra("entity") as PassMode
        setTitleBar(true,"");
        setContentView(R.layout.activity_number_lock);
        initView();
        initData();
        updateTitle();
        // onClick parses each registered view's tag as an integer, so every key and the delete
        // frame need a numeric string tag.
        findViewById<TextView>(R.id.tvOne).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTwo).setOnClickListener(this)
        findViewById<TextView>(R.id.tvThree).setOnClickListener(this)
        findViewById<TextView>(R.id.tvFour).setOnClickListener(this)
        findViewById<TextView>(R.id.tvFive).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSix).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSeven).setOnClickListener(this)
        findViewById<TextView>(R.id.tvEight).setOnClickListener(this)
        findViewById<TextView>(R.id.tvNine).setOnClickListener(this)
        findViewById<TextView>(R.id.tvZero).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.flDelete).setOnClickListener(this)
    }

    private fun clearError() {
        findViewById<TextView>(R.id.tvTip).text = ""
    }

    private fun showError(error: String) {
        findViewById<TextView>(R.id.tvTip).text = error
    }

    fun getInputPass() : StringBuilder
    {
        // Returns the live buffer itself, so a caller's changes show up in the next check and dot
        // redraw.
        return inputPass;
    }


    override fun onClick(v: View?) {
        handleKeyInput(Integer.parseInt((v?.tag as String)))
    }
}
