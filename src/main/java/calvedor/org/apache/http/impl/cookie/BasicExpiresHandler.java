/*
 * Reads a cookie's expires attribute and turns it into a Date. The patterns given at construction
 * are used to parse it, and the result is stored on the cookie. Null or unparseable text is
 * rejected only when validation is on. Every error message and the attribute name come from
 * decryptName, which decrypts one of five strings on first use and caches it. The static
 * initializer prepares those five strings once, and it relies on decodeKey, which is assigned
 * earlier in textual order.
 */
package calvedor.org.apache.http.impl.cookie;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.client.utils.DateUtils;
import calvedor.org.apache.http.cookie.CommonCookieAttributeHandler;
import calvedor.org.apache.http.cookie.MalformedCookieException;
import calvedor.org.apache.http.cookie.SetCookie;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * Cookie attribute handler that sets the expiry date from a date value.
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class BasicExpiresHandler extends AbstractCookieAttributeHandler implements 
		CommonCookieAttributeHandler {

    /** Valid date patterns */
    private final String[] datePatterns;
    
    /**
     * Creates a new instance of <tt>BasicExpiresHandler</tt>.
     *
     * @param datePatterns Array of accepted date formats. 
     */
    public BasicExpiresHandler(final String[] datePatterns) {
        super();
        // The value from decodeKey and this method's constant is XORed again with a per-call
        // constant, giving decryptName both its slot selector and its DES key.
        long key = decodeKey ^ 0x6bc7c0df1984L;
        Args.notNull(datePatterns, decryptName(1775, 0x65676aac6004b763L ^ key));
        // Cloning copies the array, so later changes to the caller's array do not reach this
        // handler, which keeps its immutable contract.
        this.datePatterns = datePatterns.clone();
    }

    @Override
    public void parse(final SetCookie cookie, final String value) 
    		throws MalformedCookieException {
        long key = decodeKey ^ 0x6e7f4b7c0129L;
        // The flag is read once, so the null check, the early return and the no-match error all
        // follow the same decision.
        final boolean validate = a();
        Args.notNull(cookie, decryptName(8515, 0xf05b536511b8863L ^ key));
        // The null test is nested under this if, so a null value is refused only when validating;
        // otherwise it reaches DateUtils.parseDate.
        if (validate)
        if (value == null) {
            throw new MalformedCookieException(decryptName(24240, 0x5d63918a1441f792L ^ key));
        }
        final Date expiry = DateUtils.parseDate(value, this.datePatterns);
        // without validation the expiry date is left unset
        if (!validate) {
            return;
        }
        if (expiry == null) {
            // A null date means none of the patterns matched, and the raw value is appended so the
            // offending text appears in the message.
            throw new MalformedCookieException(decryptName(17187, 0x298de6cb6f596a06L ^ key) + value);
        }
        cookie.setExpiryDate(expiry);
    }

    @Override
    public String getAttributeName() {
        // The name is decrypted on the first call and then served from decodedNames.
        return decryptName(21995, 0x7359af21d3e8de8bL ^ (decodeKey ^ 0x61ce08faa36aL));
    }
    /**
     * Computed once during class initialization; it is declared before the static block, which
     * reads it.
     */
    private static final long decodeKey = HashNode.create(7163326688870886288L, 2891075352945499181L, null).advance(103457321363654L);
    /**
     * Holds five strings whose outer layer was removed by the static block; each is still
     * encrypted under a per-string key.
     */
    private static final String[] encodedNames;
    /**
     * Parallel cache to encodedNames; a null slot means that string has not been requested yet.
     */
    private static final String[] decodedNames;
    /**
     * Maps a thread id to that thread's Cipher, key factory and zero IV, so one thread's init is
     * not overwritten before another's doFinal.
     */
    private static final Map cipherByThread;
    /**
     * Decodes one, two and three byte UTF-8 forms; for example, bytes C3 A9 give ((0x03) << 6) |
     * 0x29 = 0xE9, which is 'é'.
     */
    private static String decodeUtf8(byte[] arr) {
        char[] c = new char[arr.length];
        int si = 0;
        for (int idx=0; idx<arr.length; idx++) {
            int i = arr[idx] & 0xFF;
            if (i < 0xC0) {
                c[si++] = (char) i;
            } else if (i < 0xE0) {
                c[si++] = (char) (((i & 0x1F) << 6) | (arr[++idx] & 0x3F));
            } else if (idx < arr.length - 2) {
                c[si++] = (char) (((i & 0x0F) << 12) |
                        ((arr[++idx] & 0x3F) << 6) |
                        (arr[++idx] & 0x3F));
            }
        }
        // si can be smaller than arr.length because a multibyte sequence yields a single char.
        return new String(c, 0, si);
    }
    static {
        try {
            long k = decodeKey^0x18791a47b079L;
            {
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(k >>> 56);
                // Splits k into bytes, highest first; for example, 0x0102030405060708 gives 01,
                // 02, 03, 04, 05, 06, 07, 08.
                for (int i=1; i<8; i++) keyBytes[i] = (byte)((k << (i * 8)) >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                String[] names = new String[5];
                int ix = 0;
                String es = "";
                
                int esLength = es.length();
                int len = 48;
                int begin = -1;
                boolean secondPart = false;
                while (true) {
                    // begin starts at -1 and is pre-incremented, so the first chunk starts at 0
                    // and each later chunk skips its length char.
                    String encodedName = es.substring(++begin, begin + len);
                    // ISO-8859-1 maps chars 0 to 255 to single bytes, so the chunk's chars come
                    // back as the raw ciphertext bytes.
                    names[ix++] = decodeUtf8(cipher.doFinal(encodedName.getBytes("ISO-8859-1"))).intern();
                    begin += len;
                    if (begin < esLength) {
                        // each following chunk is preceded by its length
                        len = es.charAt(begin);
                    } else if (!secondPart) {
                        // Once the first string is used up, reading moves to the second string,
                        // whose first chunk is 64 chars long.
                        es = "";
                        esLength = es.length();
                        len = 64;
                        begin = -1;
                        secondPart = true;
                    } else {
                        break;
                    }
                }
                encodedNames = names;
                decodedNames = new String[5];
                cipherByThread = new HashMap(13);
            }
        } catch (Throwable lidl) {
            throw rethrow(lidl);
        }
    }
    private static String decryptName(int _name, long _class) {
        try {
            // The slot comes from _name XOR the low 15 bits of _class XOR a fixed constant, and it
            // has to land in 0 to 4.
            int name = ((_name ^ (int)(_class & 0x7FFF)) ^ 11602);
            if (decodedNames[name] == null) {
                Object[] ciphers;
                try {
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) cipherByThread.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        cipherByThread.put(threadId, ciphers);
                    }
                } catch (Exception thr) {
                    throw new RuntimeException("calvedor/org/apache/http/impl/cookie/BasicExpiresHandler", thr);
                }

                byte[] key = new byte[8];
                key[0] = (byte)(_class >>> 56);
                // The key is the eight bytes of _class, highest first, built the same way as in
                // the static block.
                for (int i=1; i<8; i++) key[i] = (byte)((_class << (i * 8)) >>> 56);
                DESKeySpec keySpec = new DESKeySpec(key);
                SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
                ((Cipher)ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)ciphers[2]);

                byte[] bytes = encodedNames[name].getBytes("ISO-8859-1");
                decodedNames[name] = decodeUtf8(((Cipher)ciphers[0]).doFinal(bytes));
            }
            return decodedNames[name];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast lets checked exceptions pass out unwrapped, and the return type lets
        // callers write throw rethrow(...).
        throw (T)throwable;
    }
	}
