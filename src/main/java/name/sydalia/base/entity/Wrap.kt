package name.sydalia.base.entity

import name.sydalia.think.BackupLocation
import name.sydalia.think.BackupTrigger
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XTag
import java.io.Serializable

class Wrap {

  class ImageResult(
    val src: String?,
    val msg: String
  )

  /**
   * triggerWay is a body property, not a constructor argument, so it defaults to Auto until the
   * factories below overwrite it.
   */
  class BackupEvent(
    val location: BackupLocation,
    val backupReason: String
  ) : Serializable {
    var triggerWay: BackupTrigger.TriggerWay = BackupTrigger.TriggerWay.Auto
  }

  /**
   * A tag (or box) picked for a review: its name without "#" and its id.
   */
  class SelectTag(val tag: String, val tagId: Long) : Serializable

  class ActionOpenDetail(val block: XBlock) : Serializable {
    var openFrom: DetailPageFrom? = null
  }

  /** A note moved to the recycle bin ([forever] false) or deleted, as the blockRemoved broadcast carries it. */
  class ActionRemove(val block: XBlock, val forever: Boolean) : Serializable

  /** A note that changed, as the blockUpdated broadcast carries it. */
  class ActionUpdate(val block: XBlock) : Serializable

  /** The tags picked in TagSelectActivity, for the caller that asked ([from]). */
  class ActionSelectTag(val from: String, val list: MutableList<XTag>)

  /** A note an inner link of the editor's text points at. */
  class LinkBlock(val link: String, val block: XBlock) {
    val title: String?
      get() = block.title

    override fun equals(other: Any?) = other is LinkBlock && other.link == link && other.block.blockId == block.blockId

    override fun hashCode() = link.hashCode()
  }

  /**
   * The screen a detail page was opened from.
   */
  enum class DetailPageFrom {
    mediaLibrary,
    search
  }

  companion object {

    /**
     * Each factory pairs one location with one trigger way; the Auto ones set triggerWay
     * explicitly even though Auto is already the default.
     */
    fun eventAutoLocal(backupReason: String): BackupEvent {
      return BackupEvent(BackupLocation.local, backupReason = backupReason)
        .apply { triggerWay = BackupTrigger.TriggerWay.Auto }
    }

    fun eventAutoWeb(backupReason: String): BackupEvent {
      return BackupEvent(BackupLocation.webDAV, backupReason = backupReason)
        .apply { triggerWay = BackupTrigger.TriggerWay.Auto }
    }

    fun eventAutoS3(backupReason: String): BackupEvent {
      return BackupEvent(BackupLocation.s3, backupReason = backupReason)
        .apply { triggerWay = BackupTrigger.TriggerWay.Auto }
    }

    fun eventManualLocal(backupReason: String): BackupEvent {
      return BackupEvent(BackupLocation.local, backupReason = backupReason)
        .apply { triggerWay = BackupTrigger.TriggerWay.Manual }
    }

    fun eventManualWeb(backupReason: String): BackupEvent {
      return BackupEvent(BackupLocation.webDAV, backupReason = backupReason)
        .apply { triggerWay = BackupTrigger.TriggerWay.Manual }
    }

    /**
     * Zip events always target local storage.
     */
    fun eventZipLocal(backupReason: String): BackupEvent {
      return BackupEvent(BackupLocation.local, backupReason).apply { triggerWay = BackupTrigger.TriggerWay.Zip }
    }
  }
}
