/*
 * Builds a strict cookie spec by passing path, domain, max-age, secure and expires attribute
 * handlers to RFC6265CookieSpecBase. The date patterns for the expires handler, and the toString
 * text, come from a small table of DES-encrypted strings. That table is filled when the class
 * loads, from length-prefixed chunks. decryptString maps a scrambled index into the table,
 * decrypts the entry on first use with cipher objects kept per thread, and caches the result.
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

import me.quanebex.matrix.HashNode;

@Contract(threading = ThreadingBehavior.SAFE)
public class RFC6265StrictSpec extends RFC6265CookieSpecBase {

  /**
   * Holds three entries, set in the static initializer; the no-argument constructor hands them to
   * BasicExpiresHandler.
   */
  public static final String[] DATE_PATTERNS;
  /**
   * Base key material: each key used below is this value XORed with a constant.
   */
  private static final long seedKey = HashNode.create(-1146430147102192080L, 2355222409249478581L, null).advance(21453082688984L);
  private static final String[] encryptedStrings;
  /**
   * Same length as encryptedStrings; an entry stays null until decryptString fills it.
   */
  private static final String[] decryptedStrings;
  /**
   * Maps a thread id to an Object[3] holding a Cipher, a SecretKeyFactory and a zero IV.
   */
  private static final Map cipherCache;

  // Decrypts the packed string table in chunks, using a DES key derived from seedKey.
  static {
    try {
      long l = seedKey ^ 0x2a501b977627L;
      cipherCache = new HashMap<>(13);
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(l >>> 56);
      for (int i = 1; i < 8; ++i) {
        // Shifting left by 8*i and then unsigned right by 56 isolates byte i, counted from the
        // most significant end, so the key bytes are big-endian.
        keyBytes[i] = (byte)(l << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zeros.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] chunks = new String[4];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      // Only the first chunk has a fixed length; each later chunk is preceded by one char that
      // gives its length.
      char chunkLength = '\u0018';
      int n = -1;
      block0: while (true) {
        ++n;
        // The pre-increment skips the length char, so after the first chunk the read starts one
        // position past the prefix.
        String chunk = data.substring(n, n + chunkLength);
        int stage = -1;
        while (true) {
          String string = RFC6265StrictSpec.bytesToString(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          // Stage -1 reads the first data segment; stage 0 reads the second segment and then
          // publishes the arrays.
          switch (stage) {
            case 0:
              chunks[count++] = string;
              if ((n += chunkLength) < dataLength) {
                chunkLength = data.charAt(n);
                break;
              }
              encryptedStrings = chunks;
              decryptedStrings = new String[4];
              // Each index is scrambled by the XOR step in decryptString.
              DATE_PATTERNS = new String[]{RFC6265StrictSpec.decryptString(31739, 0x70EBC6F0AC7CF4C4L ^ l),
                  RFC6265StrictSpec.decryptString(20306, 0x2861E9AD094C406EL ^ l),
                  RFC6265StrictSpec.decryptString(8713, 0x3D91A8BD19DAAD37L ^ l)};
              break block0;
            default:
              chunks[count++] = string;
              if ((n += chunkLength) < dataLength) {
                chunkLength = data.charAt(n);
                continue block0;
              }
              data = "";
              dataLength = "".length();
              chunkLength = '0';
              n = -1;
              break;
          }
          ++n;
          chunk = data.substring(n, n + chunkLength);
          stage = 0;
        }
      }
    }
    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Uses only the handlers the caller supplies.
   */
  public RFC6265StrictSpec(final CommonCookieAttributeHandler... commonAttrHandlers) {
    super(commonAttrHandlers);
  }

  @Override
  public String toString() {
    // The key is built from seedKey and two constants, so no readable literal appears.
    return RFC6265StrictSpec.decryptString(19951, 0x6E57A93254577C05L ^ (seedKey ^ 0xcce4c76c8f0L));
  }

  public RFC6265StrictSpec() {
    super(new BasicPathHandler(),new BasicDomainHandler(), new BasicMaxAgeHandler(),
        new BasicSecureHandler(), new BasicExpiresHandler(DATE_PATTERNS) );
  }

  /**
   * Decodes one to three byte sequences. For example, the bytes 0xC3 0xA9 give ((0x03)<<6)|0x29 =
   * 0xE9.
   */
  private static String bytesToString(byte[] byArray) {
    int n = 0;
    int n2 = 0;
    int n3 = byArray.length;
    char[] cArray = new char[n3];
    for (int i = 0; i < n3; ++i) {
      int n4 = 255 & byArray[i];
      if (n4 < 192) {
        cArray[n2++] = (char)n4;
        continue;
      }
      if (n4 < 224) {
        int n5 = (char)((char)(n4 & 31) << 6);
        char c = (char)(n5 | (char)(byArray[++i] & 63));
        cArray[n2++] = c;
        continue;
      }
      // A three-byte lead byte with fewer than two bytes after it is dropped and emits no char.
      if (i >= n3 - 2) continue;
      n = (char)((char)(n4 & 15) << 12);
      n |= (char)(byArray[++i] & 63) << 6;
      n |= (char)(byArray[++i] & 63);
      cArray[n2++] = (char)n;
    }
    return new String(cArray, 0, n2);
  }

  private static String decryptString(int n, long l) {
    try {
      Object[] objectArray;
      // The real index is n XOR the low 15 bits of l XOR 0x4850.
      n ^= ((int)l & 0x7FFF) ^ 0x4850;
      if (RFC6265StrictSpec.decryptedStrings[n] == null) {
        try {
          // A Cipher is stateful, so each thread initialises its own instance instead of sharing
          // one.
          Long l2 = Thread.currentThread().getId();
          objectArray = (Object[])cipherCache.get(l2);
          if (objectArray == null) {
            objectArray = new Object[3];
            objectArray[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            objectArray[1] = SecretKeyFactory.getInstance("DES");
            objectArray[2] = new IvParameterSpec(new byte[8]);
            cipherCache.put(l2, objectArray);
          }
        }
        catch (Exception exception) {
          throw new RuntimeException("calvedor/org/apache/http/impl/cookie/RFC6265StrictSpec", exception);
        }
        // Uses the same big-endian key layout as the static initializer.
        byte[] byArray = new byte[8];
        byArray[0] = (byte)(l >>> 56);
        for (int i = 1; i < 8; ++i) {
          byArray[i] = (byte)(l << i * 8 >>> 56);
        }
        DESKeySpec dESKeySpec = new DESKeySpec(byArray);
        SecretKey secretKey = ((SecretKeyFactory)objectArray[1]).generateSecret(dESKeySpec);
        ((Cipher)objectArray[0]).init(2, secretKey, (IvParameterSpec)objectArray[2]);
        byte[] bytes = encryptedStrings[n].getBytes("ISO-8859-1");
        RFC6265StrictSpec.decryptedStrings[n] = RFC6265StrictSpec.bytesToString(((Cipher)objectArray[0]).doFinal(bytes));
      }
      return decryptedStrings[n];
    }
    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the original throwable propagates unchanged; the declared
    // return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
