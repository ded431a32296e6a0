package androidx.lifecycle.n;

/**
 * Final with a private constructor, so it cannot be subclassed.
 */
public final class a_2 {

    private a_2() {
        //No Instances
    }
}
