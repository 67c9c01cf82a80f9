/*
 * Declares fixed data for the AI features. Each provider constant implements IAiType with its id,
 * display name, API base address and model names. XAiConfig holds the user's nullable overrides.
 * Each action type carries its texts and its default command.
 */
package name.sydalia.think.ai.entity

/** The AI service providers offered in the AI settings; the first is the default. */
enum class AiProvider(
    private val type: String,
    private val aiName: String,
    private val host: String,
    private val models: List<String>
) : IAiType {
    /**
     * The arguments, in order: id, display name, API base address and offered model names.
     */
    DEEPSEEK("deepseek", "DeepSeek", "https://api.deepseek.com/v1", listOf("deepseek-v4-flash", "deepseek-chat")),
    KIMI("kimi", "Kimi", "https://api.moonshot.cn/v1", listOf("moonshot-v1-8k")),
    OPENAI("openai", "OpenAI", "https://api.openai.com/v1", listOf("gpt-4o-mini")),
    SILICONFLOW("siliconflow", "硅基流动", "https://api.siliconflow.cn/v1", listOf("Qwen/Qwen2.5-7B-Instruct"));

    /**
     * The getters only hand back the constructor values.
     */
    override fun getAiType() = type
    override fun getAiName() = aiName
    override fun getAiHost() = host
    override fun getAiModels() = models
}

/** The user's own settings for the provider: the API key, and a host and model that replace the provider's. */
class XAiConfig(
    var apiToken: String? = null,
    var aiHost: String? = null,
    var aiModule: String? = null
)

/**
 * What an AI ability does with a note: the spinner of the ability editor offers every type but CUSTOM, which
 * stays last. "{{content}}" in a command stands for the note's text.
 */
enum class AiActionType(
    val displayName: String,
    val abilityName: String,
    val description: String,
    val defaultCommand: String
) {
    /**
     * The arguments, in order: display name, ability name, description and default command.
     */
    TITLE("生成标题", "AI 标题", "根据笔记内容生成标题，写入笔记的标题", "为下面的笔记拟一个不超过 20 字的标题，只输出标题：{{content}}"),
    TAG("生成标签", "AI 标签", "根据笔记内容生成标签，加在笔记末尾", "为下面的笔记给出 1 到 3 个标签，用空格分开，只输出标签：{{content}}"),
    COMMENT("AI 批注", "AI 批注", "对笔记内容写一段批注，保存为笔记的批注", "请对下面的笔记写一段简短的批注：{{content}}"),
    CUSTOM("自定义", "自定义能力", "按自定义命令处理笔记，结果保存为笔记的批注", "请按要求处理下面的笔记：{{content}}")
}
