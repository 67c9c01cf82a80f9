/*
 * Clears input state first, logs the mode and draft file name, then posts the draft block on
 * events for the UI.
 */
package name.sydalia.think.main.input

import name.sydalia.think.HistoryItem
import name.sydalia.think.Logger
import name.sydalia.think.entity.XBlock

/**
 * 恢复临时草稿：重置输入状态，记录日志，并把草稿内容发给 UI。
 */
internal fun InputVM.restoreDraft(latestHistory: HistoryItem, lastContent: XBlock) {
    clearInputState()
    Logger.forTag("NoteHistory").log("临时草稿恢复: mark=${mode.name}, file=${latestHistory.fileName}")
    events.post(lastContent)
}
