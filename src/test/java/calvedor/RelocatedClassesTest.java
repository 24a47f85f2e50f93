/*
 * Exercises classes from the calvedor.org packages: RFC 2965 cookie attribute handlers, RFC 6265
 * cookie specs built from the handlers handed in, and ASM's MethodTooLargeException. It then
 * checks that a list of further classes in those packages cannot finish static initialization. The
 * last test loads them through a class loader of its own, so each class is initialized there for
 * the first time.
 */
package calvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.stream.Stream;

import calvedor.org.apache.http.cookie.Cookie;
import calvedor.org.apache.http.cookie.CookieOrigin;
import calvedor.org.apache.http.cookie.CookieSpec;
import calvedor.org.apache.http.cookie.MalformedCookieException;
import calvedor.org.apache.http.impl.cookie.BasicClientCookie;
import calvedor.org.apache.http.impl.cookie.BasicClientCookie2;
import calvedor.org.apache.http.impl.cookie.BasicPathHandler;
import calvedor.org.apache.http.impl.cookie.LaxMaxAgeHandler;
import calvedor.org.apache.http.impl.cookie.RFC2965CommentUrlAttributeHandler;
import calvedor.org.apache.http.impl.cookie.RFC2965DiscardAttributeHandler;
import calvedor.org.apache.http.impl.cookie.RFC6265CookieSpecBase;
import calvedor.org.apache.http.impl.cookie.RFC6265LaxSpec;
import calvedor.org.apache.http.message.BasicHeader;
import calvedor.org.objectweb.asm.MethodTooLargeException;
import me.quanebex.matrix.HashNode;
import org.junit.jupiter.api.Test;

class RelocatedClassesTest {
    /**
     * The origin is port 80, request path /cart/view, not secure; the path's directory is /cart,
     * which the path assertions below rely on.
     */
    private static final CookieOrigin ORIGIN = new CookieOrigin("shop.example", 80, "/cart/view", false);

    @Test
    void rfc2965HandlersSetOnlyOnASetCookie2() throws MalformedCookieException {
        BasicClientCookie2 cookie2 = new BasicClientCookie2("id", "1");
        cookie2.setExpiryDate(new java.util.Date(Long.MAX_VALUE));
        assertTrue(cookie2.isPersistent());
        new RFC2965CommentUrlAttributeHandler().parse(cookie2, "http://shop.example/why");
        // The discard attribute carries no value, hence null; on this cookie type it clears
        // persistence even though an expiry date is set.
        new RFC2965DiscardAttributeHandler().parse(cookie2, null);
        assertEquals("http://shop.example/why", cookie2.getCommentURL());
        assertFalse(cookie2.isPersistent());

        // A plain BasicClientCookie is not a SetCookie2, so neither handler changes it, and match
        // still accepts it.
        BasicClientCookie plain = new BasicClientCookie("id", "1");
        new RFC2965CommentUrlAttributeHandler().parse(plain, "http://shop.example/why");
        new RFC2965DiscardAttributeHandler().parse(plain, null);
        assertNull(plain.getAttribute("commenturl"));
        assertTrue(new RFC2965DiscardAttributeHandler().match(plain, ORIGIN));
    }

    @Test
    void rfc6265SpecsParseAndMatchWithTheHandlersHandedIn() throws MalformedCookieException {
        // The spec is built from just a path handler and a max-age handler, and the header's Path
        // and Max-Age are read through them.
        CookieSpec lax = new RFC6265LaxSpec(new BasicPathHandler(), new LaxMaxAgeHandler());
        List<Cookie> cookies = lax.parse(new BasicHeader("Set-Cookie", "sid=abc; Path=/cart; Max-Age=60"), ORIGIN);
        assertEquals(1, cookies.size());
        Cookie cookie = cookies.get(0);
        assertEquals("sid", cookie.getName());
        assertEquals("abc", cookie.getValue());
        assertEquals("/cart", cookie.getPath());
        assertEquals("shop.example", cookie.getDomain());
        // Max-Age=60 puts the expiry about a minute after parsing; the 50-second bound leaves room
        // for a slow run.
        assertTrue(cookie.getExpiryDate().getTime() > System.currentTimeMillis() + 50_000);
        // Path matching is by prefix: /cart/view lies under /cart, and /account does not.
        assertTrue(lax.match(cookie, ORIGIN));
        assertFalse(lax.match(cookie, new CookieOrigin("shop.example", 80, "/account", false)));

        // Without an explicit path the origin's directory is the default one.
        CookieSpec base = new RFC6265CookieSpecBase(new BasicPathHandler());
        Cookie bare = base.parse(new BasicHeader("Set-Cookie", "k=v"), ORIGIN).get(0);
        // The default path is cut at the last slash of /cart/view. The parse after it fails
        // because a Cookie header is not a Set-Cookie header.
        assertEquals("/cart", bare.getPath());
        assertThrows(MalformedCookieException.class,
                () -> base.parse(new BasicHeader("Cookie", "k=v"), ORIGIN));
    }

    @Test
    void methodTooLargeExceptionHoldsItsMethod() {
        // The arguments are the internal class name, method name, descriptor and code size; 70000
        // lies over the JVM's 65535-byte limit on a method's code.
        MethodTooLargeException e = new MethodTooLargeException("a/B", "run", "()V", 70000);
        assertEquals("a/B", e.getClassName());
        assertEquals("run", e.getMethodName());
        assertEquals("()V", e.getDescriptor());
        assertEquals(70000, e.getCodeSize());
        assertTrue(e.getMessage().endsWith("a/B.run ()V"));
    }

    @Test
    void classesWithAnEmptyHiddenTableFailAtClassInit() throws IOException {
        // The names are given without the calvedor.org. prefix, which is added when each one is
        // loaded.
        String[] names = {
            "objectweb.asm.Handle",
            "apache.http.protocol.BasicHttpContext",
            "apache.http.protocol.RequestUserAgent",
            "apache.http.protocol.RequestTargetHost",
            "apache.http.impl.EnglishReasonPhraseCatalog",
            "apache.http.impl.conn.DefaultSchemePortResolver",
            "apache.http.impl.cookie.RFC2109VersionHandler",
            "apache.http.impl.cookie.BasicSecureHandler",
            "apache.http.impl.cookie.BasicDomainHandler",
            "apache.http.impl.cookie.RFC6265StrictSpec",
            "apache.http.impl.cookie.BasicMaxAgeHandler",
            "apache.http.impl.cookie.BasicExpiresHandler",
            "apache.http.impl.cookie.BasicCommentHandler",
            "apache.http.impl.cookie.RFC2965VersionAttributeHandler",
            "apache.http.message.BasicHeaderElement",
            "apache.http.client.params.HttpClientParamConfig",
            "apache.http.client.protocol.RequestAcceptEncoding",
            "apache.http.client.protocol.RequestClientConnControl",
            "apache.http.client.protocol.RequestExpectContinue",
            "apache.http.client.protocol.RequestDefaultHeaders",
            "apache.http.client.methods.HttpHead",
            "apache.http.client.methods.HttpEntityEnclosingRequestBase",
            "apache.http.client.methods.HttpGet",
        };
        // A loader of their own, so that no earlier test has tried their class init already.
        URL[] classPath = Stream.of(HashNode.class, BasicClientCookie.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        // With the platform loader as parent, the test class path is not visible through
        // delegation, so every listed class is defined and initialized anew by this loader.
        // Try-with-resources closes the loader afterwards.
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            for (String name : names) {
                // Only the first failed initialization of a class gives
                // ExceptionInInitializerError; a later attempt in the same loader gives
                // NoClassDefFoundError. The true argument runs the static initializer, and name
                // labels any failed assertion.
                ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
                        () -> Class.forName("calvedor.org." + name, true, loader), name);
                // The cause must be a StringIndexOutOfBoundsException, not some other error.
                assertTrue(error.getCause() instanceof StringIndexOutOfBoundsException, name);
            }
        }
    }
}
