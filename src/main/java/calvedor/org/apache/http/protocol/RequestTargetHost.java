/*
 * Adds a host header to outgoing HTTP requests. process first tests the method and protocol
 * version. If the request lacks the header, it takes the target host from the context, or else
 * builds one from the remote address and port of an HttpInetConnection. Header names and messages
 * come from decryptString, which decrypts entries of the table that the static initializer builds
 * and caches the results in decryptedStrings. When the array from HttpCoreContext.b() is non-null,
 * several checks take a shorter branch.
 */
package calvedor.org.apache.http.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.HttpConnection;
import calvedor.org.apache.http.HttpException;
import calvedor.org.apache.http.HttpHost;
import calvedor.org.apache.http.HttpInetConnection;
import calvedor.org.apache.http.HttpRequest;
import calvedor.org.apache.http.HttpRequestInterceptor;
import calvedor.org.apache.http.HttpVersion;
import calvedor.org.apache.http.ProtocolException;
import calvedor.org.apache.http.ProtocolVersion;
import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * Request interceptor that adds the target host as a header unless the
 * request already carries it.
 * <p>
 * If the context has no target host, the remote address of the
 * {@link HttpInetConnection} is used instead.
 * </p>
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestTargetHost implements HttpRequestInterceptor {

    // Seed from which the string table keys are derived.
    private static final long key = HashNode.create(-3262083486451428274L, 6944069194997901568L, null).advance(64405550819001L);
    /**
     * Holds the results of the initializer's decryption pass; decryptString decrypts an entry once
     * more on its first lookup.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache with the same length as encryptedStrings; a null slot means that entry
     * has not been requested yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a boxed thread id to an array of Cipher, SecretKeyFactory and zero IvParameterSpec, so
     * each thread reuses its own Cipher across decryptString calls.
     */
    private static final Map cipherCache = new HashMap<>(13);

    static {
        try {
            // The initializer's key comes from key mixed with its own constant, separate from the
            // per-call seeds that decryptString receives.
            long seed = key ^ 0xf027a86af6dL;
            Cipher desCipher;
            Cipher cipher = desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The eight DES key bytes are the seed's bytes, most significant first: shifting left
            // by i*8 and then unsigned right by 56 isolates byte i, so seed 0x0102030405060708
            // yields 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the same as the
            // IvParameterSpec that decryptString caches.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Capacity must equal the total chunk count of both data segments, since count indexes
            // the chunks in order.
            String[] strings = new String[5];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // Gives the first chunk's length; every later chunk's length is the char stored in
            // data just before that chunk.
            char chunkLen = '\u0018';
            int pos = -1;
            // Splits the packed data into length-prefixed chunks and decrypts each one.
            outer: while (true) {
                pos++;
                String chunk = data.substring(pos, pos + chunkLen);
                // State -1 means the first segment. Once that segment runs out, the default branch
                // loads the second segment with its own first chunk length and sets state 0.
                int state = -1;
                while (true) {
                    // Each chunk is read as ISO-8859-1, so every char becomes one byte; it is then
                    // decrypted, decoded and interned.
                    String decoded = decodeUtf8(desCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            strings[count++] = decoded;
                            // Skips past the chunk; if data remains, the char at the new position
                            // is the next chunk length and reading resumes one past it.
                            if ((pos += chunkLen) < length) {
                                chunkLen = data.charAt(pos);
                                break;
                            }
                            // The tables exist only from here on, so decryptString cannot run
                            // before this initializer has completed.
                            encryptedStrings = strings;
                            decryptedStrings = new String[5];
                            break outer;
                        default:
                            strings[count++] = decoded;
                            if ((pos += chunkLen) < length) {
                                chunkLen = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLen = '\u0010';
                            pos = -1;
                            break;
                    }
                    pos++;
                    chunk = data.substring(pos, pos + chunkLen);
                    state = 0;
                }
            }
        } catch (Throwable t) {
            // A Throwable that is not an Error surfaces as an ExceptionInInitializerError, and the
            // class fails to initialize.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // Each decryptString call below gets its seed by XORing a literal with keyreal, so both
        // the table index and the DES key depend on key.
        long keyreal = key ^ 0x7a76d2d99da1L;
        int[] flags = HttpCoreContext.b();
        Args.notNull(request, decryptString(20551, 0x6e5575e762111e14L ^ keyreal));
        HttpCoreContext coreContext = HttpCoreContext.adapt(context);
        int[] flag = flags;
        ProtocolVersion ver = request.getRequestLine().getProtocolVersion();
        String method = request.getRequestLine().getMethod();
        boolean handled;
        checked: {
            checkHeader: {
                HttpException e;
                HttpException thrown;
                failed: {
                    try {
                        if (false) {
                            throw (HttpException) null;
                        }
                        // With flag null, a matching method on HTTP/1.0 or lower returns without a
                        // header; a matching method on a newer version goes on to the header
                        // check.
                        handled = method.equalsIgnoreCase(decryptString(26040, 0x1b9c7a4bca122beaL ^ keyreal));
                        if (flag != null) {
                            // With flag set, handled is the method match itself: a matching method
                            // gets no header, and any other method gets one without the
                            // containsHeader check.
                            break checked;
                        }
                        if (!handled) {
                            break checkHeader;
                        }
                    } catch (HttpException caught) {
                        try {
                            // passThrough returns its argument unchanged, so each catch in this
                            // method rethrows the same HttpException it caught.
                            throw passThrough(caught);
                        } catch (HttpException rethrown) {
                            e = rethrown;
                            break failed;
                        }
                    }
                    try {
                        if (false) {
                            throw (HttpException) null;
                        }
                        try {
                            if (false) {
                                throw (HttpException) null;
                            }
                            // lessEquals against HTTP/1.0 is true for 1.0 and 0.9 but false for
                            // 1.1.
                            handled = ver.lessEquals(HttpVersion.HTTP_1_0);
                            if (flag != null) {
                                // With flag set, handled is this version test, so only versions
                                // newer than 1.0 get the header.
                                break checked;
                            }
                        } catch (HttpException caught) {
                            e = caught;
                            break failed;
                        }
                        if (!handled) {
                            break checkHeader;
                        }
                        return;
                    } catch (HttpException caught) {
                        thrown = caught;
                        throw passThrough(thrown);
                    }
                }
                try {
                    throw passThrough(e);
                } catch (HttpException caught) {
                    thrown = caught;
                }
                throw passThrough(thrown);
            }
            // Reached for a non-matching method, or for a matching method on a newer version; an
            // existing header is kept and no second one is added.
            handled = request.containsHeader(decryptString(16345, 0x636e9a3b9dedf189L ^ keyreal));
        }
        if (!handled) {
            // A target host from the context takes precedence; the connection is consulted only
            // when it is null.
            HttpHost targetHost = coreContext.getTargetHost();
            hostKnown: {
                if (targetHost == null) {
                    HttpConnection conn = coreContext.getConnection();
                    resolved: {
                        HttpConnection connection;
                        isInet: {
                            HttpException e;
                            try {
                                if (false) {
                                    throw (HttpException) null;
                                }
                                connection = conn;
                                // With flag set, the connection is cast to HttpInetConnection
                                // below without the instanceof check.
                                if (flag != null) {
                                    break isInet;
                                }
                                // A connection that is not an HttpInetConnection, or a null one
                                // since instanceof is false for null, leaves targetHost null.
                                if (!(connection instanceof HttpInetConnection)) {
                                    break resolved;
                                }
                            } catch (HttpException thrown) {
                                try {
                                    throw passThrough(thrown);
                                } catch (HttpException caught) {
                                    e = caught;
                                    throw passThrough(e);
                                }
                            }
                            try {
                                if (false) {
                                    throw (HttpException) null;
                                }
                                connection = conn;
                                break isInet;
                            } catch (HttpException thrown) {
                                e = thrown;
                            }
                            throw passThrough(e);
                        }
                        // Fall back to the remote address of the connection.
                        InetAddress address = ((HttpInetConnection) connection).getRemoteAddress();
                        // InetAddress.getHostName may perform a reverse DNS lookup when the
                        // address was built from a raw IP.
                        int port = ((HttpInetConnection) conn).getRemotePort();
                        // A null remote address leaves targetHost null for the version check
                        // below.
                        if (address != null) {
                            targetHost = new HttpHost(address.getHostName(), port);
                        }
                    }
                    noHost: {
                        HttpException e;
                        try {
                            if (false) {
                                throw (HttpException) null;
                            }
                            if (targetHost != null) {
                                break hostKnown;
                            }
                            // Without a host, requests at HTTP/1.0 or lower return with no header;
                            // newer versions fail. For example, an HTTP/1.1 request with no
                            // context host and a non-inet connection ends in ProtocolException.
                            if (!ver.lessEquals(HttpVersion.HTTP_1_0)) {
                                break noHost;
                            }
                        } catch (HttpException thrown) {
                            try {
                                throw passThrough(thrown);
                            } catch (HttpException caught) {
                                e = caught;
                                throw passThrough(e);
                            }
                        }
                        try {
                            if (false) {
                                throw (HttpException) null;
                            }
                            return;
                        } catch (HttpException thrown) {
                            e = thrown;
                        }
                        throw passThrough(e);
                    }
                    throw new ProtocolException(decryptString(24317, 0x1aa511a7cc9c10acL ^ keyreal));
                }
            }
            // targetHost is non-null here: it came from the context or the connection, because
            // every other path has already returned or thrown.
            request.addHeader(decryptString(17051, 0x790068b92af58cccL ^ keyreal), targetHost.toHostString());
        }
    }

    /**
     * Identity helper used as throw passThrough(e), so exceptions leave exactly as caught.
     */
    private static HttpException passThrough(HttpException e) {
        return e;
    }

    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        // Each char consumes at least one byte, so bytes.length chars always suffice and count
        // records how many were filled.
        char[] chars = new char[length = bytes.length];
        for (int pos = 0; pos < length; pos++) {
            int lead;
            // Lead bytes below 0xC0 map straight to one char, so both ASCII and 0x80–0xBF pass
            // through unchanged.
            if ((lead = 0xff & bytes[pos]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 0x1f) << 6);
                pos++;
                char ch = (char) (high | (char) (bytes[pos] & 0x3f));
                chars[count++] = ch;
            } else if (pos < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                pos++;
                char mid = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
                pos++;
                char ch = (char) (mid | (char) (bytes[pos] & 0x3f));
                chars[count++] = ch;
            }
        }
        return new String(chars, 0, count);
    }

    // Decrypts a string table entry on first use, with cipher objects cached per thread.
    private static String decryptString(int id, long seed) {
        try {
            // The table index is id XORed with the seed's low 15 bits and a class constant; call
            // sites pick id and seed so that the result lands in the table.
            int index = id ^ (int) (seed & 0x7fffL) ^ 0x2552;
            // Each entry is decrypted once; later calls return the cached string.
            if (decryptedStrings[index] == null) {
                Object[] cached;
                try {
                    // Cipher objects are kept per thread id, so one thread's init and doFinal
                    // never use another thread's Cipher instance.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cached);
                    }
                } catch (Exception e) {
                    // Failures to obtain the algorithms are wrapped, with the class's internal
                    // name as the message.
                    throw new RuntimeException("calvedor/org/apache/http/protocol/RequestTargetHost", e);
                }
                byte[] keyBytes = new byte[8];
                // Same byte layout as in the initializer: the per-call seed is the DES key, high
                // byte first, so each entry can have its own key.
                keyBytes[0] = (byte) (int) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                // ISO-8859-1 turns each stored char in the range 0–255 back into exactly one byte
                // before decryption.
                byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeUtf8(((Cipher) cached[0]).doFinal(bytes));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown undeclared; the
     * RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
