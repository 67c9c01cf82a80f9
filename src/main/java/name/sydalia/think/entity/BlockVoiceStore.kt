package name.sydalia.think.entity

import name.sydalia.think.KeyboardUtils

/**
 * 块级语音内嵌到 `XBlock.extra` 的 slot。
 * 一次调用：set block.extraInfo.voice → 写回 block.extra (JSON) + 同步 in-memory extraEntity。
 */
object BlockVoiceStore {

    /**
     * A null block or a block without voices yields an empty list, never null.
     */
    fun getVoices(block: XBlock?): List<AttachmentVoice> =
        block?.extraInfo?.voice ?: emptyList()

    fun hasVoices(block: XBlock?): Boolean = getVoices(block).isNotEmpty()

    fun appendVoice(block: XBlock, voice: AttachmentVoice) {
        // Builds a new list from the current voices plus this one and stores it through setVoices.
        setVoices(block, getVoices(block) + voice)
    }

    fun clearVoices(block: XBlock) {
        setVoices(block, null)
    }

    /** 写入 list；null 或空都清空。序列化到 block.extra 并同步 extraEntity。 */
    fun setVoices(block: XBlock, list: List<AttachmentVoice>?) {
        val extra = block.extraInfo
        extra.voice = if (list.isNullOrEmpty()) null else list
        writeBack(block, extra)
    }

    /**
     * 在调用方已经直接改了 `block.extraInfo.*` 后调用,
     * 把当前 in-memory BlockExtra 序列化回 [XBlock.extra] 并同步 [XBlock.extraEntity]。
     */
    fun writeBack(block: XBlock) {
        writeBack(block, block.extraInfo)
    }

    private fun writeBack(block: XBlock, extra: BlockExtra) {
        // Both fields are updated together so the in-memory entity and the serialized JSON in
        // extra hold the same data.
        block.extraEntity = extra
        block.extra = KeyboardUtils.jsonAdapter.json().toJson(extra)
    }
}
