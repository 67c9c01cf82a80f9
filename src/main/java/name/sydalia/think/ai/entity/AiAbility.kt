/*
 * Holds one user-configurable AI action and presents it as an IAiAbility, deriving preference keys
 * from its id and reading saved command overrides from AppSettings.
 */
package name.sydalia.think.ai.entity

import name.sydalia.think.AppSettings
import name.sydalia.think.IAiAbility
import java.io.Serializable
import java.util.Random

/**
 * AI 能力数据类实现
 */
data class AiAbility(
    val id: Long,
    var title: String,
    var description: String,
    var command: String,
    var actionType: AiActionType,
    var isEnabled: Boolean = true,
    var sortOrder: Int = 0,
    var autoExecute: Boolean = false
) : Serializable, IAiAbility {

    /**
     * Truncates id to its low 32 bits; for generated ids these are the 20 random bits plus the 12
     * lowest timestamp bits.
     */
    override val actionId: Int get() = id.toInt()
    override val name: String get() = title
    override val desc: String get() = description
    override val aiAction: AiActionType get() = actionType
    override val defaultCmd: String get() = command
    override val key: String get() = "ai_ability_$id"
    override val cmdKey: String get() = "ai_ability_cmd_$id"

    override fun getCmdContent(): String {
        // 优先读取已保存的自定义命令，否则使用默认命令
        return AppSettings.prefs().getString(cmdKey, command)
    }

    companion object {
        private const val serialVersionUID = 1L
        private val random = Random()

        /**
         * 生成基于时间戳+随机数的 ID
         */
        fun generateId(): Long {
            // Shifting frees the low 20 bits, which nextInt(0x100000) fills with 0..1048575; e.g.
            // millis 3 gives 3145728 plus that value, so ids from one millisecond differ only by
            // the random part.
            return (System.currentTimeMillis() shl 20) + random.nextInt(0x100000)
        }
    }
}
