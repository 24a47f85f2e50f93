/*
 * Holds an optional HttpEntity on top of HttpRequestBase, copies it through CloneUtils when
 * cloning, and reports whether the request asks to continue by comparing a header value without
 * regard to case. The header name and the expected value are not literals. expectContinue gets
 * them from decrypt, which turns an id and a long key into a slot of the static encrypted table,
 * runs DES/CBC over that entry and caches the text in decrypted. The static block must run first,
 * because it derives seed and fills both tables that decrypt reads.
 */
package calvedor.org.apache.http.client.methods;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import calvedor.org.apache.http.Header;
import calvedor.org.apache.http.HttpEntity;
import calvedor.org.apache.http.HttpEntityEnclosingRequest;
import calvedor.org.apache.http.client.utils.CloneUtils;

import me.quanebex.matrix.Check;
import me.quanebex.matrix.HashNode;

public abstract class HttpEntityEnclosingRequestBase extends HttpRequestBase implements HttpEntityEnclosingRequest {
    /**
     * Body sent with the request; null until setEntity is called, and null is accepted.
     */
    private HttpEntity entity;

    public HttpEntityEnclosingRequestBase() {
    }

    @Override
    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    @Override
   public Object clone() throws CloneNotSupportedException {
      // Called before cloning; the returned array is only tested for null below.
      Check[] checks = AbstractExecutionAwareRequest.a();
      HttpEntityEnclosingRequestBase copy = (HttpEntityEnclosingRequestBase)super.clone();

      // Without the runtime checks the request itself is returned
      if(checks == null) {
         return this;
      }

      if(this.entity == null) {
         // With no entity there is nothing to copy, so the copy keeps the null it got from
         // super.clone.
         return copy;
      }

      // Replaces the copy's entity with CloneUtils' copy of this one, so the two requests do not
      // hold the same reference.
      copy.entity = CloneUtils.cloneObject(this.entity);
      return copy;
   }

    @Override
    public HttpEntity getEntity() {
        return this.entity;
    }

    @Override
    public boolean expectContinue() {
        // Runtime check hook; its result does not change the outcome
        AbstractExecutionAwareRequest.a();
        // getFirstHeader yields the first matching header or null when none is set.
        Header expect = this.getFirstHeader(decrypt(28768, 0x2b62e5d7126982d8L ^ (seed ^ 0x69c0dab2c4aaL)));

        // The decrypted constant is the receiver of equalsIgnoreCase, so a header with a null
        // value gives false rather than an exception.
        return expect != null && decrypt(13499, 0x603527e4f5a4602L ^ (seed ^ 0x69c0dab2c4aaL)).equalsIgnoreCase(expect.getValue());
    }

   // Decodes UTF-8 style sequences of up to three bytes into chars
   private static String decode(byte[] bytes) {
      // out is sized to the byte count because every char uses at least one byte; pos counts chars
      // written and becomes the result length.
      int len = bytes.length;
      char[] out = new char[len];
      int length = len;
      int pos = 0;
      int j = 0;

      while(true) {
         if(j < length) {
            int c  = bytes[j] & 255;
            int ch;
            // Bytes below 192 (ASCII and stray continuation bytes) become a char of the same
            // value.
            if(c < 192) {
               out[pos++] = (char)c;
            } else if(c < 224) {
               // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
               ch = (char)((c & 31) << 6);
               ++j;
               ch |= bytes[j] & 63;
               out[pos++] = (char)ch;
            } else if(j < len - 2) {
               // Three-byte form: 0xE2 0x82 0xAC gives 8192 | 128 | 44 = 8364.
               ch = (char)((c & 15) << 12);
               ++j;
               ch |= (bytes[j] & 63) << 6;
               ++j;
               ch |= bytes[j] & 63;
               out[pos++] = (char)ch;
            }

            // Steps past the last byte that the chosen branch consumed.
            ++j;
            continue;
         }

         return new String(out, 0, pos);
      }
   }

   // Decrypts the string table entry selected by id and key, caching the result
   private static String decrypt(int id, long key) {
      try {
         // Index = id XOR the low 15 bits of key XOR a per-class constant, so callers must pass
         // the id and key pair that matches their entry.
         int slot = 32133 ^ (int)(key & 32767L) ^ id;
         // Each slot is decrypted once; later calls return the cached string.
         if(decrypted[slot] == null) {
            Object[] cipherState;
            try {
               Thread thread = Thread.currentThread();
               Long threadId = Long.valueOf(thread.getId());
               // A Cipher keeps state between init and doFinal, so each thread id gets its own
               // Cipher, key factory and zero IV.
               cipherState = (Object[])threadCiphers.get(threadId);
               if(cipherState == null) {
                  cipherState = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("calvedor/org/apache/http/client/methods/HttpEntityEnclosingRequestBase", e);
            }

            byte[] keyBytes = new byte[8];
            // Big-endian split: key 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int k = 1; k < 8; ++k) {
               keyBytes[k] = (byte)((int)(key << k * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
            ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
            // ISO-8859-1 maps each char 0 to 255 to one byte, so the stored string turns back into
            // the raw ciphertext.
            byte[] input = encrypted[slot].getBytes("ISO-8859-1");
            // Mode 2 is Cipher.DECRYPT_MODE; doFinal also removes the PKCS5 padding.
            byte[] output = ((Cipher)cipherState[0]).doFinal(input);
            decrypted[slot] = decode(output);
         }

         return decrypted[slot];
      } catch (Throwable t) {
         // Checked crypto and encoding exceptions leave without a throws clause.
         throw sneakyThrow(t);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked because of erasure, so the original throwable propagates; the
      // return type lets callers write throw sneakyThrow(t).
      throw (T) thrown;
   }

   /**
    * Computed once at class load; every key in this class is seed XOR a constant.
    */
   private static final long seed = HashNode.create(1178460404092757300L, 1790368370404238756L, null).advance(189130965362077L);
   private static final String[] encrypted;
   private static final String[] decrypted;
   /**
    * Per-thread cipher state keyed by thread id; entries are never removed.
    */
   private static final Map threadCiphers = new HashMap(13);

   static {
      try {
         // Table key, split into DES key bytes the same way as in decrypt.
         long key = seed ^ 0x8c187e5b956L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int k = 1; k < 8; ++k) {
            keyBytes[k] = (byte)((int)(key << k * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Holds two entries; count fills them in order.
         String[] strings = new String[2];
         int count = 0;
         String data = "";
         int length = data.length();
         // Records in data: the first is 16 chars at offset 0, and each later one is a length char
         // followed by that many chars.
         char chunk = 16;
         int pos = -1;

         while(true) {
            ++pos;
            // This first pass unwraps each record with the table key; decrypt later decrypts the
            // result again with a key for each use.
            String value = decode(cipher.doFinal(data.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            if((pos += chunk) >= length) {
               break;
            }

            // pos now points at the next length char, and the ++pos at the top of the loop skips
            // it.
            chunk = data.charAt(pos);
         }

         encrypted = strings;
         decrypted = new String[2];
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }
}
