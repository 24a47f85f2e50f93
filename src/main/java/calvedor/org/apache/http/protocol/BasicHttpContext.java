/*
 * Holds HTTP context attributes in a concurrent map keyed by string id, and lets lookups fall
 * through to an optional parent context. The get, set and remove methods pass the id to
 * Args.notNull together with a message from decryptString. Each message is DES-decrypted on first
 * use from a static table that the static initializer builds, then cached per slot. The array
 * returned by HttpCoreContext.b() decides whether getAttribute consults the parent and whether
 * setAttribute changes anything.
 */
package calvedor.org.apache.http.protocol;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.SAFE_CONDITIONAL)
public class BasicHttpContext implements HttpContext {

    /**
     * A ConcurrentHashMap, which holds no null keys or values, so setAttribute turns a null value
     * into a removal.
     */
    private final Map<String, Object> map;
    /**
     * May be null; only getAttribute reads it, and nothing here writes to it.
     */
    private final HttpContext parentContext;

    /**
     * Base for all key arithmetic below: each DES key is this value XORed with a per-call
     * constant.
     */
    private static final long cipherKey = HashNode.create(4648994295278966066L, 7047899409040350656L, null).advance(89551623117759L);
    /**
     * Indexed by the same slot as decryptedStrings; slot n here holds the ciphertext of slot n
     * there.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    // Per-thread cipher, key factory and IV used by decryptString
    private static final Map threadCiphers = new HashMap<>(13);

    /**
     * With no parent, getAttribute sees only this context's own map.
     */
    public BasicHttpContext() {
        this(null);
    }

    public BasicHttpContext(final HttpContext parentContext) {
        super();
        this.map = new ConcurrentHashMap<String, Object>();
        this.parentContext = parentContext;
    }

    @Override
    public Object getAttribute(final String id) {
        final int[] state = HttpCoreContext.b();
        Args.notNull(id, decryptString(19524, 0x24fe9b4c1e9e96daL ^ (BasicHttpContext.cipherKey ^ 0x5b9c8989136bL)));
        final Object obj = this.map.get(id);
        // When state is non-null the parent is skipped and the local value, possibly null, is
        // returned.
        if (state == null) {
            if (obj == null && this.parentContext != null) {
                return this.parentContext.getAttribute(id);
            }
        }
        return obj;
    }

    @Override
    public void setAttribute(final String id, final Object obj) {
        final int[] state = HttpCoreContext.b();
        Args.notNull(id, decryptString(30470, 0x288b6e922ac429afL ^ (BasicHttpContext.cipherKey ^ 0x1a88f8a2975dL)));
        // A non-null state makes the call return with the map unchanged.
        if (state != null) {
            return;
        }
        if (obj != null) {
            this.map.put(id, obj);
        } else {
            this.map.remove(id);
        }
    }

    @Override
    public Object removeAttribute(final String id) {
        Args.notNull(id, decryptString(19524, 0x24fecb5c7c8bb02cL ^ (BasicHttpContext.cipherKey ^ 0xb8ceb9c359dL)));
        // Only this context's map is touched; a parent keeps its value, so getAttribute may still
        // find the id afterwards.
        return this.map.remove(id);
    }

    /**
     * Leaves any parent context as it was.
     */
    public void clear() {
        this.map.clear();
    }

    @Override
    public String toString() {
        return this.map.toString();
    }

    static {
        try {
            final long keyBits = BasicHttpContext.cipherKey ^ 0x2def05b3107eL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            final byte[] buf = new byte[8];
            int i = 0;
            // Packs the long big-endian: for 0x0102030405060708 the buffer becomes 01,02,...,08,
            // because shifting left by i*8 and then unsigned right by 56 leaves byte i from the
            // top.
            buf[i] = (byte) (keyBits >>> 56);
            i = 1;
            while (i < 8) {
                buf[i] = (byte) (keyBits << i * 8 >>> 56);
                ++i;
            }

            // A zero IV; decryptString uses the same one, so both paths decrypt alike.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));
            final String chunk = "";
            String[] chunkStrings = new String[2];
            int count = 0;
            char endPos = 16;
            int offset = -1;
            final int chunkLen = chunk.length();
            // Each entry is prefixed by its length, the first one is fixed at 16
            while (true) {
                ++offset;
                // ISO-8859-1 maps each char to exactly one byte, turning the stored text back into
                // raw ciphertext.
                final String dec = decodeUtf8(cipher.doFinal(chunk.substring(offset, offset + ((int) endPos)).getBytes("ISO-8859-1"))).intern();
                chunkStrings[count++] = dec;
                // Leaves offset on the next entry's length char, which the next pass reads and
                // then steps past with ++offset.
                offset += ((int) endPos);
                if (offset >= chunkLen) {
                    break;
                }

                endPos = chunk.charAt(offset);
            }
            encryptedStrings = chunkStrings;
            decryptedStrings = new String[2];

        } catch (final Throwable t) {
            // Rethrows the original Throwable unwrapped, so class initialization fails with the
            // real cause.
            throw sneakyThrow(t);

        }
    }

    /**
     * Decodes UTF-8 of up to three bytes: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. Bytes below 192
     * are copied as they are, and a three-byte lead with fewer than two bytes after it is dropped.
     */
    private static String decodeUtf8(final byte[] bytes) {
        int count = 0;
        final int len = bytes.length;
        final char[] chars = new char[len];
        int pos;
        for (pos = 0; pos < len; ++pos) {
            int value = 255 & bytes[pos];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                chars[count++] = (char) (((char) (value & 31) << 6) | ((char) (bytes[++pos] & 63)));
            } else if (pos < len - 2) {
                chars[count++] = (char) (((char) (value & 15) << 12) | ((char) ((bytes[++pos] & 63) << 6)) | ((char) (bytes[++pos] & 63)));
            }
        }
        return new String(chars, 0, count);
    }

    // Decrypts the table entry selected by index and key once, then serves it from the cache
    private static String decryptString(final int index, final long key) {
        try {
            // The slot must come out inside the two-entry tables, or the array access throws.
            final int slot = index ^ ((int) (key & 32767)) ^ 17715;
            if (decryptedStrings[slot] == null) {
                Object[] cipherParts;
                try {
                    // A Cipher keeps state between init and doFinal, so each thread gets its own
                    // set, looked up by thread id.
                    final Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) threadCiphers.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherParts);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("calvedor/org/apache/http/protocol/BasicHttpContext", e);
                }
                // Same big-endian byte layout as in the static initializer.
                final byte[] buf = new byte[8];
                buf[0] = (byte) (key >>> 56);
                int i = 1;
                while (i < 8) {
                    buf[i] = (byte) (key << i * 8 >>> 56);
                    ++i;
                }

                final DESKeySpec spec = new DESKeySpec(buf);
                final SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
                final byte[] chunkBytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(chunkBytes));
            }
            return decryptedStrings[slot];
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns its argument as it is.
     */
    private static RuntimeException passThrough(final RuntimeException e) {
        return e;
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown without a throws
     * clause. The RuntimeException return type lets a caller write throw sneakyThrow(t), yet the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw ((T) thrown);
    }
}
