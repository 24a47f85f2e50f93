/*
 * Handles the cookie Secure attribute: parsing sets the cookie's secure flag, and matching
 * compares that flag with whether the origin is secure. The argument-check messages and the
 * attribute name come from lookupString. It DES-decrypts one entry of a static string table on
 * first request and caches the plain text, using a key made by XORing seedKey with a constant
 * given at each call site. The static initializer fills encodedStrings before any method can run,
 * so every lookup depends on it having succeeded.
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
import calvedor.org.apache.http.cookie.Cookie;
import calvedor.org.apache.http.cookie.CookieOrigin;
import calvedor.org.apache.http.cookie.MalformedCookieException;
import calvedor.org.apache.http.cookie.SetCookie;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * <tt>"Secure"</tt> cookie attribute handler.
 * 
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class BasicSecureHandler extends AbstractCookieAttributeHandler
        implements CommonCookieAttributeHandler {

    /**
     * Computed once at class load; the key material at each decryption site is this value XORed
     * with a local constant, so changing it changes every decrypted string.
     */
    private static final long seedKey
        = HashNode.create(-3293158302774616297L, 7552154332793672695L, null).advance(51485682810106L);

    /**
     * Default constructor.
     */
    public BasicSecureHandler() {
        super();
    }

    @Override
    public void parse(final SetCookie cookie, final String value)
            throws MalformedCookieException {
        // The attribute's value is ignored; the attribute being present is enough to mark the
        // cookie secure.
        Args.notNull(cookie, BasicSecureHandler.lookupString(1206, 0x589b595f4e3cce19L ^ (BasicSecureHandler.seedKey ^ 0x4d79e28b8886L)));
        cookie.setSecure(true);
    }

    @Override
    public boolean match(final Cookie cookie, final CookieOrigin origin) {
        long sk = BasicSecureHandler.seedKey ^ 0x271c09a52faL;
        Args.notNull(cookie, BasicSecureHandler.lookupString(13571, 0x36ac81d3f82da5d3L ^ sk));
        boolean checkOrigin = AbstractCookieAttributeHandler.a();
        Args.notNull(origin, BasicSecureHandler.lookupString(25567, 0x32a337f95ea1730dL ^ sk));
        // Without the flag only secure cookies match, and only for a secure origin
        if (!checkOrigin) {
            return cookie.isSecure() && origin.isSecure();
        }
        // With the flag set, a non-secure cookie matches any origin and a secure cookie needs a
        // secure origin; a secure cookie from a non-secure origin fails in both branches.
        return !cookie.isSecure() || origin.isSecure();
    }

    @Override
    public String getAttributeName() {
         {
            long sk = BasicSecureHandler.seedKey ^ 0x42c8a10d2ac5L;
            // Decrypted on the first call only; later calls return the cached string.
            return BasicSecureHandler.lookupString(24908, 0x6179aafcd01209a2L ^ sk);
        }
        
    }

    // Decrypts the encoded string table; the strings are decoded lazily by lookupString
    static {
        try {
            long sk;
            int cidx;
            char mask;
            String[] keyStrings;
            int cplen;
            int pos;
            boolean lastPart;
            sk = BasicSecureHandler.seedKey ^ 0x751b9e29b5eeL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] keyData = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first: shifting left by n*8 and
            // then unsigned right by 56 isolates byte n.
            keyData[0] = (byte) (sk >>> 56);
            for (int n = 1; n < 8; n++) {
                keyData[n] = (byte) (sk << n * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            cidx = 0;
            keyStrings = new String[4];
            String encoded = "";
            cplen = "".length();
            mask = ' ';
            pos = -1;
            lastPart = false;
            // Each pass decrypts one segment of mask characters; the character right after a
            // segment gives the next segment's length, and the first segment is 32 characters
            // long, the value of ' '.
            for (;;) {
                String substr = encoded.substring(++pos, pos + mask);
                // ISO-8859-1 maps each char to exactly one byte, so the string carries the
                // ciphertext bytes unchanged.
                String decoded = BasicSecureHandler.decodeModifiedUtf8(cipher.doFinal(substr.getBytes("ISO-8859-1")));
                keyStrings[cidx++] = decoded.intern();
                if ((pos += mask) < cplen) {
                    mask = encoded.charAt(pos);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                // Switches to the second encoded string, whose segments have a fixed length of 16;
                // lastPart ends the loop once it is used up.
                encoded = "";
                cplen = "".length();
                mask = (char) 16;
                pos = -1;
                lastPart = true;
            }
            // These entries are still ciphertext; lookupString decrypts each one a second time
            // with its own key.
            encodedStrings = keyStrings;
            decodedStrings = new String[4];
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Decodes one-, two- and three-byte sequences. For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29
     * = 0xE9. A three-byte lead with fewer than two bytes after it is dropped, and the result is
     * cut to the chars actually written.
     */
    private static String decodeModifiedUtf8(final byte[] data) {
        char[] resultChars = new char[data.length];
        int resultIndex = 0;
        int readIndex;
        char mask;
        for (readIndex = 0; readIndex < resultChars.length; ++readIndex) {
            mask = (char) (data[readIndex] & 0xFF);
            if (mask < 0xC0) {
                resultChars[resultIndex++] = mask;
            } else if (mask < 0xE0) {
                mask = (char) (((char) (data[readIndex] & 0x1F)) << 6);
                resultChars[resultIndex++] = (char) (mask | (data[++readIndex] & 0x3F));
            } else if (readIndex < resultChars.length - 2) {
                mask = (char) (((char) (data[readIndex] & 0x0F)) << 12);
                mask |= (char) (((char) (data[++readIndex] & 0x3F)) << 6);
                resultChars[resultIndex++] = (char) (mask | (data[++readIndex] & 0x3F));
            }
        }
        return new String(resultChars, 0, resultIndex);
    }

    private static final String[] encodedStrings;

    private static final String[] decodedStrings;

    /**
     * Keyed by thread id, so each thread reuses its own Cipher, SecretKeyFactory and IV instead of
     * creating new ones on every lookup.
     */
    private static final Map cipherByThread = new HashMap(13);

    // Decrypts and caches the string whose index is derived from the given key
    private static String lookupString(int idx, final long sk) {
        try {
            // Recovers the table index from the call-site number and the low 15 bits of the key;
            // an index outside 0..3 throws ArrayIndexOutOfBoundsException, which is rethrown
            // unchanged.
            idx ^= ((int) (sk & 0x7fffL)) ^ 0x4edd;
            // A null entry means this string has not been decrypted yet; after this block it is
            // cached for good.
            if (BasicSecureHandler.decodedStrings[idx] == null) {
                Object[] des;
                try {
                    Long threadId = Thread.currentThread().getId();
                    des = (Object[]) BasicSecureHandler.cipherByThread.get(threadId);
                    if (des == null) {
                        des = new Object[3];
                        des[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        des[1] = SecretKeyFactory.getInstance("DES");
                        des[2] = new IvParameterSpec(new byte[8]);
                        BasicSecureHandler.cipherByThread.put(threadId, des);
                    }
                } catch (final Exception ex) {
                    throw new RuntimeException("calvedor/org/apache/http/impl/cookie/BasicSecureHandler", ex);
                }
                byte[] keyData = new byte[8];
                keyData[0] = (byte) (sk >>> 56);
                for (int n = 1; n < 8; n++) {
                    keyData[n] = (byte) (sk << n * 8 >>> 56);
                }
                SecretKeyFactory kf = (SecretKeyFactory) des[1];
                SecretKey key = kf.generateSecret(new DESKeySpec(keyData));
                Cipher cipher = (Cipher) des[0];
                cipher.init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) des[2]);
                // Uses ISO-8859-1 again so that each char turns back into its original byte before
                // decryption.
                byte[] encData = BasicSecureHandler.encodedStrings[idx].getBytes("ISO-8859-1");
                byte[] decData = cipher.doFinal(encData);
                BasicSecureHandler.decodedStrings[idx] = BasicSecureHandler.decodeModifiedUtf8(decData);
            }
            return BasicSecureHandler.decodedStrings[idx];
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked, so checked exceptions pass through unwrapped; the declared
        // return type lets callers write throw rethrowUnchecked(...) to end their code path.
        throw (T) thrown;
    }

}
