/*
 * Builds a cookie spec whose default constructor registers path, domain and secure handlers along
 * with lax max-age and expires handlers. A second constructor lets callers supply their own
 * handlers. The static initializer decrypts the toString text once.
 */
package calvedor.org.apache.http.impl.cookie;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.cookie.CommonCookieAttributeHandler;

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.SAFE)
public class RFC6265LaxSpec extends RFC6265CookieSpecBase {
		
		/**
		 * Computed once at class load and XORed with a constant to form the DES key for
		 * toStringValue.
		 */
		private static final long seed = HashNode.create(-7836899614432997109L, 690628205978867362L, null).advance(91805656495075L);
		/**
		 * Set once by the static block and interned, so toString returns the same instance on
		 * every call.
		 */
		private static final String toStringValue;
	
	// decrypts the toString value; the DES key is taken from the bytes of the seed
	static {
		try {
			final long key = seed ^ 0x13e4e680a82dL;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final byte[] keyBytes = new byte[8];
			// The key bytes are the long's bytes in big-endian order, the top byte first.
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) (key << (i * 8) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			toStringValue = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}
	
	public RFC6265LaxSpec() {
		// Handler order here is the order the five handlers are passed to the base spec.
		super(new BasicPathHandler(), new BasicDomainHandler(), new LaxMaxAgeHandler(), new BasicSecureHandler(), new LaxExpiresHandler());
	}

	@Override
	public String toString() {
	long key = seed ^ 0x60dafddd4beeL;
				// Returns the cached value, so no decryption happens per call.
				return toStringValue;
			}
	/**
	 * Replaces the default handlers with the caller's set.
	 */
	public RFC6265LaxSpec(final CommonCookieAttributeHandler... attributeHandlers) {
		super(attributeHandlers);
	}
	
	// decodes the modified UTF-8 bytes produced by the decryption
	private static String decodeUtf8(final byte[] raw) {
			// Decodes one-, two- and three-byte sequences, dropping a three-byte lead in the last
			// two positions.
			int x = 0;
			int len = raw.length;
			final char[] chars = new char[len];
			for (int i = 0; i < len; ++i) {
				int a = raw[i] & 0xff;
				if (a < 0xc0) {
					chars[x++] = (char) a;
				} else if (a < 0xe0) {
					chars[x++] = (char) (((a & 0x1f) << 6) | (raw[++i] & 0x3f));
				} else if (i < (len - 2)) {
					chars[x++] = (char) (((a & 0xf) << 12) | ((raw[++i] & 0x3f) << 6) | (raw[++i] & 0x3f));
				}
			}
			return new String(chars, 0, x);
		}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
