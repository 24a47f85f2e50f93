/*
 * Handles the cookie Domain attribute: parse stores a normalized domain on a SetCookie, validate
 * rejects a cookie whose domain does not fit the origin host, and match decides whether a stored
 * cookie applies to an origin. The static initializer fills encryptedStrings with DES/CBC
 * ciphertexts, and decryptString later decrypts one entry on first use and caches it; these supply
 * the argument names, exception messages and attribute name the public methods use. Branching in
 * parse, validate, match and domainMatch depends on two flags, AbstractCookieAttributeHandler.a()
 * and b(). Throwables caught in the try blocks go back out unchanged through rethrow.
 */
package calvedor.org.apache.http.impl.cookie;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.conn.util.InetAddressUtils;
import calvedor.org.apache.http.cookie.ClientCookie;
import calvedor.org.apache.http.cookie.CommonCookieAttributeHandler;
import calvedor.org.apache.http.cookie.Cookie;
import calvedor.org.apache.http.cookie.CookieOrigin;
import calvedor.org.apache.http.cookie.CookieRestrictionViolationException;
import calvedor.org.apache.http.cookie.MalformedCookieException;
import calvedor.org.apache.http.cookie.SetCookie;
import calvedor.org.apache.http.util.Args;
import calvedor.org.apache.http.util.TextUtils;

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class BasicDomainHandler implements CommonCookieAttributeHandler {
    /**
     * Each method XORs this with its own constant to form localKey, and each decryptString call
     * XORs that again with a per-string constant, so every key derivation depends on this value.
     */
    private static final long keySeed;

    /**
     * Ciphertexts held as strings; decryptString turns them back into bytes with ISO-8859-1, which
     * maps each char to exactly one byte.
     */
    private static final String[] encryptedStrings;

    /**
     * Plaintext cache with the same size and indexing as encryptedStrings; a null slot means that
     * entry has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Per-thread cipher state keyed by thread id, so each thread initializes and uses its own
     * Cipher instance.
     */
    private static final Map cipherByThread = new HashMap(13);
    static {
        long time = HashNode.create(-7467392832075795252L, -7908054957042723550L, null).advance(206401996267407L);
        keySeed = time;
        long time2 = keySeed ^ 0x72DDFDBCAD0L;
        try {
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Packs the 64-bit value big-endian into the key: byte n holds bits 63-8n down to
            // 56-8n, so 0x0102030405060708 gives bytes 01, 02, ... 08.
            keyBytes[0] = (byte) (time2 >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (time2 << 8 * n >>> 56);
            }
            SecretKey key = skFactory.generateSecret(new DESKeySpec(keyBytes));
            // The same IV of eight zero bytes is used for every entry, so the key alone decides
            // each plaintext.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            c.init(2, key, iv);
            // Both tables have ten slots, so every index decryptString computes must land in 0 to
            // 9.
            String[] result = new String[10];
            int count = 0;
            String data = "";
            int lengthData = "".length();
            // The first chunk's length starts at 16; every later chunk's length is read from the
            // char just before it.
            int lengthKey = 16;
            int offset = -1;
            // Decrypts the length-prefixed chunks of the two packed string blocks into the table
            outer:
            while (true) {
                // Moves past the length char, or from -1 to 0 on the first pass, so the chunk
                // starts at its first data char.
                offset++;
                String chunk = data.substring(offset, offset + lengthKey);
                int stage = -1;
                while (true) {
                    String decoded = decodeModifiedUtf8(c.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage 0 means the second block is being read; reaching its end publishes the
                    // table and leaves both loops.
                    if (stage == 0) {
                        result[count++] = decoded;
                        if ((offset += lengthKey) < lengthData) {
                            lengthKey = data.charAt(offset);
                        } else {
                            encryptedStrings = result;
                            decryptedStrings = new String[10];
                            break outer;
                        }
                    } else {
                        result[count++] = decoded;
                        if ((offset += lengthKey) < lengthData) {
                            lengthKey = data.charAt(offset);
                            continue outer;
                        }
                        // After the first block's last chunk, data, lengths and offset are reset
                        // for the second block before stage switches to 0.
                        data = "";
                        lengthData = "".length();
                        lengthKey = 16;
                        offset = -1;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + lengthKey);
                    stage = 0;
                }
            }
        } catch (Throwable t) {
            // A throwable escaping a static initializer leaves the class unusable for the rest of
            // the JVM run.
            throw rethrow(t);
        }
    }

    @Override
    public void parse(SetCookie cookie, String value) throws MalformedCookieException {
        try {
            long localKey = keySeed ^ 0x76542BB813FFL;
            // With b() true, a blank value just returns and any other value is stored exactly as
            // given, with no dot stripping or lowercasing.
            boolean skipChecks = AbstractCookieAttributeHandler.b();
            Args.notNull(cookie, decryptString(5046, 0x748C9B6EF581D9B9L ^ localKey));
            if (skipChecks) {
                if (TextUtils.isBlank(value)) {
                    return;
                }
            } else {
                if (TextUtils.isBlank(value)) {
                    throw new MalformedCookieException(decryptString(3578, 0x5D34C30BA0FA47F6L ^ localKey));
                }
                // A trailing dot makes parse return without calling setDomain, so the cookie keeps
                // whatever domain it already had.
                if (value.endsWith(".")) {
                    return;
                }
            }
            String dupCookie = value;
            if (!skipChecks) {
                // Only one leading dot is removed: ".Example.COM" becomes "example.com", but
                // "..a.com" becomes ".a.com".
                if (dupCookie.startsWith(".")) {
                    dupCookie = dupCookie.substring(1);
                }
                // Locale.ROOT keeps the lowercasing independent of the default locale, for example
                // the Turkish dotless i.
                dupCookie = dupCookie.toLowerCase(Locale.ROOT);
            }
            cookie.setDomain(dupCookie);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
        try {
            long localKey = keySeed ^ 0x12C8F734C35L;
            // With a() false, candidate stays the domain itself, so a non-null domain equals
            // itself and no exception is raised.
            boolean checksEnabled = AbstractCookieAttributeHandler.a();
            Args.notNull(cookie, decryptString(5046, 0x748CEC16514A8673L ^ localKey));
            Args.notNull(origin, decryptString(21718, 0x3C6BAAB8F18E4117L ^ localKey));
            String host = origin.getHost();
            String domain = cookie.getDomain();
            String candidate = domain;
            if (checksEnabled) {
                if (domain == null) {
                    throw new CookieRestrictionViolationException(decryptString(11313, 0x111654CB6F5C39F5L ^ localKey));
                }
                // Compared against the host first, so an exact match returns before the suffix
                // test in domainMatch runs.
                candidate = host;
            }
            boolean matches = candidate.equals(domain);
            if (checksEnabled) {
                if (matches) {
                    return;
                }
                matches = domainMatch(domain, host);
            }
            if (!matches) {
                // The message joins two decrypted fragments around the domain and host, then a
                // closing quote.
                throw new CookieRestrictionViolationException(decryptString(2795, 0x442952C097FD9F21L ^ localKey) + domain + decryptString(13118, 0x3B768E49017D26F9L ^ localKey) + host + "\"");
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public boolean match(Cookie cookie, CookieOrigin origin) {
        try {
            long localKey = keySeed ^ 0x395C09A9C983L;
            Args.notNull(cookie, decryptString(16848, 0x1556173F79F6D1A6L ^ localKey));
            // With b() true, the result depends only on whether the stored domain starts with a
            // dot.
            boolean skipChecks = AbstractCookieAttributeHandler.b();
            Args.notNull(origin, decryptString(10294, 0xEED9325C2D1B842L ^ localKey));
            String host = origin.getHost();
            String domain = cookie.getDomain();
            if (skipChecks) {
                return domain.startsWith(".");
            }
            if (domain == null) {
                return false;
            }
            if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            domain = domain.toLowerCase(Locale.ROOT);
            // The host is not lowercased here, so this test and domainMatch compare the lowercased
            // domain against the host exactly as given.
            if (host.equals(domain)) {
                return true;
            }
            if (!(cookie instanceof ClientCookie)) {
                return false;
            }
            if (!((ClientCookie) cookie).containsAttribute(decryptString(29847, 0x366EBA93448864EAL ^ localKey))) {
                return false;
            }
            return domainMatch(domain, host);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public String getAttributeName() {
        long localKey = keySeed ^ 0x79E5683EB1BCL;
        // Decrypted on the first call and cached, so later calls return the same String instance.
        return decryptString(31857, 0x2DB2D331BE93943BL ^ localKey);
    }

    private static Exception passThrough(final Exception ex) {
        return ex;
    }

    public static boolean domainMatch(String domain, String host) {
        // With a() false, the answer is only whether the host is an IPv4 address; the domain is
        // not looked at.
        boolean checksEnabled = AbstractCookieAttributeHandler.a();
        boolean ipv4 = InetAddressUtils.isIPv4Address(host);
        if (!checksEnabled) {
            return ipv4;
        }
        // An IP address host never suffix-matches a domain.
        if (ipv4 || InetAddressUtils.isIPv6Address(host)) {
            return false;
        }
        String normalized = domain.startsWith(".") ? domain.substring(1) : domain;
        if (!host.endsWith(normalized)) {
            return false;
        }
        // The prefix is how much of the host comes before the domain suffix; endsWith above
        // guarantees it is not negative.
        int prefix = host.length() - normalized.length();
        if (prefix == 0) {
            return true;
        }
        // A one-char prefix is rejected even when it is a dot, so host ".a.com" does not match
        // domain "a.com".
        if (prefix <= 1) {
            return false;
        }
        return host.charAt(prefix - 1) == '.';
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        int decodedLength = 0;
        char[] chars = new char[bytes.length];
        int count = 0;
        for (int index = 0; index < chars.length; index++) {
            int value = bytes[index] & 255;
            // Bytes below 0xC0 become one char each; 0xC0 to 0xDF start a two-byte char, and 0xE0
            // and up start a three-byte char.
            if (value < 192) {
                chars[count] = (char) value;
                count++;
            } else if (value < 224) {
                // For bytes C3 A9: (0x03 << 6) | 0x29 gives 0xE9, the char é.
                chars[count] = (char) ((value & 31) << 6);
                index++;
                chars[count] = (char) (chars[count] | (char) (bytes[index] & 63));
                count++;
            } else if (index < chars.length - 2) {
                chars[count] = (char) ((value & 15) << 12);
                index++;
                chars[count] = (char) (chars[count] | ((bytes[index] & 63) << 6));
                index++;
                chars[count] = (char) (chars[count] | (bytes[index] & 63));
                count++;
            }
            decodedLength = count;
        }
        // count never exceeds the byte count, because each char uses at least one byte, so the
        // array is long enough.
        return new String(chars, 0, decodedLength);
    }

    private static String decryptString(int id, long seed) {
        try {
            // Both the id and the seed enter the slot index, so the pair passed by a caller, not
            // the id alone, selects the string.
            int index = id ^ ((int) (seed & 32767)) ^ 20090;
            String cached = decryptedStrings[index];
            if (cached == null) {
                Object[] cipherState;
                try {
                    Long threadId = Long.valueOf(Thread.currentThread().getId());
                    Object[] state = (Object[]) cipherByThread.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        cipherByThread.put(threadId, state);
                    }
                    cipherState = state;
                } catch (Exception e) {
                    // Cipher setup failures are wrapped with the class path as message; later
                    // failures go through rethrow unchanged.
                    throw new RuntimeException("calvedor/org/apache/http/impl/cookie/BasicDomainHandler", e);
                }
                byte[] keyBytes = new byte[8];
                // Same big-endian packing of the seed into eight key bytes as in the static
                // initializer.
                keyBytes[0] = (byte) (seed >>> 56);
                for (int n = 1; n < 8; n++) {
                    keyBytes[n] = (byte) (seed << n * 8 >>> 56);
                }
                SecretKey key = ((SecretKeyFactory) cipherState[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) cipherState[0]).init(2, key, (IvParameterSpec) cipherState[2]);
                byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(bytes));
                return decryptedStrings[index];
            }
            return cached;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any throwable leaves without a
        // checked-exception declaration, and the RuntimeException return type lets callers write
        // throw rethrow(t).
        throw (T) thrown;
    }
}
