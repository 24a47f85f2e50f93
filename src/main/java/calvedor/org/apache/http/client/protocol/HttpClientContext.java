package calvedor.org.apache.http.client.protocol;

import calvedor.org.apache.http.client.config.RequestConfig;
import calvedor.org.apache.http.conn.routing.RouteInfo;
import calvedor.org.apache.http.protocol.HttpContext;
import calvedor.org.apache.http.protocol.HttpCoreContext;
import calvedor.org.apache.http.util.Args;

/**
 * Written in place of HttpClient's class (left out of the relocated jar): the members the
 * calvedor request interceptors call.
 */
public class HttpClientContext extends HttpCoreContext {

    public static final String HTTP_ROUTE = "http.route";
    public static final String REQUEST_CONFIG = "http.request-config";

    // Flow guard of the request interceptors: not null, so their ordinary branches run.
    private static final String GUARD = "";

    public HttpClientContext(final HttpContext context) {
        super(context);
    }

    public static String flowGuard() {
        return GUARD;
    }

    public static String a() {
        return GUARD;
    }

    public static HttpClientContext adapt(final HttpContext context) {
        Args.notNull(context, "HTTP context");
        return context instanceof HttpClientContext ? (HttpClientContext) context : new HttpClientContext(context);
    }

    public RouteInfo getHttpRoute() {
        return getAttribute(HTTP_ROUTE, RouteInfo.class);
    }

    public RequestConfig getRequestConfig() {
        final RequestConfig config = getAttribute(REQUEST_CONFIG, RequestConfig.class);
        return config != null ? config : RequestConfig.DEFAULT;
    }
}
