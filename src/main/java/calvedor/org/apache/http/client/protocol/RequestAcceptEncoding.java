/*
 * Adds one header to outgoing HTTP requests, with the header name and default value taken from a
 * small table of encrypted strings. The constructor fixes the header value once, and process reads
 * the request config through HttpClientContext to decide whether to add the header. At class load
 * the static initializer decrypts the table with DES in CBC mode. decryptString later decrypts
 * single entries on demand into a cache shared by all threads, and decodeModifiedUtf8 turns the
 * decrypted bytes into text on both paths.
 */
package calvedor.org.apache.http.client.protocol;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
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
import calvedor.org.apache.http.client.config.RequestConfig;
import calvedor.org.apache.http.protocol.HttpContext;

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestAcceptEncoding implements HttpRequestInterceptor {

    /**
     * Set once in the constructor, either to a comma-joined decoder list or to a table value, and
     * never changed afterwards.
     */
    private final String acceptEncoding;

    public RequestAcceptEncoding() {
        this(null);
    }

    public RequestAcceptEncoding(final List<String> contentDecoderList) {
        // Each decryptString call below XORs its key argument with this mask, so every real key
        // depends on decryptKey.
        long mkey = decryptKey ^ 0x629205fdc258L;
        String guard = HttpClientContext.flowGuard();
        // Without a guard the list is dereferenced unchecked and the default value is always used
        if ((guard == null || contentDecoderList != null) && !contentDecoderList.isEmpty() && guard != null) {
            // Runs only when the guard value is non-null and the list has entries. Entries are
            // joined in list order with commas and no spaces, so ["gzip", "deflate"] becomes
            // "gzip,deflate".
            final StringBuilder buf = new StringBuilder();
            for (int i = 0; i < contentDecoderList.size(); i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(contentDecoderList.get(i));
            }
            this.acceptEncoding = buf.toString();
        } else {
            this.acceptEncoding = decryptString(11401, 0x289ffd1766c830ceL ^ mkey);
        }
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context)
            throws HttpException, IOException {
        long mkey = decryptKey ^ 0x45645fda8693L;
        String guard = HttpClientContext.flowGuard();
        final HttpClientContext clientContext = HttpClientContext.adapt(context);
        final RequestConfig config = clientContext.getRequestConfig();
        // The header name comes from the string table, and the flag first records whether the
        // request already carries that header.
        boolean addHeader = request.containsHeader(decryptString(1536, 0x64fbe76ac0c15e8fL ^ mkey));
        // When a guard value is present, an existing header is left alone; otherwise the header is
        // added only if the request config enables content compression.
        if (guard != null) {
            if (addHeader) {
                return;
            }
            addHeader = config.isContentCompressionEnabled();
        }
        if (addHeader) {
            // addHeader appends rather than replaces, so the presence check above is what keeps
            // the header from appearing twice.
            request.addHeader(decryptString(8526, 0x96e7bc27422f9c0L ^ mkey),
                    this.acceptEncoding);
        }
    }

    /**
     * Handles one-, two- and three-byte sequences. For example, 0xC3 0xA9 gives ((0xC3 & 31) << 6)
     * | (0xA9 & 63) = 0xC0 | 0x29 = 0xE9. A lead byte of 0xE0 or above with fewer than two bytes
     * after it is dropped. The char array can be sized to the input because each char uses at
     * least one byte.
     */
    private static String decodeModifiedUtf8(final byte[] bytes) {
        int count = 0;
        final char[] chars = new char[bytes.length];
        final int length = bytes.length;

        for (int i = 0; i < length; ++i) {
            int v;
            if ((v = 255 & bytes[i]) < 192) {
                chars[count++] = (char) v;
            } else if (v < 224) {
                chars[count++] =
                        (char) ((char) (v & 31) << 6 | (char) (bytes[++i] & 63));
            } else if (i < length - 2) {
                chars[count++] = (char) ((char) (v & 15) << 12
                        | (char) (bytes[++i] & 63) << 6 | (char) (bytes[++i] & 63));
            }
        }

        return new String(chars, 0, count);
    }

    /**
     * Every DES key in this class is derived from this value, computed once at class load.
     */
    private static final long decryptKey = HashNode.create(4084949832828892251L, 3151686207148420566L, null)
            .advance(202423025313706L);
    private static final String[] threadCache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV. It gains one entry for
     * each distinct thread that decrypts a string.
     */
    private static final Map threadCiphers = new HashMap(13);
    private static final String[] encryptedStrings;
    static {
        try {
            long seed = decryptKey ^ 0x3170d7242d70L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Key bytes run from most to least significant byte of the seed, so 0x0102030405060708
            // gives 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) ((int) (seed >>> 56));
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) ((int) (seed << j * 8 >>> 56));
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            String[] decoded = new String[3];
            int length = "".length();
            char chunkLength = 24;
            int i = -1;

            int count = 0;

            // Each chunk is prefixed by the length of the next one
            do {
                i++;
                String str = "".substring(i, i
                        + chunkLength);

                // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the cipher gets the
                // chunk's raw bytes.
                byte[] data = str.getBytes("ISO-8859-1");
                String enc = decodeModifiedUtf8(cipher.doFinal(data)).intern();
                decoded[count++] = enc;
                // Moves past the chunk. The loop stops once the position reaches the end;
                // otherwise the char there gives the next chunk's length.
                i += chunkLength;
                if (i >= length) {
                    break;
                }
                chunkLength = "".charAt(i);
            } while (true);

            encryptedStrings = decoded;
            // Starts with one empty slot per table entry, and decryptString fills the slots
            // lazily.
            threadCache = new String[encryptedStrings.length];
        } catch (Throwable t) {
            // Any failure is rethrown unchanged, which makes class initialization fail.
            throw sneakyThrow(t);
        }
    }

    private static String decryptString(int index, long key) {
        try {
            // The slot is index ^ (low 15 bits of key) ^ 0x338f, and it must fall inside the
            // table.
            index = index ^ (int) (key & 32767L) ^ 0x338f;
            String decrypted = threadCache[index];
            // Only a cache miss pays for key setup and decryption.
            if (decrypted == null) {
                long threadId = Thread.currentThread().getId();

                Object[] objects;
                try {
                    Object temp = threadId;

                    // One cipher set per thread, since Cipher instances are not thread-safe
                    objects = (Object[]) threadCiphers.get(temp);
                    if (objects == null) {
                        objects = new Object[3];
                        objects[0] = Cipher.
                                getInstance("DES/CBC/PKCS5Padding");
                        objects[1] = SecretKeyFactory.
                                getInstance("DES");
                        objects[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(temp, objects);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("calvedor/org/apache/http/client/protocol/RequestAcceptEncoding", e);
                }

                SecretKey key2;
                byte[] bytes;
                long v = key;
                bytes = new byte[8];
                // Uses the same most-significant-first byte split as the static initializer,
                // applied here to the caller's key.
                bytes[0] = (byte) ((int) (v >>> 56));
                for (int i = 1; i < 8; i++) {
                    bytes[i] = (byte) ((int) (v << i * 8 >>> 56));
                }
                DESKeySpec spec = new DESKeySpec(bytes);
                key2 = ((SecretKeyFactory) objects[1]).generateSecret(spec);
                ((Cipher) objects[0]).init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec) objects[2]);
                // The entry already decrypted at class load is decrypted again with the caller's
                // key, then decoded to text.
                bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decrypted = decodeModifiedUtf8(((Cipher) objects[0]).
                        doFinal(bytes));
                threadCache[index] = decrypted;
            }

            return decrypted;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates, and callers
        // can write throw sneakyThrow(t) to end their control flow.
        throw (T) thrown;
    }
}
