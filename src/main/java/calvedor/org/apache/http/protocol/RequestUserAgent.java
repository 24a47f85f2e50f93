/*
 * Adds a user agent header to requests that lack one. The value comes from a per-request parameter
 * in HttpParams when that yields one, and from the constructor's value otherwise; with neither, no
 * header is added. Header and parameter names come from decryptString, which decrypts entries of
 * the table built by the static initializer and caches them. cipherCache keeps one set of cipher
 * objects per thread. When the array from HttpCoreContext.b() is non-null, some checks take
 * shorter branches.
 */
package calvedor.org.apache.http.protocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.HttpException;
import calvedor.org.apache.http.HttpRequest;
import calvedor.org.apache.http.HttpRequestInterceptor;
import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.params.HttpParams;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * Request interceptor that adds a user agent header if it is not already
 * present in the request being executed.
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestUserAgent implements HttpRequestInterceptor {

    // Seed from which the string table keys are derived.
    private static final long key = HashNode.create(-5144090714854202999L, 1930646276372549785L, null).advance(131856824224707L);
    /**
     * Entries produced by the initializer's pass; decryptString decrypts each once more on first
     * lookup.
     */
    private static final String[] encryptedStrings;
    /**
     * Same length as encryptedStrings; a slot stays null until its entry is first requested.
     */
    private static final String[] decryptedStrings;
    /**
     * Thread id to {Cipher, SecretKeyFactory, zero IV}, created on a thread's first lookup and
     * reused afterwards.
     */
    private static final Map cipherCache = new HashMap<>(13);

    /**
     * Fallback header value fixed at construction; when it is null, only a request parameter can
     * supply the header.
     */
    private final String userAgent;

    static {
        try {
            // The initializer's DES key is the eight bytes of this seed, high byte first.
            long seed = key ^ 0x7dc705ada932L;
            Cipher desCipher;
            Cipher cipher = desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Sized to the total chunk count of both segments, filled in order through count.
            String[] strings = new String[4];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // Length of the first chunk; each later chunk is preceded by a char giving its own
            // length.
            char chunkLen = ' ';
            int pos = -1;
            // Splits the packed data into length-prefixed chunks and decrypts each one.
            outer: while (true) {
                pos++;
                String chunk = data.substring(pos, pos + chunkLen);
                // State -1 means the first segment. After that segment's last chunk, the loop
                // moves to the second segment with state 0, and the end of the second segment
                // publishes both tables.
                int state = -1;
                while (true) {
                    // PKCS5 padding is stripped by doFinal, so the decrypted bytes are at least
                    // one fewer than the chunk's chars.
                    String decoded = decodeUtf8(desCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            strings[count++] = decoded;
                            if ((pos += chunkLen) < length) {
                                chunkLen = data.charAt(pos);
                                break;
                            }
                            // decryptString relies on both tables, which exist only from this
                            // point on.
                            encryptedStrings = strings;
                            decryptedStrings = new String[4];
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
                            chunkLen = '\u0018';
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
            // class cannot be used afterwards.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates a new RequestUserAgent interceptor.
     *
     * @param useragent the user agent value; may be {@code null}.
     */
    public RequestUserAgent(final String useragent) {
        super();
        // Stored as given, including null; it is read only when the request parameters yield no
        // value.
        this.userAgent = useragent;
    }

    /**
     * Creates a new RequestUserAgent interceptor without a fixed user agent.
     */
    public RequestUserAgent() {
        this(null);
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
        // Per-call seeds below are literals XORed with this value.
        long keyreal = key ^ 0xb7398cffc15L;
        int[] flags = HttpCoreContext.b();
        Args.notNull(request, decryptString(19486, 0x5e995827d41771a3L ^ keyreal));
        int[] flag = flags;
        // A header already present is neither replaced nor doubled; the request is left untouched.
        if (!request.containsHeader(decryptString(22785, 0xc18c6e5b4c3e4beL ^ keyreal))) {
            String useragent = null;
            // A per-request parameter wins over the constructor value.
            HttpParams params = request.getParams();
            paramsRead: {
                Object param;
                paramRead: {
                    HttpException e;
                    try {
                        if (false) {
                            throw (HttpException) null;
                        }
                        param = params;
                        // With flag set, param stays the params object itself and is cast to
                        // String below instead of being looked up.
                        if (flag != null) {
                            break paramRead;
                        }
                        // With no params object, useragent stays null and the constructor value is
                        // used.
                        if (param == null) {
                            break paramsRead;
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
                        // Looks up the parameter by its table name; a null result also falls back
                        // to the constructor value.
                        param = params.getParameter(decryptString(23118, 0x5348e81fe623e7f0L ^ keyreal));
                        break paramRead;
                    } catch (HttpException thrown) {
                        e = thrown;
                    }
                    throw passThrough(e);
                }
                // A parameter that is set must be a String, or this cast throws
                // ClassCastException.
                useragent = (String) param;
            }
            String value;
            chosen: {
                fallback: {
                    try {
                        if (false) {
                            throw (HttpException) null;
                        }
                        value = useragent;
                        // With flag set, the value as read is used with no fallback to the
                        // constructor value.
                        if (flag != null) {
                            break chosen;
                        }
                        if (value != null) {
                            break fallback;
                        }
                    } catch (HttpException e) {
                        throw passThrough(e);
                    }
                    // For example, new RequestUserAgent("Agent/1") with no matching parameter
                    // reaches here and sends "Agent/1".
                    useragent = this.userAgent;
                }
                value = useragent;
            }
            try {
                if (false) {
                    throw (HttpException) null;
                }
                // Both sources null means no header is added at all.
                if (value != null) {
                    request.addHeader(decryptString(28305, 0x4cfdd210869dd32dL ^ keyreal), useragent);
                }
            } catch (HttpException e) {
                throw passThrough(e);
            }
        }
    }

    /**
     * Identity helper: every catch rethrows via throw passThrough(e), so the exception leaves
     * exactly as caught.
     */
    private static HttpException passThrough(HttpException e) {
        return e;
    }

    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        // At most one char per byte, so the array never overflows; count is the real length.
        char[] chars = new char[length = bytes.length];
        for (int pos = 0; pos < length; pos++) {
            int lead;
            // Below 0xC0, the byte value is the char value.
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
            // XOR of id, the seed's low 15 bits and this class's constant gives the table index.
            int index = id ^ (int) (seed & 0x7fffL) ^ 0x56be;
            // Only the first request for an index pays for key setup and decryption.
            if (decryptedStrings[index] == null) {
                Object[] cached;
                try {
                    // Boxed thread id as map key; a thread seen before gets its cached cipher
                    // objects back.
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
                    // Failures to obtain the algorithms are wrapped in a RuntimeException naming
                    // the class.
                    throw new RuntimeException("calvedor/org/apache/http/protocol/RequestUserAgent", e);
                }
                byte[] keyBytes = new byte[8];
                // The call's seed becomes the DES key, high byte first: seed 0x1122334455667788
                // gives 11 22 33 44 55 66 77 88.
                keyBytes[0] = (byte) (int) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                // ISO-8859-1 maps each char in the range 0–255 back to one byte for doFinal.
                byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeUtf8(((Cipher) cached[0]).doFinal(bytes));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            // Checked exceptions from the cipher calls leave unwrapped through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable is thrown without being declared;
     * the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
