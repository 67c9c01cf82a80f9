/*
 * Carries a job's outcome: a success flag, a message for the user and an optional result object,
 * read through the getters or the public fields.
 */
package name.sydalia.base.entity;

/** The outcome of a job: whether it worked, the message for the user and, when it made something, that (a file's path). */
public class ActionResult {

    public boolean success;
    private String msg;
    public Object mData;

    public ActionResult(boolean success, String msg, Object mData) {
        this.success = success;
        this.msg = msg;
        this.mData = mData;
    }

    public ActionResult(boolean success, String msg) {
        this(success, msg, null);
    }

    public ActionResult() {
        // The no-argument form is a failure with an empty message and no data.
        this(false, "");
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getMData() {
        return mData;
    }
}
