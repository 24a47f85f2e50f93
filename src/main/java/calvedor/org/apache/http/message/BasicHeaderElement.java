/*
 * Holds one parsed HTTP header element: a required name, an optional value and an ordered array of
 * name/value parameters, with lookup, equality, hashing and text rendering over those fields.
 * Several methods first call AbstractHttpMessage.b() and branch on whether it returns null. The
 * literal messages and separator the methods need are kept as encrypted entries: the static block
 * decrypts the table at class load, and lookupString decrypts one entry on first use and caches
 * it. The key field must be set before the static block runs, which its textual position ensures.
 */
package calvedor.org.apache.http.message;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.HeaderElement;
import calvedor.org.apache.http.NameValuePair;
import calvedor.org.apache.http.util.Args;
import calvedor.org.apache.http.util.LangUtils;

import me.quanebex.matrix.HashNode;

public class BasicHeaderElement implements HeaderElement, Cloneable {

    private final String name;
    private final String value;
    /**
     * Never null after construction, because a null argument is replaced by an empty array.
     */
    private final NameValuePair[] parameters;

    public BasicHeaderElement(String name, String value) {
        this(name, value, null);
    }

    public BasicHeaderElement(final String name, final String value, final NameValuePair[] parameters) {
        super();
        String[] flags = AbstractHttpMessage.b();
        // A null name is rejected here through Args.notNull, with a message fetched from the
        // string table, so the name field is never null.
        this.name = Args.notNull(name, lookupString(20126, 0x4b59fb6e6ae7a0b0L ^ (key ^ 0x3ee53537f9ccL)));
        if (flags == null) {
            this.value = null;
            this.parameters = new NameValuePair[0];
            return;
        }
        this.value = value;
        if (parameters != null) {
            // The caller's array is stored without copying, so later changes to it show through
            // getParameter and getParameterCount.
            this.parameters = parameters;
        } else {
            this.parameters = new NameValuePair[0];
        }

    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public NameValuePair[] getParameters() {
        // The returned array is new but holds the same pair objects, so callers can reorder it
        // without touching this element.
        return (NameValuePair[])this.parameters.clone();
    }

    public int getParameterCount() {
        return this.parameters.length;
    }

    public NameValuePair getParameter(int index) {
        // An index outside 0 to getParameterCount() - 1 throws ArrayIndexOutOfBoundsException.
        return this.parameters[index];
    }

    /**
     * Returns the first parameter whose name matches ignoring case, for example "charset" finds
     * "Charset", or null when none matches.
     */
    public NameValuePair getParameterByName(String name) {
        Args.notNull(name, lookupString(26252, 0x2b8a7cea442323a4L ^ (key ^ 0x63414f3452cbL)));
        NameValuePair found = null;
        String[] flags = AbstractHttpMessage.b();
        NameValuePair[] params = this.parameters;
        int count = params.length;
        int i = 0;

        while(i < count) {
            NameValuePair param = params[i];
            if (flags == null) {
                continue;
            }
            if (param.getName().equalsIgnoreCase(name)) {
                found = param;
                break;
            }
            ++i;
        }

        return found;
    }

    public boolean equals(final Object obj) {
        String[] flags = AbstractHttpMessage.b();
        if (flags == null || this == obj) {
            return true;
        }
        if (!(obj instanceof BasicHeaderElement)) {
            return false;
        }

        BasicHeaderElement that = (BasicHeaderElement)obj;
        // The name is compared case-sensitively with String.equals, while the value and parameters
        // go through LangUtils.equals.
        return this.name.equals(that.name)
                && LangUtils.equals(this.value, that.value)
                && LangUtils.equals(this.parameters, that.parameters);
    }

    public int hashCode() {
        String[] flags = AbstractHttpMessage.b();
        // Starts from 17 and folds in the name, the value and then each parameter in array order,
        // the same fields that equals compares.
        int hash = 17;
        hash = LangUtils.hashCode(hash, this.name);
        hash = LangUtils.hashCode(hash, this.value);
        NameValuePair[] params = this.parameters;
        int count = params.length;
        int i = 0;

        while(i < count) {
            NameValuePair param = params[i];
            hash = LangUtils.hashCode(hash, param);
            if (flags == null) {
                break;
            }

            ++i;
            if (flags == null) {
                break;
            }
        }

        return hash;
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares this element's parameters array.
        return super.clone();
    }

    public String toString() {
        String[] flags = AbstractHttpMessage.b();
        StringBuilder buffer = new StringBuilder();
        // Builds the name, then "=value" only when the value is not null, then a separator from
        // the string table before each parameter.
        buffer.append(this.name);
        BasicHeaderElement element = this;
        if (flags != null) {
            if (this.value != null) {
                buffer.append("=");
                buffer.append(this.value);
            }

            element = this;
        }

        NameValuePair[] params = element.parameters;
        int count = params.length;
        int i = 0;

        StringBuilder result;
        while(true) {
            if (i < count) {
                NameValuePair param = params[i];
                buffer.append(lookupString(15902, 0x798e5104699491bbL ^ (key ^ 0x497f6201b844L)));
                result = buffer.append(param);
                if (flags == null) {
                    break;
                }
                ++i;
                if (flags != null) {
                    continue;
                }
            }

            result = buffer;
            break;
        }

        return result.toString();
    }

    /**
     * Computed once at class load and mixed into every seed passed to lookupString, so it must be
     * set before the static block below uses it.
     */
    private static final long key = HashNode.create(3088869814267150715L, 7005608273257252789L, null).advance(191190008012244L);
    private static final String[] strings;

    // Decrypts the encrypted string table, stored as length-prefixed chunks.
    static {
        try {
            // The seed's eight bytes, most significant first, become the DES key bytes.
            long seed = key ^ 0x7db74c7d80c2L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] raw = new byte[8];
            raw[0] = (byte)((int)(seed >>> 56));

            for(int j = 1; j < 8; ++j) {
                raw[j] = (byte)((int)(seed << j * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[3];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // The first chunk is 16 chars long, and each later chunk's length is the char just
            // before it; offset starts at -1 so the pre-increment steps over that length char.
            char chunkLength = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 maps each char to exactly one byte, turning the stored text back into
                // raw ciphertext.
                String entry = decodeUtf8(cipher.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = entry;
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(offset);
            }
            strings = decoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps a thread id to its cipher, key factory and IV, created on that thread's first lookup.
     */
    private static final Map cipherCache = new HashMap<>(13);

    // Decrypts and caches one entry of the string table; ciphers are kept per thread.
    private static String lookupString(int stringId, long seed) {
        try {
            // Folds the id and the seed's low 15 bits into an index into strings and stringCache,
            // so it must come out between 0 and 2.
            int cipherCacheKey = (stringId ^ ((int) (seed & 0x7FFF))) ^ 18551;
            // Each entry is decrypted only once; later calls return the cached text.
            if (stringCache[cipherCacheKey] == null) {
                Object[] cipherParts;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception e) {
                    // Failures while creating the cipher objects are wrapped with the class's path
                    // as the message.
                    throw new RuntimeException("calvedor/org/apache/http/message/BasicHeaderElement", e);
                }
                byte[] raw = new byte[8];
                raw[0] = (byte) (seed >>> 56);
                for (int j = 1; j < 8; j++) {
                    raw[j] = (byte) (seed << j * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(raw);
                SecretKey key = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) cipherParts[2]);
                // The entry decrypted by the static block is decrypted again, this time with the
                // key built from this call's seed.
                byte[] encrypted = strings[cipherCacheKey].getBytes("ISO-8859-1");
                stringCache[cipherCacheKey] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(encrypted));
            }
            return stringCache[cipherCacheKey];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * One slot for each of the three entries in strings.
     */
    private static final String[] stringCache = new String[3];

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars; for example 0xC3 0xA9 gives (3
     * << 6) | 0x29 = 0xE9, which is 'é'. A three-byte lead with fewer than two bytes after it is
     * dropped.
     */
    private static String decodeUtf8(final byte[] bytes) {
        final int length = bytes.length;
        final char[] result = new char[length];
        int resultlen = 0;
        for (int i = 0; i < length; i++) {
            final int ch = bytes[i] & 0xFF;
            if (ch < 0xC0) {
                result[resultlen++] = (char) ch;
            } else if (ch < 0xE0) {
                char c = (char) (ch & 0x1F);
                c <<= 6;
                c |= bytes[++i] & 0x3F;
                result[resultlen++] = c;
            } else if (i < length - 2) {
                char c = (char) (ch & 0x0F);
                c <<= 12;
                c |= (bytes[++i] & 0x3F) << 6;
                c |= bytes[++i] & 0x3F;
                result[resultlen++] = c;
            }
        }
        return new String(result, 0, resultlen);
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
