/*
 * Handles the cookie version attribute: parse turns its text into a non-negative int stored on the
 * cookie, validate throws when a cookie fails the version check, and match accepts every cookie.
 * Each message and the attribute name come from decryptString, which turns a per-method key mixed
 * with the class seed into a cache slot and a DES key. The static block fills encryptedStrings
 * before any method can run. decryptCache then keeps each decoded string after its first use, so
 * later calls skip the cipher.
 */
package calvedor.org.apache.http.impl.cookie;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.cookie.ClientCookie;
import calvedor.org.apache.http.cookie.CommonCookieAttributeHandler;
import calvedor.org.apache.http.cookie.Cookie;
import calvedor.org.apache.http.cookie.CookieOrigin;
import calvedor.org.apache.http.cookie.CookieRestrictionViolationException;
import calvedor.org.apache.http.cookie.MalformedCookieException;
import calvedor.org.apache.http.cookie.SetCookie;
import calvedor.org.apache.http.cookie.SetCookie2;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RFC2965VersionAttributeHandler implements CommonCookieAttributeHandler {
		
		/**
		 * Computed once at class load; each method XORs it with its own constant to form the key
		 * passed to decryptString.
		 */
		private static final long seed = HashNode.create(8355332821127431719L, -7277495205305144916L, null).advance(184514556116681L);
		/**
		 * Ciphertext per slot, indexed by the id that decryptString derives, filled by the static
		 * block.
		 */
		private static final String[] encryptedStrings;
		/**
		 * Same length as encryptedStrings; a slot stays null until decryptString first decodes it.
		 */
		private static final String[] decryptCache;
		/**
		 * Maps a thread id to an Object[3] holding a Cipher, a SecretKeyFactory and a zero IV, so
		 * each thread reuses its own cipher objects.
		 */
		private static final Map cipherCache = new HashMap<>(13);
	
	@Override
	public void validate(final Cookie cookie, final CookieOrigin origin) throws MalformedCookieException {
	long key = seed ^ 0x6450961a743aL;
				// when the flag is off only the SetCookie2 check decides
				final boolean flowFlag = AbstractCookieAttributeHandler.a();
				// A null cookie makes Args.notNull throw before any type check.
				Args.notNull(cookie, decryptString(31989, 0x7388561cfa4784beL ^ key));
				boolean valid = cookie instanceof SetCookie2;
				// With the flag on, a cookie that is not a SetCookie2 or not a ClientCookie
				// returns without error, and otherwise the result depends on containsAttribute.
				if (flowFlag) {
					if (!valid) {
						return;
					}
					valid = cookie instanceof ClientCookie;
					if (!valid) {
						return;
					}
					valid = ((ClientCookie) cookie).containsAttribute(decryptString(9756, 0x58ed56cc491de53L ^ key));
				}
				if (!valid) {
					// Reached with the flag off when the cookie is not a SetCookie2, or with the
					// flag on when the ClientCookie lacks the attribute.
					throw new CookieRestrictionViolationException(decryptString(14483, 0x57de00eb5a0340dfL ^ key));
				}
			}
	
	@Override
	public boolean match(final Cookie cookie, final CookieOrigin origin) {
				// The version places no limit on which requests a cookie is sent with.
				return true;
			}
	
	@Override
	public void parse(final SetCookie cookie, final String value) throws MalformedCookieException {
	long key = seed ^ 0x132832d12bf0L;
				Args.notNull(cookie, decryptString(216, 0x41b096679d0275bL ^ key));
				if (value == null) {
					throw new MalformedCookieException(decryptString(7725, 0x731738ecfc9db9a9L ^ key));
				}
				// The -1 start lets unparsable text fall into the negative check below: "abc"
				// keeps -1 and "-3" parses to -3, so both throw, while "1" sets version 1.
				int version =  - 1;
				try {
					version = Integer.parseInt(value);
				} catch (NumberFormatException ignore) {
				}
				if (version < 0) {
					throw new MalformedCookieException(decryptString(2233, 0x689ca63d90432f3bL ^ key));
				}
				cookie.setVersion(version);
			}
	
	@Override
	public String getAttributeName() {
	long key = seed ^ 0x1c99715789b3L;
				return decryptString(15772, 0x134d81cb87bbb858L ^ key);
			}
	
	// decodes the modified UTF-8 bytes produced by the decryption
	private static String decodeUtf8(final byte[] raw) {
			// Bytes below 0xC0 become one char each, 0xC0 to 0xDF join the next byte, and higher
			// leads join the next two. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. A
			// three-byte lead in the last two positions is dropped, and x trims the result to the
			// chars written.
			int x = 0;
			int len = raw.length;
			final char[] hex = new char[len];
			for (int i = 0; i < len; ++i) {
				int a = raw[i] & 0xff;
				if (a < 0xc0) {
					hex[x++] = (char) a;
				} else if (a < 0xe0) {
					hex[x++] = (char) (((a & 0x1f) << 6) | (raw[++i] & 0x3f));
				} else if (i < (len - 2)) {
					hex[x++] = (char) (((a & 0xf) << 12) | ((raw[++i] & 0x3f) << 6) | (raw[++i] & 0x3f));
				}
			}
			return new String(hex, 0, x);
		}
	
	// decrypts and caches one string; the DES key is taken from the bytes of the given long
	private static String decryptString(final int index, final long multiplier) {
		try {
			// Combines the index, the low 15 bits of multiplier and a constant into the slot id,
			// which must fall within the seven cache slots.
			final int id = index ^ (int) (multiplier & 0x7fffL) ^ 0x23f4;
			if (decryptCache[id] == null) {
				Object[] cipher;
				try {
					final Long threadId = Long.valueOf(Thread.currentThread().getId());
					cipher = (Object[]) cipherCache.get(threadId);
					if (cipher == null) {
						cipher = new Object[3];
						cipher[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipher[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
						cipher[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
						cipherCache.put(threadId, cipher);
					}
				} catch (final Exception e) {
					// Failure to obtain the DES algorithms is wrapped with the class path as its
					// message.
					throw new RuntimeException("calvedor/org/apache/http/impl/cookie/RFC2965VersionAttributeHandler", e);
				}
				// Key bytes are the long in big-endian order; 0x0102030405060708 yields bytes 01
				// through 08.
				final byte[] key = new byte[8];
				key[0] = (byte) (multiplier >>> 56);
				for (int i = 1; i < 8; ++i) {
					key[i] = (byte) (multiplier << (i * 8) >>> 56);
				}
				final java.security.spec.KeySpec ks = new javax.crypto.spec.DESKeySpec(key);
				final java.security.Key k = ((javax.crypto.SecretKeyFactory) cipher[1]).generateSecret(ks);
				((javax.crypto.Cipher) cipher[0]).init(javax.crypto.Cipher.DECRYPT_MODE, k, (java.security.spec.AlgorithmParameterSpec) cipher[2]);
				// ISO-8859-1 maps each char from 0 to 255 to one byte, turning the stored text
				// back into raw ciphertext.
				final byte[] enc = encryptedStrings[id].getBytes("ISO-8859-1");
				decryptCache[id] = decodeUtf8(((javax.crypto.Cipher) cipher[0]).doFinal(enc));
			}
			return decryptCache[id];
		} catch (final Throwable t) {
			throw rethrow(t);
		}
		}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The unchecked generic cast lets a checked exception propagate unwrapped and undeclared.
		throw (T) thrown;
	}
	
	// splits the packed data into length-prefixed chunks and decrypts each of them
	static {
	// The first chunk is 16 chars long, and the char just after each chunk gives the next chunk's
	// length. When one packed string ends, the loop switches once to the second, starting at
	// length 40. Each decoded chunk fills the next of seven slots.
	try {
		final long seed = RFC2965VersionAttributeHandler.seed ^ 0x172e583f0b04L;
		final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		final byte[] key = new byte[8];
		key[0] = (byte) (seed >>> 56);
		for (int i = 1; i < 8; ++i) {
			key[i] = (byte) (seed << (i * 8) >>> 56);
		}
		cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
		int i = 0;
		String s = "";
		int l = "".length(), j = -1, toDecode = 16;
		boolean lastPart = false;
		final String[] dest = new String[7];
		while (true) {
			j = j + 1;
			final String sub = s.substring(j, j + toDecode);
			dest[i++] = decodeUtf8(cipher.doFinal(sub.getBytes("ISO-8859-1"))).intern();
			j = j + toDecode;
			if (j < l) {
				toDecode = s.charAt(j);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			s = "";
			l = "".length(); j = -1; toDecode = 40;
		}
		encryptedStrings = dest;
		// Sized to match dest, so every slot id used by decryptString has a cache entry.
		decryptCache = new String[7];
	} catch (final Throwable t) {
		throw rethrow(t);
	}
}
}
