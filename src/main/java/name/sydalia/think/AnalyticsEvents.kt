/*
 * Routes usage events to one log: every Tracker method and alias ends in track, which logs under
 * the tag Tracker. EventLogger sends backup events to the export service instead, and
 * AnalyticsEvents holds fixed event names and small style helpers.
 */
package name.sydalia.think

import name.sydalia.base.entity.Wrap

/** Usage events, written to the app's log under one tag. */
object Tracker {
    fun track(event: String) = Logger.tag("Tracker").info(event)

    fun logEvent(event: String) = track(event)

    fun show(event: String) = track(event)

    fun event(event: String) = track(event)

    fun trackAction(event: String) = track(event)

    fun trackEvent(event: String) = track(event)

    fun logImportEvent(event: String) = track(event)

    fun onEvent(event: String) = track(event)

    fun logDataEvent(event: String) = track(event)

    fun trackExport(event: String) = track(event)
}

/** The same log under the name most screens use. */
typealias Analytics = Tracker

typealias EventTracker = Tracker

/** Logs that a sync or backup setting changed, or the event given; a backup event starts that backup. */
object EventLogger {
    fun log(event: Any? = null) {
        // A null event logs the default text, and any other non-backup object logs its toString.
        if (event is Wrap.BackupEvent) CloudExportService.post(event) else Tracker.track(event?.toString() ?: "sync settings changed")
    }
}

object AnalyticsEvents {
    fun onSettingsApplied() = Tracker.track("settings applied")

    fun invalidateStyleCache() = Tracker.track("style changed")

    /** Whether the card style picker offers the tag shape. */
    fun isTagShapeEnabled() = true

    /**
     * Returns the colour int that the HighlighterColor value carries.
     */
    fun highlighterColorOf(color: HighlighterColor): Int = color.color
}
