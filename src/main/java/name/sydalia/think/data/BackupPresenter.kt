/*
 * Type aliases only: both names refer to the same classes and add nothing.
 */
package name.sydalia.think.data

/** The backup classes under the older screen's names. */
typealias BackupPresenter = name.sydalia.think.BackupRestorer

typealias DataSettingVM = name.sydalia.think.BackupViewModel
