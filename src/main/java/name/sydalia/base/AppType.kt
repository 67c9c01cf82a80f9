package name.sydalia.base

/** The app a shared screen serves. */
enum class AppType { inbox }
