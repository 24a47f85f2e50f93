/*
 * Request interceptor that, for requests carrying an entity, may add one header whose name and
 * value come from an encrypted string table. Whether it does so depends on the expect-continue
 * setting of the request config, the entity's content length and the protocol version. The static
 * initializer decrypts a four-entry table, packed in two blocks, with a key derived from seed.
 * decryptString decrypts and caches single entries by slot, using a Cipher kept per thread. Which
 * checks process applies depends on whether HttpClientContext.a() returns null.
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

import calvedor.org.apache.http.HttpEntity;
import calvedor.org.apache.http.HttpEntityEnclosingRequest;
import calvedor.org.apache.http.HttpException;
import calvedor.org.apache.http.HttpRequest;
import calvedor.org.apache.http.HttpRequestInterceptor;
import calvedor.org.apache.http.HttpVersion;
import calvedor.org.apache.http.ProtocolVersion;
import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.client.config.RequestConfig;
import calvedor.org.apache.http.protocol.HttpContext;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestExpectContinue implements HttpRequestInterceptor {
    /**
     * Base value from which each key in this class is derived by XOR at its use.
     */
    private static final long seed = HashNode.create(-1471984942179001987L, 7123226123372205705L, null).advance(79739901151625L);
    /**
     * Four encrypted entries, filled from both packed blocks in order.
     */
    private static final String[] encryptedStrings;
    /**
     * Decryptions cached by slot; null until decryptString first requests that slot.
     */
    private static final String[] decryptedCache;
    /**
     * Per-thread Cipher, key factory and IV triples, keyed by thread id.
     */
    private static final Map cipherByThread = new HashMap(13);

    static {
        try {
            // Unpacks the string table from two packed blocks; each entry is still encrypted with its own key
            long key = seed ^ 0x235406090429L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Byte i of the key, counting from the most significant, so a key of
                // 0xAA00000000000000 starts with 0xAA followed by seven zeros.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[4];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // The first block's first chunk is 32 chars; each later chunk is preceded by one char
            // giving its length.
            char chunkLength = ' ';
            int pos = -1;
            outer: while (true) {
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                // Stage -1 means the chunk came from the first block, stage 0 the second block.
                int stage = -1;
                while (true) {
                    String decoded = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        // In the second block, reaching the end of data finishes the whole table.
                        case 0:
                            strings[count++] = decoded;
                            if ((pos += chunkLength) < length) {
                                chunkLength = data.charAt(pos);
                                break;
                            }
                            break outer;
                        // In the first block, a further chunk goes back to the outer loop; at the
                        // block's end data switches to the second block, whose first chunk is 16
                        // chars.
                        default:
                            strings[count++] = decoded;
                            if ((pos += chunkLength) < length) {
                                chunkLength = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '\u0010';
                            pos = -1;
                            break;
                    }
                    // Steps over the length char, or from -1 to 0 at the start of the second
                    // block.
                    pos++;
                    chunk = data.substring(pos, pos + chunkLength);
                    stage = 0;
                }
            }
            encryptedStrings = strings;
            decryptedCache = new String[4];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // calvedor.org.apache.http.HttpRequestInterceptor
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        long key = seed ^ 0x5d657d0a2173L;
        // Branches that test flag run only when this call returns non-null.
        String flag = HttpClientContext.a();
        Args.notNull(httpRequest, decryptString(1646, 0x5e0940620f19b4c4L ^ key));
        // A request that already carries this header is left unchanged.
        boolean proceed = httpRequest.containsHeader(decryptString(7198, 0x6c36a3c9c1e7aeb7L ^ key));
        if (flag != null) {
            if (proceed) {
                return;
            }
            // Only entity-enclosing requests continue, which the cast to
            // HttpEntityEnclosingRequest below relies on.
            proceed = httpRequest instanceof HttpEntityEnclosingRequest;
        }
        if (!proceed) {
            return;
        }
        ProtocolVersion protocolVersion = httpRequest.getRequestLine().getProtocolVersion();
        HttpEntity entity = ((HttpEntityEnclosingRequest) httpRequest).getEntity();
        if (flag != null && entity == null) {
            return;
        }
        long contentLength = entity.getContentLength();
        // Encodes the content length as -1 for unknown, 0 for empty and 1 for positive; e.g. 512
        // bytes gives 1, an unknown length of -1 gives -1.
        int state = contentLength < 0L ? -1 : contentLength == 0L ? 0 : 1;
        if (flag != null) {
            if (state == 0) {
                // An empty entity never gets the header on this path.
                return;
            }
            // state is reused: 0 now means the protocol is newer than HTTP/1.0, so a 512-byte
            // entity over HTTP/1.1 reaches the header step while the same entity over HTTP/1.0
            // does not.
            state = protocolVersion.lessEquals(HttpVersion.HTTP_1_0) ? 1 : 0;
        }
        if (state == 0) {
            // Adapting the context gives typed access to its RequestConfig; the header is added
            // only when that config reports expect-continue enabled.
            HttpClientContext adapt = HttpClientContext.adapt(httpContext);
            RequestConfig requestConfig = adapt.getRequestConfig();
            if (requestConfig.isExpectContinueEnabled()) {
                // Both the header name and its value are table entries, decrypted on first use.
                httpRequest.addHeader(decryptString(2584, 0x736c051c573238b0L ^ key), decryptString(5680, 0x21e873e34feea49bL ^ key));
            }
        }
    }

    /**
     * Same decoding as a UTF-8 reader limited to one-, two- and three-byte forms; the output is
     * never longer than the input, so chars is sized to the byte count.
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

    private static String decryptString(int index, long key) {
        try {
            // The XOR of index, the low 15 bits of the key and a constant must fall in 0..3, the
            // table size.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x59aa;
            if (RequestExpectContinue.decryptedCache[slot] == null) {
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
                    // Failure to obtain the DES cipher or key factory is wrapped with this class's
                    // path as the message.
                    throw new RuntimeException("calvedor/org/apache/http/client/protocol/RequestExpectContinue", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                }
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
                // Bytes come back from the String through ISO-8859-1, one byte per char, before
                // decryption.
                RequestExpectContinue.decryptedCache[slot] = decodeModifiedUtf8(((Cipher) cipherParts[0]).doFinal(RequestExpectContinue.encryptedStrings[slot].getBytes("ISO-8859-1")));
            }
            return RequestExpectContinue.decryptedCache[slot];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure turns the cast into a no-op, so the original Throwable is rethrown unwrapped
     * whatever its type.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
