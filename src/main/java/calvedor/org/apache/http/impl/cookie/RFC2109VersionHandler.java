/*
 * Handles the cookie Version attribute: parse turns an attribute value into an integer version on
 * the cookie, validate rejects a cookie whose version is negative, and getAttributeName reports
 * the attribute's name. Each message and name string is fetched through decryptString, which
 * decrypts one stringTable entry with a DES key built from keySeed and call-site constants, and
 * then caches the text in stringCache. The static initializer must fill stringTable before any
 * method runs. decodeUtf8 turns decrypted bytes into text, and sneakyThrow rethrows failures
 * unchecked.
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
import calvedor.org.apache.http.cookie.CookieRestrictionViolationException;
import calvedor.org.apache.http.cookie.MalformedCookieException;
import calvedor.org.apache.http.cookie.SetCookie;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * Cookie generic attribute handler for the Version attribute as
 * defined in RFC 2109.
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RFC2109VersionHandler extends AbstractCookieAttributeHandler
        implements CommonCookieAttributeHandler {
    /**
     * Base value for every key in the class; each use XORs it with a different constant, so
     * changing it changes every key.
     */
    private static final long keySeed = HashNode.create(8262776253793026277L, -2089735311060969607L, null).advance(33711714988245L);
    /**
     * Holds seven strings produced by the first decryption in the static block; decryptString
     * decrypts each of them again with its own key.
     */
    private static final String[] stringTable;
    /**
     * Plain text for each stringTable slot, null until decryptString first fills that slot.
     */
    private static final String[] stringCache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so a stateful Cipher
     * is not shared between threads.
     */
    private static final Map cipherCache;
    
    static {String str;
    int idx, strLen, c, cIdx;
       Cipher cipher;
       cipherCache = new HashMap(13);
       try {
          // The XOR with this constant gives the key for the first decryption layer.
          long seed = keySeed ^ 0x3c3619117ae6L;
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          SecretKeyFactory fac = SecretKeyFactory.getInstance("DES");
          byte[] bs = new byte[8];
          // The key bytes are the seed in big-endian order: shifting left by 8*i and then unsigned
          // right by 56 isolates byte i, so a seed of 0x0102030405060708 gives bs =
          // {1,2,3,4,5,6,7,8}.
          bs[0] = (byte) (seed >>> 56);
          for(int i = 1; i < 8; i++)
             bs[i] = (byte) (seed << (i * 8) >>> 56);
          DESKeySpec keySpec = new DESKeySpec(bs);
          SecretKey key = fac.generateSecret(keySpec);
          // An all-zero IV means the first CBC block is XORed with zeros.
          IvParameterSpec param = new IvParameterSpec(new byte[8]);
          cipher.init(Cipher.DECRYPT_MODE, key, param);
          stringTable = new String[7];
          idx = 0;
          str = "";
          strLen = str.length();
          // The first chunk is 64 characters long, and cIdx starts at -1 because each pass
          // pre-increments it past a one-character length prefix.
          c = 64;
          cIdx = -1;
          // the table is packed in two segments; each further chunk is prefixed by its length
          boolean secondSegment = false;
          while(true) {
             cIdx++;
             // The chunk is the c characters starting at cIdx.
             String chunk = str.substring(cIdx, cIdx+c);
             // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the ciphertext
             // round-trips through the String unchanged.
             stringTable[idx++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();   
             cIdx += c;
             // When more data remains, the character at cIdx gives the next chunk's length, and
             // the next pass skips over it.
             if (cIdx < strLen) {
                c = str.charAt(cIdx);
                continue;
             }
             // The loop handles exactly two segments: when the first is used up it restarts on the
             // second with a 16-character first chunk, and it stops when that one ends.
             if (secondSegment)
                break;
             secondSegment = true;
             str = "";
             strLen = str.length();
             c = 16;
             cIdx = -1;
          }
          stringCache = new String[7];         
       } catch(Throwable t)
       {
          // A failure here aborts class initialization, so the class cannot be used.
          throw sneakyThrow(t);
       }
    }

    @Override
    public void validate(
            final Cookie cookie, 
            final CookieOrigin origin) throws MalformedCookieException {
        // This per-method key is XORed with each call-site constant, and together they pick both
        // the table slot and the DES key for that message.
        final long key = keySeed ^ 0x279fcf5f2d59L;
        Args.notNull(cookie, decryptString(27469, 0x3d5e690033737587L ^ key));
        // Version 0 and above pass, and any negative version is rejected.
        if (cookie.getVersion() < 0) {
            throw new CookieRestrictionViolationException(decryptString(8433, 0x62174537c3353e3eL ^ key));
        }
    }
    
    @Override
    public String getAttributeName() {
       final long key = keySeed ^ 0x5f562812d0d0L;
        return decryptString(9763, 0x6da8c40b5dafc563L ^ key);
    }

    @Override
    public void parse(
            final SetCookie cookie, 
            final String value) throws MalformedCookieException {
        final long key = keySeed ^ 0x50e76b947293L;
        // checkValue decides whether value is checked for null and trimmed, or used exactly as
        // given.
        final boolean checkValue = AbstractCookieAttributeHandler.a();
        Args.notNull(cookie, decryptString(27153, 0x70b42e1f06222b16L ^ key));
        final String s;
        if (checkValue) {
            if (value == null) {
                throw new MalformedCookieException(decryptString(7306, 0x1d6f5bc7d404dd8eL ^ key));
            }
            s = value.trim();
        } else {
            s = value;
        }
        // When trimming is on, a value made only of whitespace also lands here.
        if (s.isEmpty()) {
            throw new MalformedCookieException(decryptString(30879, 0x344fa3d5caadb999L ^ key));
        }
        try {
            // Non-numeric text such as "abc" raises NumberFormatException, and the parser's
            // message is appended to the thrown MalformedCookieException.
            cookie.setVersion(Integer.parseInt(value));
        } catch (final NumberFormatException e) {
            throw new MalformedCookieException(decryptString(10375, 0x7bf8c53e1d1de985L ^ key) 
                    + e.getMessage());
        }
    }
    
    /**
     * Decodes one-, two- and three-byte UTF-8 style sequences, using the high nibble of the lead
     * byte to pick the case. For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
    
        // Each char takes at least one byte, so the byte count is the largest possible char count.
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
    
                // A three-byte lead is decoded only if two more bytes follow; otherwise it is
                // dropped.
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
        // Only the first len slots are filled, so the string is cut to that length.
        return new String(chars, 0, len);
    }

    // decrypts the table entry selected by idx and seed, caching the result and a cipher per thread
    private static String decryptString(int idx, long seed) {
       try {
          // The slot index is recovered by XORing with the low 15 bits of the seed and 0x4575, and
          // it must fall within 0 to 6; the same seed also serves as the DES key.
          idx = idx ^ (int) (seed & 0x7fff) ^ 0x4575;
          String ret = stringCache[idx];
          if (ret == null)
          {
             // The boxed thread id is the map key, so each thread builds its own cipher objects
             // the first time it decrypts.
             Long id = Thread.currentThread().getId();
             Object[] l;
             try {
             l = (Object[]) cipherCache.get(id);
                if (l == null)
                {
                   l = new Object[] {
                      Cipher.getInstance("DES/CBC/PKCS5Padding"),
                      SecretKeyFactory.getInstance("DES"),
                      new IvParameterSpec(new byte[8])
                   };
                   cipherCache.put(id, l);
                }
             } 
             catch(Exception e)
             {
                // Failure to create the cipher objects is wrapped together with this class's path.
                throw new RuntimeException("calvedor/org/apache/http/impl/cookie/RFC2109VersionHandler", e);
             }
             byte[] bs = new byte[8];
             bs[0] = (byte) (seed >>> 56);
             for(int i = 1; i < 8; i++)
                bs[i] = (byte) (seed << (i * 8) >>> 56);
             DESKeySpec keySpec = new DESKeySpec(bs);
             SecretKey key = ((SecretKeyFactory)l[1]).generateSecret(keySpec);
             ((Cipher)l[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)l[2]);
             // ISO-8859-1 turns the table text back into the raw ciphertext bytes.
             byte[] b = stringTable[idx].getBytes("ISO-8859-1");
                      
             ret = decodeUtf8(((Cipher)l[0]).doFinal(b));
             // Caching the result means later calls for this slot skip the key setup and
             // decryption.
             stringCache[idx] = ret;
          }
          return ret;
       }
       catch(Throwable t)
       {
          throw sneakyThrow(t);
       }
    }
    
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Generic erasure makes the cast unchecked, and the RuntimeException return type lets
        // callers write throw sneakyThrow(t) so the compiler sees that the branch ends.
        throw (T) t;
    }    
}
