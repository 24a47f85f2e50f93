/*
 * A request type with no body whose method name and METHOD_NAME constant come from this class's
 * encrypted string table. getMethod calls decrypt each time, and after the first call the result
 * comes from the decrypted cache. The static block must first derive the key from seed and build
 * the table, then fill METHOD_NAME, so that assignment comes last inside it. The constructors only
 * set the URI; the String form parses it with URI.create.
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

public class HttpGet extends HttpRequestBase {
    /**
     * Final, but assigned at the end of the static block once the tables it reads exist.
     */
    public final static String METHOD_NAME;
    @Override
    public String getMethod() {
        // Key mixes seed with a constant; decrypt reduces it to a slot and caches the text.
        return decrypt(887, 0x79d1f13f1a8361e6L ^ (seed ^ 0x10d9ce294f5aL));
    }
    public HttpGet(final URI uri) {
        super();
        setURI(uri);
    }
    public HttpGet() {
        super();
    }

    public HttpGet(final String uri) {
        super();
        // URI.create throws IllegalArgumentException for a malformed string.
        setURI(URI.create(uri));
    }

   // Decodes UTF-8 style sequences of up to three bytes into chars
   private static String decode(byte[] bytes) {
      int len = bytes.length;
      // One char per byte at most, so the byte count bounds the output; pos ends as the char
      // count.
      char[] out = new char[len];
      int length = len;
      int pos = 0;
      int j = 0;

      while(true) {
         if(j < length) {
            int c  = bytes[j] & 255;
            int ch;
            // Single-byte values, including stray continuation bytes, are copied through
            // unchanged.
            if(c < 192) {
               out[pos++] = (char)c;
            } else if(c < 224) {
               // Example: 0xC3 0xA9 decodes to (3 << 6) | 0x29 = 233.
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

            // Moves past whatever the branch consumed.
            ++j;
            continue;
         }

         return new String(out, 0, pos);
      }
   }

   // Decrypts the string table entry selected by id and key, caching the result
   private static String decrypt(int id, long key) {
      try {
         // id XOR the key's low 15 bits XOR this class's constant picks the table index.
         int slot = 2881 ^ (int)(key & 32767L) ^ id;
         if(decrypted[slot] == null) {
            Object[] cipherState;
            try {
               Thread thread = Thread.currentThread();
               Long threadId = Long.valueOf(thread.getId());
               // Cipher objects keep state, so each thread id keeps its own Cipher, factory and
               // zero IV here.
               cipherState = (Object[])threadCiphers.get(threadId);
               if(cipherState == null) {
                  cipherState = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("calvedor/org/apache/http/client/methods/HttpGet", e);
            }

            byte[] keyBytes = new byte[8];
            // Byte k takes bits 63-8k down to 56-8k of key.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int k = 1; k < 8; ++k) {
               keyBytes[k] = (byte)((int)(key << k * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
            ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
            // ISO-8859-1 turns each char back into one raw ciphertext byte.
            byte[] input = encrypted[slot].getBytes("ISO-8859-1");
            // Decrypts in mode 2 and removes the PKCS5 padding.
            byte[] output = ((Cipher)cipherState[0]).doFinal(input);
            decrypted[slot] = decode(output);
         }

         return decrypted[slot];
      } catch (Throwable t) {
         // Lets checked exceptions escape undeclared.
         throw sneakyThrow(t);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Because of erasure the cast is unchecked, so the throwable is rethrown as it is.
      throw (T) thrown;
   }

   /**
    * One-time value at class load; all keys here are derived from it.
    */
   private static final long seed = HashNode.create(-7998349254923443731L, -4339379708281559280L, null).advance(235453531392570L);
   private static final String[] encrypted;
   private static final String[] decrypted;
   /**
    * Cipher state for each thread id, kept for the life of the class.
    */
   private static final Map threadCiphers = new HashMap(13);

   static {
      try {
         // Key for the first decryption pass over the table data.
         long key = seed ^ 0x4f1d5c805c26L;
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
         // The first record is 16 chars; later records begin with a length char.
         char chunk = 16;
         int pos = -1;

         while(true) {
            ++pos;
            // First layer removed here; decrypt removes the second layer.
            String value = decode(cipher.doFinal(data.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            if((pos += chunk) >= length) {
               break;
            }

            chunk = data.charAt(pos);
         }

         encrypted = strings;
         decrypted = new String[2];
         // XORs with the table key rather than seed, so it has to run after key and both tables
         // are set.
         METHOD_NAME = decrypt(12840, 0x3d10b83c3fe243c4L ^ key);
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }
}
