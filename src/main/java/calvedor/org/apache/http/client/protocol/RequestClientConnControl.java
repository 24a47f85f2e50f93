/*
 * Adds connection-control headers to outgoing HTTP requests based on the request method and the
 * route stored in the context. Every header name, header value and log text is produced by DES
 * decryption. The static initializer decrypts a table of raw strings once, and decrypt then turns
 * an (index, key) pair into a cached plain string on first use. process reads the method and route
 * and returns early when HttpClientContext.a() gives null or the method matches. Otherwise it
 * picks a header from the hop count and tunnelling. decodeBytes and sneakyThrow serve both
 * decryption paths.
 */
package calvedor.org.apache.http.client.protocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.commons.logging.Log;
import calvedor.org.apache.commons.logging.LogFactory;
import calvedor.org.apache.http.HttpException;
import calvedor.org.apache.http.HttpRequest;
import calvedor.org.apache.http.HttpRequestInterceptor;
import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.conn.routing.RouteInfo;
import calvedor.org.apache.http.protocol.HttpContext;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * RequestClientConnControl adds connection control headers to outgoing
 * requests, depending on the request method and the route in the context.
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestClientConnControl implements HttpRequestInterceptor {

    private final Log log = LogFactory.getLog(getClass());
    private static final String PROXY_CONN_DIRECTIVE;
    /**
     * Computed once at class load and XORed into every key passed to decrypt, so each call site's
     * constant alone does not fix the key.
     */
    private static final long cipherKey = HashNode.create(1415382440877934970L, -4548892725128807416L, null).advance(205419265364244L);
    private static final String[] strings;
    private static final String[] stringCache;
    /**
     * Maps a thread id to a three-slot array of cipher, key factory and zero IV, so each thread
     * reuses its own Cipher instance instead of creating one per lookup.
     */
    private static final Map threadCiphers = new HashMap<>(13);

    static {
        try {
            long key = cipherKey ^ 0x11e293d81a16L;
            Cipher instance;
            Cipher cipher = instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian key bytes; for example, 0x0102030405060708
            // gives bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV for CBC.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] ss = new String[10];
            int i = 0;
            String s = "";
            int length = ""
                    .length();
            char c1 = ' ';
            int i1 = -1;
            // Walks the packed source, where each char read into c1 gives the length of the next
            // encrypted chunk; each chunk is decrypted into ss in order.
            l1:
            while (true) {
                i1++;
                String s1 = s.substring(i1, i1 + c1);
                int i2 = -1;
                while (true) {
                    String s2 = decodeBytes(instance.doFinal(s1.getBytes("ISO-8859-1"))).intern();
                    switch (i2) {
                        case 0:
                            ss[i++] = s2;
                            if ((i1 += c1) < length) {
                                c1 = s.charAt(i1);
                                break;
                            }
                            // Runs only after the second source is consumed (i2 == 0 path), so
                            // strings and stringCache are both set before decrypt is first called
                            // below.
                            strings = ss;
                            stringCache = new String[10];
                            PROXY_CONN_DIRECTIVE = decrypt(28404, 0x4c72f6a3665dcf7aL ^ key);
                            break l1;
                        default:
                            ss[i++] = s2;
                            if ((i1 += c1) < length) {
                                c1 = s.charAt(i1);
                                continue l1;
                            }
                            s = "";
                            length = ""
                                    .length();
                            c1 = '@';
                            i1 = -1;
                            break;
                    }
                    i1++;
                    s1 = s.substring(i1, i1 + c1);
                    i2 = 0;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchecked, so a decryption error aborts class initialization.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context)
            throws HttpException, IOException {
        String key = HttpClientContext.a();
        // Runs before the null check on key, so a null request is rejected even when the method
        // returns early.
        Args.notNull(request, decrypt(27746, 0x3e3073492aa648a0L ^ cipherKey ^ 0x5273ab7b1f5bL));
        final String method = request.getRequestLine().getMethod();
        // A null result from HttpClientContext.a() leaves the request untouched.
        if (key == null) {
            return;
        }

        // Requests with this method only get the directive header set
        if (method.equalsIgnoreCase(decrypt(26096, 0x61d329bb7c154135L ^ cipherKey ^ 0x5273ab7b1f5bL))) {
            // setHeader replaces any existing header of that name, unlike the addHeader calls
            // below, which first check for presence.
            request.setHeader(decrypt(8771, 0x46b99b4b6b18683L ^ cipherKey ^ 0x5273ab7b1f5bL), decrypt(4230, 0xd475a51c2063440L ^ cipherKey ^ 0x5273ab7b1f5bL));
            return;
        }

        // Nothing to do without a route in the context
        final HttpClientContext clientContext = HttpClientContext.adapt(context);
        final RouteInfo route = clientContext.getHttpRoute();
        if (route == null) {
            this.log.debug(decrypt(26223, 0x444a76b8e462c2a3L ^ cipherKey ^ 0x5273ab7b1f5bL));
            return;
        }

        // Direct or tunnelled route: add the header unless it is already present
        if (route.getHopCount() == 1 || route.isTunnelled()) {
            if (!request.containsHeader(decrypt(4488, 0xb45d1981e93b545L ^ cipherKey ^ 0x5273ab7b1f5bL))) {
                request.addHeader(decrypt(21025, 0x41711f93bd5f6e5L ^ cipherKey ^ 0x5273ab7b1f5bL), decrypt(24695, 0x2066c173e317c4b0L ^ cipherKey ^ 0x5273ab7b1f5bL));
            }
        }

        // Plain proxy route: add the header unless it is already present
        if (route.getHopCount() == 2 && !route.isTunnelled()) {
            if (!request.containsHeader(decrypt(861, 0x3e3f6665e5c9279cL ^ cipherKey ^ 0x5273ab7b1f5bL))) {
                request.addHeader(decrypt(861, 0x3e3f6665e5c9279cL ^ cipherKey ^ 0x5273ab7b1f5bL), decrypt(24695, 0x2066c173e317c4b0L ^ cipherKey ^ 0x5273ab7b1f5bL));
            }
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static HttpException wrapException(HttpException e) {
        return e;
    }

    /**
     * Decodes modified-UTF-8-style bytes. Values below 192 map directly to one char. A lead byte
     * 192–223 joins with the next byte; for example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. A
     * lead byte of 224 or more uses three bytes, and is dropped when fewer than two bytes follow
     * it.
     */
    private static String decodeBytes(byte[] bs) {
        int i = 0;
        int length;
        char[] cs = new char[length = bs.length];
        for (int i1 = 0; i1 < length; i1++) {
            int i2;
            if ((i2 = 0xff & bs[i1]) < 192) {
                cs[i++] = (char) i2;
            } else if (i2 < 224) {
                char c1 = (char) ((char) (i2 & 0x1f) << 6);
                i1++;
                char c2 = (char) (c1 | (char) (bs[i1] & 0x3f));
                cs[i++] = c2;
            } else if (i1 < length - 2) {
                char c1 = (char) ((char) (i2 & 0xf) << 12);
                i1++;
                char c2 = (char) (c1 | (char) (bs[i1] & 0x3f) << 6);
                i1++;
                char c3 = (char) (c2 | (char) (bs[i1] & 0x3f));
                cs[i++] = c3;
            }
        }
        // i counts the chars actually written, which can be fewer than the byte length.
        return new String(cs, 0, i);
    }

    private static String decrypt(int i, long l) {
        try {
            // Folds the low 15 bits of the key and a fixed mask into i to get the table slot; the
            // full long l is still used below as the DES key.
            int i1 = i ^ (int) (l & 0x7fffL) ^ 0x4fc5;
            // Caches per slot, so each string is decrypted at most once; later calls return the
            // stored value.
            if (stringCache[i1] == null) {
                Object[] os;
                try {
                    Long l1 = Thread.currentThread().getId();
                    os = (Object[]) threadCiphers.get(l1);
                    if (os == null) {
                        os = new Object[3];
                        os[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        os[1] = SecretKeyFactory.getInstance("DES");
                        os[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(l1, os);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("calvedor/org/apache/http/client/protocol/RequestClientConnControl", e);
                }
                byte[] bs = new byte[8];
                bs[0] = (byte) (int) (l >>> 56);
                for (int i2 = 1; i2 < 8; i2++) {
                    bs[i2] = (byte) (int) (l << i2 * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(bs);
                SecretKey key = ((SecretKeyFactory) os[1]).generateSecret(spec);
                ((Cipher) os[0]).init(2, key, (IvParameterSpec) os[2]);
                byte[] bytes = strings[i1].getBytes("ISO-8859-1");
                stringCache[i1] = decodeBytes(((Cipher) os[0]).doFinal(bytes));
            }
            return stringCache[i1];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
