package calvedor.org.apache.http.impl;

/**
 * Written in place of HttpCore's class (left out of the relocated jar): only the flow guard
 * EnglishReasonPhraseCatalog reads.
 */
public class BHttpConnectionBase {

    // false: getReason accepts the status codes 100 to 599.
    private static final boolean GUARD = false;

    public static boolean b() {
        return GUARD;
    }
}
