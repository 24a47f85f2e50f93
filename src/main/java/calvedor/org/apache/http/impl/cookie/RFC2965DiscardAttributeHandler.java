/*
 * Handles the Discard attribute: parse marks a SetCookie2 for discard whatever value it is given,
 * match accepts every cookie, and validate imposes no check. The attribute name is decrypted once
 * during class initialization with a DES key derived from keySeed and cached in attributeName,
 * which getAttributeName returns unchanged. decodeUtf8 converts the decrypted bytes to text, and
 * sneakyThrow lets the initializer rethrow any failure unchecked.
 */
package calvedor.org.apache.http.impl.cookie;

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
import calvedor.org.apache.http.cookie.SetCookie2;

import me.quanebex.matrix.HashNode;

/**
 * Cookie generic attribute handler for the Discard attribute as 
 * defined in RFC 2965.
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RFC2965DiscardAttributeHandler implements CommonCookieAttributeHandler {
    /**
     * The static block XORs this value with a constant to form the DES key for the attribute name.
     */
    private static final long keySeed = HashNode.create(1362683883382168802L, -5686801131896983048L, null).advance(216980670392848L);
    /**
     * Filled once at class load and interned, so every caller gets the same instance.
     */
    private static final String attributeName;
    
    static {
       Cipher cipher;
       try {
          long seed = keySeed ^ 0x21c8c126792eL;
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          SecretKeyFactory fac = SecretKeyFactory.getInstance("DES");
          byte[] bs = new byte[8];
          // Key bytes are the seed in big-endian order; for example, a seed of 0x0102030405060708
          // yields bytes 1 through 8.
          bs[0] = (byte) (seed >>> 56);
          for(int i = 1; i < 8; i++)
             bs[i] = (byte) (seed << (i * 8) >>> 56);
          DESKeySpec keySpec = new DESKeySpec(bs);
          SecretKey key = fac.generateSecret(keySpec);
          // An all-zero IV, so the first CBC block is XORed with zeros.
          IvParameterSpec param = new IvParameterSpec(new byte[8]);
          cipher.init(Cipher.DECRYPT_MODE, key, param);
          // A failure here stops class initialization, leaving the handler unusable.
          attributeName = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();   
       } catch(Throwable t)
       {
          throw sneakyThrow(t);
       }
    }
 
    /**
     * Accepts every cookie, since no rule applies to this attribute.
     */
    @Override
    public void validate(
            final Cookie cookie,
            final CookieOrigin origin) throws MalformedCookieException {
    }

    /**
     * The value is never read, so even a null or empty value sets discard to true; a cookie that
     * fails both tests is left unchanged.
     */
    @Override
    public void parse(
            final SetCookie cookie, 
            final String value) throws MalformedCookieException {

        // when the flag is set the cookie is cast without the type check
        if (AbstractCookieAttributeHandler.b() || cookie instanceof SetCookie2) {
            final SetCookie2 cookie2 = (SetCookie2) cookie;
            cookie2.setDiscard(true);
        }
    }

    /**
     * Always true, so this attribute never excludes a cookie from matching.
     */
    @Override
    public boolean match(final Cookie cookie, final CookieOrigin origin) {
        return true;
    }

    @Override
    public String getAttributeName() {
        final long key = keySeed ^ 0x77f07f32d0b1L;
        return attributeName;
    }

    /**
     * The lead byte's high nibble selects a one-, two- or three-byte sequence; for example, 0xC3
     * 0xA9 decodes to (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
    
        char[] chars = new char[bytes.length];
        int len = 0;
        
        for(int i = 0, ii = bytes.length; i < ii; i++) {
            int hex = bytes[i] & 0xFF;
            switch(hex >> 4) {
    
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                case 8: case 9: case 10: case 11: {
                    // 0xxxxxxx or 10xxxxxx, copied as is
                    chars[len++] = (char)(hex);
                    break;
                }
    
                case 12: case 13: {
                    // 110x xxxx
                    // 10xx xxxx
                    chars[len++] = (char)((hex & 0x1F) << 6 | (bytes[++i] & 0x3F));
                    break;
                }
    
                case 14: case 15: {
                    // 111x xxxx
                    // 10xx xxxx
                    // 10xx xxxx
                    if(i < ii - 2) {
                        chars[len++] = (char)((hex & 0x0F) << 12 | (bytes[++i] & 0x3F) << 6 | (bytes[++i] & 0x3F));
                    }
                    break;
                }
            }
        }
        // Only the first len chars were written, so the result is trimmed to them.
        return new String(chars, 0, len);
    }
    
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
