package name.sydalia.base.entity

/** A WebDAV server: its address (the folder the app writes in), user name and password. */
data class WebDavCfg(val address: String, val account: String, val password: String)
