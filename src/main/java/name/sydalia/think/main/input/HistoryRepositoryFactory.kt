package name.sydalia.think.main.input

import name.sydalia.think.App
import name.sydalia.think.HistoryRepository

/** 创建基于 App.database 的 HistoryRepository。 */
internal val HistoryRepositoryFactory: () -> HistoryRepository = {
	HistoryRepository(App.database)
}
