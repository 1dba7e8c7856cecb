package http.upload;

/**
 * Stand-in for the upload library's listener told when every upload task of the manager has
 * ended.
 */
public interface AllDoneListener {
    void onAllDone();
}
