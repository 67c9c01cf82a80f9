/*
 * Holds one shared instance; the private constructor blocks creating any other.
 */
package name.sydalia.upload.activity.entity.aliyun;

public final class Aliyun {
    public static final Aliyun INSTANCE = new Aliyun();

    private Aliyun() {
    }
}
