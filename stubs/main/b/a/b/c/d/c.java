package b.a.b.c.d;

/**
 * Stand-in for the obfuscated upload library's listener told when every upload task of the
 * manager has ended.
 */
public interface c {
    void a();
}
