package calvedor.org.apache.http.impl.conn;

/**
 * Written in place of HttpClient's class (left out of the relocated jar): only the flow flag
 * DefaultSchemePortResolver reads.
 */
public class PoolingHttpClientConnectionManager {

    // Not zero: DefaultSchemePortResolver resolves the default ports of http and https.
    private static final int FLAG = 1;

    public static int flowFlag() {
        return FLAG;
    }
}
