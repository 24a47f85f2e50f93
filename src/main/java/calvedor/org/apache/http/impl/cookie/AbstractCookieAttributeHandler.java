package calvedor.org.apache.http.impl.cookie;

import calvedor.org.apache.http.cookie.Cookie;
import calvedor.org.apache.http.cookie.CookieAttributeHandler;
import calvedor.org.apache.http.cookie.CookieOrigin;
import calvedor.org.apache.http.cookie.MalformedCookieException;

/**
 * Written in place of HttpClient's class (left out of the relocated jar): the base of the cookie
 * attribute handlers, which accepts every cookie, with the flow guards the handlers read.
 */
public abstract class AbstractCookieAttributeHandler implements CookieAttributeHandler {

    // Checks on (a) and no skipping of them (b): the handlers run their ordinary branches.
    private static final boolean CHECKS = true;
    private static final boolean SKIP = false;

    public static boolean a() {
        return CHECKS;
    }

    public static boolean b() {
        return SKIP;
    }

    @Override
    public void validate(final Cookie cookie, final CookieOrigin origin) throws MalformedCookieException {
    }

    @Override
    public boolean match(final Cookie cookie, final CookieOrigin origin) {
        return true;
    }
}
