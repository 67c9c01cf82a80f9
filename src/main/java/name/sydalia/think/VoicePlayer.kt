/*
 * Owns one MediaPlayer and a row made of a button and a label. The button toggles between play and
 * pause, and the end of playback resets its text. bindVoice must come before play, and release
 * frees the player once the screen is done with it.
 */
package name.sydalia.think

import android.content.Context
import android.media.MediaPlayer
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import name.sydalia.think.entity.XResourceInfo

/** Plays a voice attachment: a play/pause button and the recording's name, shown in a container of the screen. */
class VoicePlayer(context: Context) {
    private val player = MediaPlayer()
    private val button = Button(context).apply { setText(R.string.voice_play) }
    private val label = TextView(context)
    private val view = LinearLayout(context).apply {
        addView(button)
        addView(label)
    }

    init {
        button.setOnClickListener { if (player.isPlaying) pause() else play() }
        player.setOnCompletionListener { button.setText(R.string.voice_play) }
    }

    fun attachTo(parent: ViewGroup) = parent.addView(view)

    fun bindVoice(info: XResourceInfo) {
        label.text = info.getResourceName()
        player.setDataSource(info.getResourcePath())
        // prepare is synchronous, so the recording is ready to start when this returns.
        player.prepare()
    }

    fun play() {
        player.start()
        button.setText(R.string.voice_pause)
    }

    private fun pause() {
        player.pause()
        button.setText(R.string.voice_play)
    }

    fun release() = player.release()
}
