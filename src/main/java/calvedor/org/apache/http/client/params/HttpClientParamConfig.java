/*
 * Converts the settings held in a legacy HttpParams into a RequestConfig. It starts from a given
 * config and overrides each setting for which params holds a value. Parameter names are not
 * literals: each one comes from decryptString, which turns a per-call key derived from the static
 * seed into a table index and a DES key, then decrypts that entry once and caches it. The static
 * initializer must run first, since it clears the token and fills the encrypted table that
 * decryptString reads. A static token set through setToken changes how the relative-redirect flag
 * and the object-valued settings are read, for every later call.
 */
package calvedor.org.apache.http.client.params;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.HttpHost;
import calvedor.org.apache.http.client.config.RequestConfig;
import calvedor.org.apache.http.params.HttpParams;

import me.quanebex.matrix.Check;
import me.quanebex.matrix.HashNode;

/**
 * Builds a {@link RequestConfig} from the values stored in legacy {@link HttpParams}.
 */
@Deprecated
public final class HttpClientParamConfig {

    /**
     * Holds only static members, so the class is never instantiated.
     */
    private HttpClientParamConfig() {}

    /**
     * Copies config and then replaces each setting with the value params holds under the matching
     * name, falling back to config's own value; with no entries and no token the result matches
     * config.
     */
    public static RequestConfig getRequestConfig(final HttpParams params,
                                                 final RequestConfig config) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Per-call base key; each name lookup XORs it with its own constant to get the 64-bit key
        // bits that decryptString splits into an index and a DES key.
        long key = seed ^ 0x2b146ad38620L;
        String currentToken = getToken();
        RequestConfig.Builder builder = null;

        try {
            // The connection request timeout is read as a long and cast to int, so a stored value
            // beyond the int range wraps.
            builder = RequestConfig.copy(config).setSocketTimeout(params.getIntParameter(decryptString(14653, 0x978bd8d05c33ddbL ^ key), config.getSocketTimeout())).setStaleConnectionCheckEnabled(params.getBooleanParameter(decryptString(12870, 0x28ea18d6a5cdb6adL ^ key), config.isStaleConnectionCheckEnabled())).setConnectTimeout(params.getIntParameter(decryptString(7717, 0x2b151d26cf7d1acbL ^ key), config.getConnectTimeout())).setExpectContinueEnabled(params.getBooleanParameter(decryptString(7957, 0x5f1327c77ed49bf4L ^ key), config.isExpectContinueEnabled())).setAuthenticationEnabled(params.getBooleanParameter(decryptString(5065, 0x4a5fbb0c69d1972bL ^ key), config.isAuthenticationEnabled())).setCircularRedirectsAllowed(params.getBooleanParameter(decryptString(792, 0x28fddeda0b6487fcL ^ key), config.isCircularRedirectsAllowed())).setConnectionRequestTimeout((int) params.getLongParameter(decryptString(21703, 0x29fd97b44795502eL ^ key), config.getConnectionRequestTimeout())).setMaxRedirects(params.getIntParameter(decryptString(20354, 0x2599a3e564184b62L ^ key), config.getMaxRedirects())).setRedirectsEnabled(params.getBooleanParameter(decryptString(2897, 0xe1b5c50cc670fb4L ^ key), config.isRedirectsEnabled()));
            String relativeKey = decryptString(31331, 0x438815881829fe80L ^ key);
            boolean relativeDefault = config.isRelativeRedirectsAllowed();
            // Without a token, both the default and the read value are inverted
            if (currentToken == null) {
                relativeDefault = !relativeDefault;
            }
            boolean relativeRedirectsAllowed = params.getBooleanParameter(relativeKey, relativeDefault);
            // Trace with no token and config allowing relative redirects: the default becomes
            // false, an absent entry reads false and flips back to true; a stored true reads true
            // and flips to false.
            if (currentToken == null) {
                relativeRedirectsAllowed = !relativeRedirectsAllowed;
            }
            builder.setRelativeRedirectsAllowed(relativeRedirectsAllowed);
            // A stored value that is not an HttpHost throws ClassCastException here, which the
            // catch below passes on unchanged.
            HttpHost proxy = (HttpHost) params.getParameter(decryptString(15813, 0x179c5aae9833392aL ^ key));

            // With a token set, each previously read value is reused in place of the next lookup
            Object localAddress = proxy;
            // With a token set, the proxy is not applied and no further lookup runs, so each later
            // variable holds the proxy object itself; if no proxy entry exists they stay null and
            // none of those settings is applied.
            if (currentToken == null) {
                if (proxy != null) {
                    builder.setProxy(proxy);
                }
                localAddress = params.getParameter(decryptString(21925, 0x415e2a8bdc29d14fL ^ key));
            }

            InetAddress address = (InetAddress) localAddress;

            Object targetSchemes = address;
            if (currentToken == null) {
                if (address != null) {
                    builder.setLocalAddress(address);
                }
                targetSchemes = params.getParameter(decryptString(10213, 0x75a1fa73f6faa308L ^ key));
            }

            Collection targetAuthSchemes = (Collection) targetSchemes;

            Collection proxyAuthSchemes = targetAuthSchemes;
            if (currentToken == null) {
                if (targetAuthSchemes != null) {
                    builder.setTargetPreferredAuthSchemes(targetAuthSchemes);
                }
                proxyAuthSchemes = (Collection) params.getParameter(decryptString(31461, 0x31b2006388007e02L ^ key));
            }

            Object cookieValue = proxyAuthSchemes;
            if (currentToken == null) {
                if (proxyAuthSchemes != null) {
                    builder.setProxyPreferredAuthSchemes(proxyAuthSchemes);
                }
                cookieValue = params.getParameter(decryptString(28258, 0x48a2d4c5737fea8aL ^ key));
            }

            String cookieSpec = (String) cookieValue;

            // A null cookie spec, like the other null checks above, leaves the value copied from
            // config in place.
            if (cookieSpec != null) {
                builder.setCookieSpec(cookieSpec);
            }

            RequestConfig result = builder.build();
            // Check.setState is called only when a token is set and build has succeeded.
            if (currentToken != null) {
                Check.setState("");
            }

            return result;
        } catch (RuntimeException e) {
            // unwrap returns its argument, so runtime exceptions reach the caller as thrown.
            throw unwrap(e);
        }
    }

    /**
     * Uses RequestConfig.DEFAULT as the base, so missing entries take the library defaults.
     */
    public static RequestConfig getRequestConfig(final HttpParams params) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        return getRequestConfig(params, RequestConfig.DEFAULT);
    }

    /**
     * The token is a single static value, so setting it changes the behaviour of every later
     * getRequestConfig call.
     */
    public static void setToken(String token) {
        HttpClientParamConfig.token = token;
    }

    public static String getToken() {
        return token;
    }

    private static String token;

    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }

    /**
     * Computed once at class load; the initializer key and every per-call key are derived from it
     * by XOR.
     */
    private static final long seed = HashNode.create(8869656642331227762L, 88808124215172665L, null).advance(261572894326603L);
    /**
     * Filled by the static initializer with 15 entries; decryptedStrings caches each decoded entry
     * at the same index.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, because a Cipher instance
     * holds state between init and doFinal.
     */
    private static final Map cipherCache = new HashMap(13);

    // Decrypts the packed string table; each chunk is prefixed by its length
    static {
        try {
            // Leaves the token cleared before any lookup can run.
            setToken(null);
            long keyBits = seed ^ 0x2ee79c33c785L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits keyBits into big-endian bytes: byte i is (keyBits << 8i) >>> 56, so
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[15];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            char chunkLength = '@';
            int offset = -1;
            // Reads length-prefixed chunks: after each chunk, the char at the next offset gives
            // the next chunk's length. When the first block runs out, a second block is read with
            // stage 0, and after its last chunk the table is stored.
            outer: while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char to one byte, so the chunk's bytes are recovered
                    // unchanged before decryption.
                    String plain = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            strings[count++] = plain;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            encryptedStrings = strings;
                            decryptedStrings = new String[15];
                            break outer;
                        default:
                            strings[count++] = plain;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '(';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, escape the initializer, so class
            // initialization fails.
            throw rethrow(thrown);
        }
    }

    /**
     * Derives the index from id, the low 15 bits of keyBits and a constant, and uses all 64 bits
     * of keyBits as the DES key. Only the first call for an index decrypts; later calls return the
     * cached string.
     */
    private static String decryptString(int id, long keyBits) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        int index = id ^ (int) (keyBits & 0x7fffL) ^ 0x7683;

        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        } else {
            Object[] cached;

            try {
                Long threadId = Thread.currentThread().getId();

                if ((cached = (Object[]) cipherCache.get(threadId)) == null) {
                    cached = new Object[3];
                    cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cached[1] = SecretKeyFactory.getInstance("DES");
                    cached[2] = new IvParameterSpec(new byte[8]);
                    cipherCache.put(threadId, cached);
                }
            } catch (Exception e) {
                // A missing algorithm is wrapped in a RuntimeException whose message is the class
                // path.
                throw new RuntimeException("calvedor/org/apache/http/client/params/HttpClientParamConfig", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
            ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            decryptedStrings[index] = decodeModifiedUtf8(((Cipher) cached[0]).doFinal(encrypted));
            return decryptedStrings[index];
        }
    }

    /**
     * Decodes modified UTF-8: bytes below 192 are single chars, 192 to 223 start two-byte
     * sequences, and 224 and above start three-byte ones. For example, C3 A9 gives (3 << 6) | 0x29
     * = 0xE9. The char array is sized to the byte count because each char uses at least one byte.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];

        for (int pos = 0; pos < length; ) {
            int lead;
            if ((lead = bytes[pos++] & 255) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                chars[count++] = (char) ((char) ((char) (lead & 31) << 6) | (char) (bytes[pos++] & 63));
            } else if (pos < length - 1) {
                chars[count++] = (char) ((char) ((char) ((char) (lead & 15) << 12) | (char) ((char) (bytes[pos++] & 63) << 6)) | (char) (bytes[pos++] & 63));
            }
        }

        return new String(chars, 0, count);
    }

    /**
     * The cast to T is erased, so the throwable is thrown unchanged without being declared; the
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
