/*
 * Caches widget states by Int key, with a bounded size.
 */
package name.sydalia.think.review

import java.util.LinkedHashMap

// 按访问顺序排列的 LRU 缓存，超过 20 项时移除最久未访问的项
internal class WidgetStateCache :
    LinkedHashMap<Int, WidgetStateManager.CachedState>(16, 0.75f, true) {
    /**
     * Checked after each put, so adding a 21st entry evicts one and leaves 20.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, WidgetStateManager.CachedState>?): Boolean {
        return size > 20
    }
}
