/*
 * Maps a host to a port number. A positive port already set on the host wins. Otherwise the scheme
 * name is compared case-insensitively against two names held as DES-encrypted text, giving 80 or
 * 443, and any other name raises UnsupportedSchemeException. The texts resolve needs are the
 * null-check message, the two scheme names and the error suffix. decryptString decrypts each one
 * on first use and caches it. The static initializer must first derive seed and fill strings, so
 * resolve depends on that class setup having succeeded.
 */
package calvedor.org.apache.http.impl.conn;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.HttpHost;
import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.conn.SchemePortResolver;
import calvedor.org.apache.http.conn.UnsupportedSchemeException;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * Default implementation of the {@link SchemePortResolver}.
 * This implementation assigns default port 80 and default port 443 to
 * two known schemes respectively
 * while throwing {@link UnsupportedSchemeException} for all other.
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class DefaultSchemePortResolver implements SchemePortResolver {

    /**
     * Shared instance; the class keeps no per-instance state, so one object can serve every
     * caller.
     */
    public static final DefaultSchemePortResolver INSTANCE = new DefaultSchemePortResolver();

    @Override
    public int resolve(final HttpHost host) throws UnsupportedSchemeException {
        // Each decryptString call below passes its own constant XORed with this value, so every
        // lookup key depends on seed.
        long key = seed ^ 0x13291bc82560L;
        Args.notNull(host, decryptString(18991, 0x10eb80e23c933067L ^ key));
        // a zero flag takes the short path: the port or the match result is returned as is
        final int flag = PoolingHttpClientConnectionManager.flowFlag();
        final int port = host.getPort();
        if (flag == 0) {
            return port;
        }
        // A positive port set on the host is returned without looking at the scheme name.
        if (port > 0) {
            return port;
        }
        final String name = host.getSchemeName();
        // Set to 1 on a case-insensitive match with the first known name; it stays an int so the
        // second comparison can reuse it.
        int matches = name.equalsIgnoreCase(decryptString(6097, 0x5adab43241a9ed9aL ^ key)) ? 1 : 0;
        if (flag != 0) {
            if (matches != 0) {
                return 80;
            }
            matches = name.equalsIgnoreCase(decryptString(1352, 0x61ce142a16a07f01L ^ key)) ? 1 : 0;
        }
        if (flag == 0) {
            return matches;
        }
        if (matches != 0) {
            return 443;
        } else {
            // The exception message is the unmatched scheme name followed by a decrypted suffix.
            throw new UnsupportedSchemeException(name + decryptString(9697, 0x39cb5dfa5eff5fabL ^ key));
        }
    }

    /**
     * Assigned once in the static block and mixed into every lookup key that resolve builds.
     */
    private static final long seed;

    static {
        long key = HashNode.create(1274317276486912336L, 797157865045357887L, null).advance(152202362980741L);
        seed = key;
        // The table key is seed XORed with this constant, so it differs from the keys that resolve
        // passes to decryptString.
        key ^= 0x56d4cf34b031L;
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] raw = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first; for example, key
            // 0x0102030405060708 gives the bytes 01 through 08, which DESKeySpec then uses as the
            // DES key.
            raw[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                raw[index] = (byte) ((key << (index * 8)) >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(raw);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            String string = "";
            String[] decrypted = new String[4];
            int index = 0;
            int ptr = -1;
            int len = string.length();
            int nextChip = 16;
            boolean secondBlock = false;
            // each chunk is preceded by its length, the first chunk has a fixed length of 16
            while (true) {
                // Takes the chunk of nextChip chars after ptr and reads each char as one byte via
                // ISO-8859-1. It then decrypts those bytes and decodes them into the next slot of
                // decrypted.
                decrypted[index++] = decodeModifiedUtf8(cipher.doFinal(string.substring(++ptr, ptr += nextChip).getBytes("ISO-8859-1")));
                if (ptr < len) {
                    // The char just after a chunk holds the length of the next chunk.
                    nextChip = string.charAt(ptr);
                    continue;
                }
                if (secondBlock) {
                    break;
                }
                secondBlock = true;
                string = "";
                len = string.length();
                nextChip = 16;
                ptr = -1;
            }
            // Each entry is still ciphertext; decryptString turns it back into bytes with
            // ISO-8859-1 and decrypts it again under its own key.
            strings = decrypted;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static final String[] strings;
    /**
     * Per-slot cache of fully decrypted text; both arrays have 4 slots, so every computed index
     * must fall in 0 to 3.
     */
    private static final String[] stringCache = new String[4];
    /**
     * Keyed by thread id; each value holds that thread's Cipher, SecretKeyFactory and IV, because
     * a Cipher keeps state between init and doFinal.
     */
    private static final Map threadCiphers = new HashMap(13);

    /**
     * Decodes one-, two- and three-byte sequences; for example, 0xC3 0xA9 gives (0x03 << 6) | 0x29
     * = 0xE9. A three-byte lead with fewer than two bytes after it yields no char.
     */
    private static String decodeModifiedUtf8(byte[] value) {
        char[] chars = new char[value.length];
        int len = 0;
        int index = 0;
        while (index < chars.length) {
            int c = value[index] & 255;
            // Bytes below 0xC0, including 0x80 to 0xBF, each become one char unchanged.
            if (c < 0xC0) {
                chars[len++] = (char) c;
            } else if (c < 0xE0) {
                chars[len++] =
                        (char) (((c & 0x1F) << 6) |
                                (value[++index] & 0x3F));
            } else if (index < chars.length - 2) {
                chars[len++] =
                        (char) (((c & 0x0F) << 12) |
                                ((value[++index] & 0x3F) << 6) |
                                (value[++index] & 0x3F));
            }
            index++;
        }
        return new String(chars, 0, len);
    }

    private static String decryptString(int pos, long key) {
        try {
            // Combines pos, the low 15 bits of key and a constant by XOR to get the slot index.
            int index = pos ^ ((int) (key & 0x7fff)) ^ 14983;
            if (stringCache[index] == null) {
                Object[] cipherParts;
                try {
                    Long threadId = Thread.currentThread().getId();

                    cipherParts = ((Object[]) threadCiphers.get(threadId));

                    if (cipherParts == null) {
                        cipherParts = (new Object[3]);
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("calvedor/org/apache/http/impl/conn/DefaultSchemePortResolver", e);
                }
                byte[] bytes = (new byte[8]);
                // Uses the same most-significant-first byte split as the static block.
                bytes[0] = (byte) ((int) (key >>> 56));

                for (int i = 1; i < 8; ++i) {
                    bytes[i] = (byte) ((int) (key << i * 8 >>> 56));
                }

                DESKeySpec keySpec = new DESKeySpec(bytes);
                bytes = strings[index].getBytes("ISO-8859-1");
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(keySpec);
                ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
                // Decryption runs only on a cache miss; later calls that reach the same index
                // return the stored string.
                stringCache[index] = decodeModifiedUtf8(((Cipher) cipherParts[0]).doFinal(bytes));
            }
            return stringCache[index];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause, and the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
