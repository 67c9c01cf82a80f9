/*
 * The four media kinds. label is the text shown in a grid cell's badge.
 */
package name.sydalia.think

/** The kinds of media a note holds. */
enum class MediaType(val label: String) {
    IMAGE("图片"),
    VIDEO("视频"),
    ATTACHMENT("附件"),
    VOICE("录音")
}
