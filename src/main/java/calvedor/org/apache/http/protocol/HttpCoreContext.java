package calvedor.org.apache.http.protocol;

import calvedor.org.apache.http.HttpConnection;
import calvedor.org.apache.http.HttpHost;
import calvedor.org.apache.http.util.Args;

/**
 * Written in place of HttpCore's class (left out of the relocated jar): the members the
 * calvedor interceptors call, over a wrapped {@link HttpContext}.
 */
public class HttpCoreContext implements HttpContext {

    public static final String HTTP_CONNECTION = "http.connection";
    public static final String HTTP_TARGET_HOST = "http.target_host";

    // Flow guard of BasicHttpContext, RequestUserAgent and RequestTargetHost: null, so their
    // ordinary branches run.
    private static final int[] GUARD = null;

    private final HttpContext context;

    public HttpCoreContext(final HttpContext context) {
        this.context = context;
    }

    public static int[] b() {
        return GUARD;
    }

    public static HttpCoreContext adapt(final HttpContext context) {
        Args.notNull(context, "HTTP context");
        return context instanceof HttpCoreContext ? (HttpCoreContext) context : new HttpCoreContext(context);
    }

    @Override
    public Object getAttribute(final String id) {
        return this.context.getAttribute(id);
    }

    @Override
    public void setAttribute(final String id, final Object obj) {
        this.context.setAttribute(id, obj);
    }

    @Override
    public Object removeAttribute(final String id) {
        return this.context.removeAttribute(id);
    }

    public <T> T getAttribute(final String id, final Class<T> type) {
        return type.cast(getAttribute(id));
    }

    public HttpConnection getConnection() {
        return getAttribute(HTTP_CONNECTION, HttpConnection.class);
    }

    public HttpHost getTargetHost() {
        return getAttribute(HTTP_TARGET_HOST, HttpHost.class);
    }
}
