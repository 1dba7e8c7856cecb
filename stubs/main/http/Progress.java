package http;

/**
 * Stand-in for the HTTP request library's progress of one transfer, as the upload listener reads
 * it: the fraction done, the total size in bytes (-1 unknown), the status and the exception of a
 * failed transfer.
 */
public class Progress {
    public static final int WAITING = 1;
    public static final int LOADING = 2;
    public static final int ERROR = 4;
    public static final int FINISH = 5;

    public final String tag;
    public float fraction;
    public long totalSize = -1;
    public long currentSize;
    public int status;
    public Throwable exception;

    public Progress(String tag) {
        this.tag = tag;
    }

    /** a copy, to hand to another thread while this one goes on counting */
    public Progress copy() {
        Progress copy = new Progress(tag);
        copy.fraction = fraction;
        copy.totalSize = totalSize;
        copy.currentSize = currentSize;
        copy.status = status;
        copy.exception = exception;
        return copy;
    }

    @Override
    public String toString() {
        return "Progress{tag=" + tag + ", fraction=" + fraction + ", totalSize=" + totalSize
                + ", currentSize=" + currentSize + ", status=" + status
                + (exception != null ? ", exception=" + exception : "") + "}";
    }
}
