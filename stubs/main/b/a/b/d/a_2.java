package b.a.b.d;

/**
 * Stand-in for the obfuscated upload library's listener of one upload task, called back on the
 * main thread: a(progress) when it starts, d(progress) as the body is sent, a(result, progress)
 * when it finished (result is what the request's converter made of the answer), b(progress) when
 * it failed (progress.q) and c(progress) when the manager removed the ended task.
 */
public abstract class a_2<T> {
    public final Object tag;

    public a_2(Object tag) {
        this.tag = tag;
    }

    public abstract void a(b.a.a.j.c progress);

    public abstract void b(b.a.a.j.c progress);

    public abstract void c(b.a.a.j.c progress);

    public abstract void d(b.a.a.j.c progress);

    public abstract void a(T result, b.a.a.j.c progress);
}
