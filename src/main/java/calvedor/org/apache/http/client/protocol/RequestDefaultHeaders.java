/*
 * Request interceptor that copies a collection of headers onto outgoing requests, taking them from
 * the request's parameters or, when those give none, from the collection passed to the
 * constructor. Its argument-check message, the method name it skips and the parameter name it
 * looks up are entries of a DES-encrypted string table rather than literals. The static
 * initializer decrypts the packed table once with a key derived from seed. decryptString then
 * decrypts single entries on first use and caches them. The steps process takes also depend on
 * whether HttpClientContext.a() returns null.
 */
package calvedor.org.apache.http.client.protocol;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.Header;
import calvedor.org.apache.http.HttpException;
import calvedor.org.apache.http.HttpRequest;
import calvedor.org.apache.http.HttpRequestInterceptor;
import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.protocol.HttpContext;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.IMMUTABLE_CONDITIONAL)
public class RequestDefaultHeaders implements HttpRequestInterceptor {
    /**
     * Fallback headers used when the request parameters supply none; null with the no-argument
     * constructor, in which case the non-null-flag path of process adds nothing.
     */
    private final Collection<? extends Header> defaultHeaders;
    /**
     * Base value from which every key in this class is derived by XOR; computed once at class
     * load.
     */
    private static final long seed = HashNode.create(-8459437228267005556L, 3536650369059744278L, null).advance(49838899304081L);
    /**
     * Three encrypted entries, indexed by the slot decryptString computes.
     */
    private static final String[] encryptedStrings;
    /**
     * Decrypted entries parallel to encryptedStrings, filled lazily; a null slot means not yet
     * decrypted.
     */
    private static final String[] decryptedCache;
    /**
     * Thread id to that thread's Cipher, key factory and IV, so each thread works with its own
     * Cipher instance.
     */
    private static final Map cipherByThread = new HashMap(13);

    static {
        try {
            // Unpacks the string table; each entry is still encrypted with its own key
            long key = seed ^ 0x4f7f8a798e67L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the key into eight big-endian bytes, e.g. 0x0102030405060708 yields 01, 02,
            // ..., 08; shifting left by i*8 and then unsigned right by 56 isolates byte i.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the same IV decryptString
            // uses.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[3];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // The first chunk is 40 chars long; every later chunk is preceded by one char holding
            // its length.
            char chunkLength = '(';
            int pos = -1;
            while (true) {
                // Steps over the length char before each chunk, and on the first pass moves pos
                // from -1 to 0.
                pos++;
                // ISO-8859-1 maps each char 0-255 to exactly one byte, so ciphertext stored in a
                // String converts back unchanged.
                String decoded = decodeModifiedUtf8(cipher.doFinal(data.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decoded;
                // Moves past the chunk; reaching the end of data ends the table.
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(pos);
            }
            encryptedStrings = strings;
            decryptedCache = new String[3];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // calvedor.org.apache.http.HttpRequestInterceptor
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        long key = seed ^ 0x7d33c47ae915L;
        // Every branch below that tests flag runs only when this call returns non-null.
        String flag = HttpClientContext.a();
        Collection<? extends Header> collection;
        Args.notNull(httpRequest, decryptString(2823, 0x587a8a0fdbc834ceL ^ key));
        String method = httpRequest.getRequestLine().getMethod();
        Object value = method;
        if (flag != null) {
            // A request whose method equals this table entry, ignoring case, gets no default
            // headers.
            if (method.equalsIgnoreCase(decryptString(25833, 0x50682d055fcedb23L ^ key))) {
                return;
            }
            // Headers supplied through the request parameters take precedence over the
            // constructor's collection.
            value = httpRequest.getParams().getParameter(decryptString(25197, 0x4c2bd185af2edda6L ^ key));
        }
        collection = (Collection) value;
        if (flag != null) {
            if (collection == null) {
                collection = this.defaultHeaders;
            }
            if (collection == null) {
                return;
            }
        }
        for (Header header : collection) {
            // Headers are added rather than set, so a header already on the request with the same
            // name stays alongside the default.
            httpRequest.addHeader(header);
            if (flag == null) {
                break;
            }
        }
    }

    /**
     * The collection reference is stored as given, so later changes to it affect later requests.
     */
    public RequestDefaultHeaders(Collection<? extends Header> collection) {
        this.defaultHeaders = collection;
    }

    public RequestDefaultHeaders() {
        this(null);
    }

    /**
     * Decodes bytes in the modified UTF-8 layout: a byte below 0xC0 becomes one char; a lead byte
     * 0xC0-0xDF takes one continuation byte, e.g. C3 A9 gives (3 << 6) | 0x29 = U+00E9.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;
        for (int pos = 0; pos < length; pos++) {
            int lead = bytes[pos] & 255;
            if (lead < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((lead & 31) << 6);
                pos++;
                chars[count++] = (char) (high | ((char) (bytes[pos] & 63)));
            } else if (pos < length - 2) {
                char high = (char) ((lead & 15) << 12);
                pos++;
                char middle = (char) (high | ((char) (bytes[pos] & 63) << 6));
                pos++;
                chars[count++] = (char) (middle | ((char) (bytes[pos] & 63)));
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Returns a table entry, decrypting it with the given key on first request and caching the
     * result so later calls for the same slot skip the cipher.
     */
    private static String decryptString(int index, long key) {
        try {
            // The index and the key together select the slot, so each call site's pair must land
            // in 0..2.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x54ca;
            if (RequestDefaultHeaders.decryptedCache[slot] == null) {
                Object[] cipherParts;
                // Cipher objects are cached per thread id
                try {
                    Long threadId = Long.valueOf(Thread.currentThread().getId());
                    cipherParts = (Object[]) cipherByThread.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        cipherByThread.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("calvedor/org/apache/http/client/protocol/RequestDefaultHeaders", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                }
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
                // The per-thread Cipher is re-initialised with this entry's key before every
                // decryption, since each entry has its own key.
                RequestDefaultHeaders.decryptedCache[slot] = decodeModifiedUtf8(((Cipher) cipherParts[0]).doFinal(RequestDefaultHeaders.encryptedStrings[slot].getBytes("ISO-8859-1")));
            }
            return RequestDefaultHeaders.decryptedCache[slot];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The generic cast is erased at runtime, so any Throwable, checked or not, propagates
     * undeclared; the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
