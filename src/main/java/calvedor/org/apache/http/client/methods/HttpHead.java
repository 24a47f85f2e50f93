/*
 * A request type with no body that takes its method name and METHOD_NAME constant from this
 * class's encrypted string table rather than from literals. getMethod decrypts on each call,
 * served from the cache after the first. The static block derives the key from seed, unwraps the
 * table data into encrypted, creates the empty decrypted cache and only then fills METHOD_NAME.
 * The constructors do nothing but set the URI; the String form parses it with URI.create.
 */
package calvedor.org.apache.http.client.methods;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import me.quanebex.matrix.HashNode;

public class HttpHead extends HttpRequestBase {
    @Override
    public String getMethod() {
      // The slot and key come from seed XOR constants; the result is cached by decrypt.
      return decrypt(12352, 0x43fc9bac4ca32eadL ^ (seed ^ 0x380c134c8424L));
   }
    /**
     * Set in the static block after the tables exist, although it is declared after getMethod.
     */
    public final static String METHOD_NAME;
    public HttpHead() {
        super();
    }

    public HttpHead(final URI uri) {
        super();
        setURI(uri);
    }

    public HttpHead(final String uri) {
        super();
        // URI.create rejects a malformed string with IllegalArgumentException.
        setURI(URI.create(uri));
    }

   // Decodes UTF-8 style sequences of up to three bytes into chars
   private static String decode(byte[] bytes) {
      int len = bytes.length;
      // Output never has more chars than input bytes; pos is the final length.
      char[] out = new char[len];
      int length = len;
      int pos = 0;
      int j = 0;

      while(true) {
         if(j < length) {
            int c  = bytes[j] & 255;
            int ch;
            // Values below 192 map straight to the same char.
            if(c < 192) {
               out[pos++] = (char)c;
            } else if(c < 224) {
               // Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
               ch = (char)((c & 31) << 6);
               ++j;
               ch |= bytes[j] & 63;
               out[pos++] = (char)ch;
            } else if(j < len - 2) {
               ch = (char)((c & 15) << 12);
               ++j;
               ch |= (bytes[j] & 63) << 6;
               ++j;
               ch |= bytes[j] & 63;
               out[pos++] = (char)ch;
            }

            // Step past the bytes just consumed.
            ++j;
            continue;
         }

         return new String(out, 0, pos);
      }
   }

   // Decrypts the string table entry selected by id and key, caching the result
   private static String decrypt(int id, long key) {
      try {
         // The table index combines id, the key's low 15 bits and a per-class constant by XOR.
         int slot = 30524 ^ (int)(key & 32767L) ^ id;
         if(decrypted[slot] == null) {
            Object[] cipherState;
            try {
               Thread thread = Thread.currentThread();
               Long threadId = Long.valueOf(thread.getId());
               cipherState = (Object[])threadCiphers.get(threadId);
               // Each thread id gets its own Cipher, factory and zero IV, reused on later calls.
               if(cipherState == null) {
                  cipherState = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("calvedor/org/apache/http/client/methods/HttpHead", e);
            }

            byte[] keyBytes = new byte[8];
            // The long is split big-endian into the eight DES key bytes.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int k = 1; k < 8; ++k) {
               keyBytes[k] = (byte)((int)(key << k * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
            ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
            // ISO-8859-1 gives back exactly one byte per stored char.
            byte[] input = encrypted[slot].getBytes("ISO-8859-1");
            byte[] output = ((Cipher)cipherState[0]).doFinal(input);
            // The cache is filled, so this slot is not decrypted again.
            decrypted[slot] = decode(output);
         }

         return decrypted[slot];
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erasure makes the cast unchecked, so any throwable passes through undeclared.
      throw (T) thrown;
   }

   /**
    * Computed once at class load; every key used here is XORed from it.
    */
   private static final long seed = HashNode.create(758083640230949251L, 4787573914645869314L, null).advance(115139386314871L);
   private static final String[] encrypted;
   private static final String[] decrypted;
   private static final Map threadCiphers = new HashMap(13);

   static {
      try {
         // Table key, separate from the per-entry keys passed to decrypt.
         long key = seed ^ 0x2e5fd900167cL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int k = 1; k < 8; ++k) {
            keyBytes[k] = (byte)((int)(key << k * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[2];
         int count = 0;
         String data = "";
         int length = data.length();
         // The first record has a fixed length of 16; each later one starts with a length char.
         char chunk = 16;
         int pos = -1;

         while(true) {
            ++pos;
            String value = decode(cipher.doFinal(data.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            if((pos += chunk) >= length) {
               break;
            }

            // Reads the next record's length; ++pos then skips over that length char.
            chunk = data.charAt(pos);
         }

         encrypted = strings;
         decrypted = new String[2];
         // Uses the table key as the XOR base, so it can only run after both tables are assigned.
         METHOD_NAME = decrypt(6082, 0x5a10a6830ade1b76L ^ key);
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }
}
