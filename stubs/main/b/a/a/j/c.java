package b.a.a.j;

/**
 * Stand-in for the obfuscated HTTP library's progress of one transfer, as the upload listener
 * reads it: f the fraction done, g the total size in bytes (-1 unknown), j the status (4 error) and
 * q the exception of a failed transfer.
 */
public class c {
    public static final int WAITING = 1;
    public static final int LOADING = 2;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public final String tag;
    public float f;
    public long g = -1;
    public long currentSize;
    public int j;
    public Throwable q;

    public c(String tag) {
        this.tag = tag;
    }

    /** a copy, to hand to another thread while this one goes on counting */
    public c copy() {
        c copy = new c(tag);
        copy.f = f;
        copy.g = g;
        copy.currentSize = currentSize;
        copy.j = j;
        copy.q = q;
        return copy;
    }

    @Override
    public String toString() {
        return "Progress{tag=" + tag + ", fraction=" + f + ", totalSize=" + g + ", currentSize=" + currentSize
                + ", status=" + j + (q != null ? ", exception=" + q : "") + "}";
    }
}
