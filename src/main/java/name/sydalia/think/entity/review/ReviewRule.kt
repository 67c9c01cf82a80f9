/*
 * Holds one serializable review filter: chosen tags and boxes, sort, time range, tag scope,
 * content flags and display options, with defaults set in init. getStartTime and getEndTime take
 * the time window from startDateTime and endDateTime when the duration is custom, or else from the
 * ReviewDuration. formatRule builds a one-line summary from the duration title, the tag scope
 * title and the box names. Equality and hashing rest only on id.
 */
package name.sydalia.think.entity.review

import java.io.Serializable
import java.util.Date
import name.sydalia.think.DateFormatHelper
import name.sydalia.think.Logger
import name.sydalia.base.entity.Wrap

class ReviewRule : Serializable {
  //按照标签筛选
  var mSelectTags: MutableList<Wrap.SelectTag>

  //按照盒子筛选
  var mSelectBox: MutableList<Wrap.SelectTag>

  //排序
  var mSort: ReviewSort

  //筛选条数
  var takeCount: Int

  //筛选时间
  var mDuration: ReviewDuration

  //标签范围
  var mTagScope: ReviewTagScope

  //是否包含图片
  var isContainsImg: Boolean = false

  //是否包含视频
  var isContainsVideo: Boolean = false

  //是否包含音频
  var isContainsVoice: Boolean = false

  //是否包含附件
  var isContainsAttach: Boolean = false

  //是否包含任务
  var isContainsTask: Boolean = false

  //是否包含链接
  var isContainsLink: Boolean = false

  //是否包含评论
  var isContainsComment: Boolean = false

  //是否只包含标记卡片
  var isMarkBlock: Boolean = false

  //是否只包含媒体
  var isMediaBlock: Boolean = false

  //是否只包含归档卡片
  var isArchiveBlock: Boolean = false

  //是否只包含回收站卡片
  var isRecycleBlock: Boolean = false

   //关键词
  var query: String = ""

  //回顾名
  var name: String = ""

  /**
   * Defaults to the creation time in milliseconds and is the only field equals and hashCode use,
   * so changing it while the rule sits in a hashed set or map breaks lookup.
   */
  var id: Long = System.currentTimeMillis()

  //置顶
  var isTop: Boolean = false

  //是否隐藏评论
  var mIsIgnoreComment = false

  //是否拥有表情
  var emoji : String? = null

  //在侧栏中展示
  var showInSidebar : Boolean = false

  //是否在卡片编辑入口中展示
  var isEnableInput : Boolean = true

  var isEnableFilter : Boolean = true

  var updateTime: Long = System.currentTimeMillis()

  //定制开始时间
  var startDateTime: Long = -1

  //定制结束时间
  var endDateTime: Long = -1

  //粘性模式
  var isStickMode = false

  //是否显示归档
  var isShowArchived = false

  //是否显示喜欢
  var isShowFavorite = false

  /**
   * Assigns the five properties declared without initializers, after the field initializers above
   * have run.
   */
  init {
    takeCount = 100000
    mSort = ReviewSort.order
    mTagScope = ReviewTagScope.All
    mDuration = ReviewDuration.all
    mSelectTags = ArrayList()
    mSelectBox = ArrayList()
  }

  /**
   * A custom duration returns Date(endDateTime) even if it is still -1, which is one millisecond
   * before the epoch; otherwise the duration's own end, which may be null.
   */
  fun getEndTime(): Date? {
    if (mDuration.isCustom) {
      return Date(endDateTime)
    }
    val end = mDuration.endTime
    // The current date stands in only for the log text; a null end is still returned as null.
    Logger.tag("TimeLog").d("end is " + DateFormatHelper.format(end ?: Date()))
    return end
  }

  /**
   * Mirrors getEndTime, using startDateTime for custom durations.
   */
  fun getStartTime(): Date? {
    if (mDuration.isCustom) {
      return Date(startDateTime)
    }
    val start = mDuration.startTime
    Logger.tag("TimeLog").d("start is " + DateFormatHelper.format(start ?: Date()))
    return start
  }

  private fun formatBoxScope(): String {
    // No boxes selected shows a fixed no-limit label instead of an empty string.
    if (mSelectBox.isEmpty()) {
      return "不限"
    }
    // Boxes "A" and "B" give "A，B", joined with a full-width comma.
    return mSelectBox.joinToString("，") { it.tag }
  }

  private fun formatTagScope(): String = mTagScope.title

  private fun formatTimeScope(): String = mDuration.title

  fun formatRule(): String {
    val time = "时间：" + formatTimeScope()
    val tags = "标签：" + formatTagScope()
    val box = "盒子：" + formatBoxScope()
    // Keeps a trailing space, e.g. "时间：X 标签：Y 盒子：不限 ".
    return "$time $tags $box "
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class match, so a subclass instance never equals a ReviewRule.
    if (javaClass != other?.javaClass) return false
    other as ReviewRule
    return id == other.id
  }

  override fun hashCode(): Int = id.hashCode()

  /**
   * Prints tag ids but box names, and leaves out several flags.
   */
  override fun toString(): String {
    return "ReviewRule(" +
      "mSelectTags=${mSelectTags.map { it.tagId }}, " +
      "mSelectBox=${mSelectBox.map { it.tag }}, " +
      "mSort=$mSort, " +
      "mDuration=$mDuration, " +
      "mTagScope=$mTagScope, " +
      "isContainsImg=$isContainsImg, " +
      "isContainsVideo=$isContainsVideo, " +
      "isContainsVoice=$isContainsVoice, " +
      "query='$query', " +
      "name='$name', " +
      "id=$id, " +
      "isTop=$isTop, " +
      "updateTime=$updateTime, " +
      "isContainsTask=$isContainsTask, " +
      "isContainsLink=$isContainsLink, " +
      "isContainsComment=$isContainsComment, " +
      "isMarkBlock=$isMarkBlock, " +
      "isStickMode=$isStickMode, " +
      "mIsIgnoreComment=$mIsIgnoreComment, " +
      "startDateTime=$startDateTime, " +
      "endDateTime=$endDateTime" +
      ")"
  }
}
