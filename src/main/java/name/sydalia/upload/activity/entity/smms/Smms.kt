package name.sydalia.upload.activity.entity.smms

/** The parts of SM.MS's answers. */
object Smms {
    /** The uploaded image: its address, its delete page and its hash. */
    class Data(val url: String? = null, val delete: String? = null, val hash: String = "")
}
