/*
 * Supplies the handler for the cookie "Comment" attribute. parse stores the raw value on the
 * cookie unchanged, and getAttributeName returns text that is read from a static table of
 * DES-encrypted strings. The static initializer fills encodedStrings and sizes decodedStrings to
 * match. decryptString then decrypts one entry on request and caches it. rethrow lets any failure,
 * checked or not, leave these methods without being wrapped.
 */
package calvedor.org.apache.http.impl.cookie;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.cookie.CommonCookieAttributeHandler;
import calvedor.org.apache.http.cookie.MalformedCookieException;
import calvedor.org.apache.http.cookie.SetCookie;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * <p>
 * "Comment" cookie attribute handler.
 * </p>
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class BasicCommentHandler extends AbstractCookieAttributeHandler
                                 implements CommonCookieAttributeHandler {

    /**
     * XORed with per-call constants to form every DES key used here; it is declared before the
     * static block, so it is set before that block reads it.
     */
    private static final long cipherKeySeed = HashNode.create(243647277516438679L, 5864084708955241668L, null).advance(234782156953083L);
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    /**
     * Keys are Thread.getId() values boxed to Long; each value is an Object array holding a
     * Cipher, a SecretKeyFactory and an IV spec.
     */
    private static final Map cipherByThread = new HashMap<>(13);

    // Decrypts the embedded string table once at class load; entries are decrypted again on first use.
    static {
        try {
            long keySeed = cipherKeySeed ^ 0x113f19b6d6cfL;
            Cipher keyCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("DES");
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Splits the long into eight big-endian bytes: shifting left by 8*i drops the
                // higher bytes and the unsigned shift by 56 keeps one byte, so for i=1 the
                // second-highest byte is kept.
                desKeyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            keyCipher.init(2, keyFac.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String s = "";
            int length = ""
                    .length();
            char chunkLength = '\u0010';
            int index = -1;
            while (true) {
                index++;
                // Records are length-prefixed: the first has length 16 and each later length is
                // the char just before its record.
                String decodedString = bytesToString(keyCipher.doFinal(s.substring(index, index + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = decodedString;
                if ((index += chunkLength) >= length) {
                    break;
                }
                chunkLength = s.charAt(index);
            }
            encodedStrings = strings;
            decodedStrings = new String[2];
        } catch (Throwable t) {
            // The original throwable is thrown unchanged, so class initialization fails with it as
            // the cause.
            throw rethrow(t);
        }
    }

    public BasicCommentHandler() {
        super();
    }

    @Override
    public String getAttributeName() {
        // decryptString combines both arguments to choose the table index and the DES key, so
        // changing either constant reads a different entry or key.
        return decryptString(22836, 0x1b769066b1c7327L ^ (cipherKeySeed ^ 0x558f288aaf3L));
    }

    @Override
    public void parse(final SetCookie cookie, final String value) throws MalformedCookieException {
        // The message is decrypted before the null check, and the cached text is reused after the
        // first call.
        Args.notNull(cookie, decryptString(22206, 0xd7dae1b787a5eefL ^ (cipherKeySeed ^ 0xae9b10e08b0L)));
        cookie.setComment(value);
    }

    private static String bytesToString(final byte[] bytes) {
        int j = 0;
        int len;
        // Each char consumes at least one byte, so j never passes len.
        char[] value = new char[len = bytes.length];
        for (int i = 0; i < len; i++) {
            int byteVal;
            // Bytes below 192 map straight to chars, 192 to 223 start a two-byte sequence, and
            // higher values start a three-byte sequence only if two bytes remain; for example,
            // 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
            if ((byteVal = 0xff & bytes[i]) < 192) {
                value[j++] = (char) byteVal;
            } else if (byteVal < 224) {
                char high = (char) ((char) (byteVal & 0x1f) << 6);
                i++;
                char c = (char) (high | (char) (bytes[i] & 0x3f));
                value[j++] = c;
            } else if (i < len - 2) {
                char high = (char) ((char) (byteVal & 0xf) << 12);
                i++;
                char mid = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char c = (char) (mid | (char) (bytes[i] & 0x3f));
                value[j++] = c;
            }
        }
        return new String(value, 0, j);
    }

    private static String decryptString(final int stringId, final long decryptionKey) {
        try {
            // The index mixes stringId, the low 15 bits of the key and 0xc22 by XOR.
            int index = stringId ^ (int) (decryptionKey & 0x7fffL) ^ 0xc22;
            if (decodedStrings[index] == null) {
                Object[] desObjs;
                try {
                    Long threadId = Thread.currentThread().getId();
                    desObjs = (Object[]) cipherByThread.get(threadId);
                    if (desObjs == null) {
                        desObjs = new Object[3];
                        desObjs[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        desObjs[1] = SecretKeyFactory.getInstance("DES");
                        desObjs[2] = new IvParameterSpec(new byte[8]);
                        cipherByThread.put(threadId, desObjs);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("calvedor/org/apache/http/impl/cookie/BasicCommentHandler", e);
                }
                // Uses the same big-endian byte split as the static initializer.
                byte[] desKeyBytes = new byte[8];
                desKeyBytes[0] = (byte) (decryptionKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    desKeyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(desKeyBytes);
                SecretKey key = ((SecretKeyFactory) desObjs[1]).generateSecret(desKeySpec);
                ((Cipher) desObjs[0]).init(2, key, (IvParameterSpec) desObjs[2]);
                byte[] encodedBytes = encodedStrings[index].getBytes("ISO-8859-1");
                // The cached result lets later calls skip decryption.
                decodedStrings[index] = bytesToString(((Cipher) desObjs[0]).doFinal(encodedBytes));
            }
            return decodedStrings[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

}
