/*
 * Maps HTTP status codes to reason phrases through a two-level table that is filled once during
 * class initialization. The static initializer runs a packed block of length-prefixed chunks
 * through a DES cipher to build the phrases array. It then calls setReason for each status code,
 * taking each phrase from decrypt, which is given a number pair mixed with a key derived from the
 * shared key value. getReason splits a status into its class and detail code to index the table,
 * and decrypt caches each result and keeps one cipher set per thread id.
 */
package calvedor.org.apache.http.impl;

import java.util.Locale;

import calvedor.org.apache.http.ReasonPhraseCatalog;
import calvedor.org.apache.http.annotation.Contract;
import calvedor.org.apache.http.annotation.ThreadingBehavior;
import calvedor.org.apache.http.util.Args;

import me.quanebex.matrix.HashNode;

/**
 * {@link ReasonPhraseCatalog} that maps status codes to English reason phrases.
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class EnglishReasonPhraseCatalog implements ReasonPhraseCatalog {

    /**
     * Assigned inside the static initializer only after phrases and decodedCache exist, so the
     * instance never sees those arrays unset.
     */
    public static final EnglishReasonPhraseCatalog INSTANCE;
    /**
     * Base value for every derived key; the initializer and getReason each XOR it with their own
     * constant, so they work with different keys.
     */
    private static final long key;

    /**
     * Chunks produced by the static initializer; decrypt picks one of them by the slot it
     * computes.
     */
    private static final String[] phrases;
    /**
     * Same length as phrases, so a slot indexes both; each entry is filled on the first decrypt
     * call for that slot and reused afterwards.
     */
    private static final String[] decodedCache;
    /**
     * Maps a thread id (Long) to an Object[3] holding a cipher, a key factory and a zero IV, built
     * once per thread by decrypt.
     */
    private static final java.util.Map cipherCache;

    /**
     * Indexed by status / 100, then status % 100; row 0 stays null, and the row lengths 3, 8, 8,
     * 25 and 8 bound the detail codes, so class 4 covers 400 to 424.
     */
    private static final String[][] REASON_PHRASES;

    static {
        try {
            // Must be computed first, because the derived key below and every later decrypt call
            // depend on it.
            key = HashNode.create(-7247523059415707511L, -4602288943278552461L, null).advance(117390938587491L);
            long derivedKey = key ^ 0x381f46b70c59L;
            cipherCache = new java.util.HashMap(13);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first; for i = 1, shifting left 8
            // and then right 56 unsigned leaves the second-highest byte.
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));
            for (int i = 1; i < 8; i++){
                keyBytes[i] = (byte)((int)(derivedKey<<i*8 >>> 56));
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            // A zero IV is used both here and in decrypt, so the same key always yields the same
            // output.
            javax.crypto.spec.IvParameterSpec ips = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            javax.crypto.SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ips);

            // the packed table holds length-prefixed chunks; each chunk is decrypted once here
            String[] encryptedPhrases = new String[49];
            // phraseIndex starts at -1 and lengthOffset at 40, so the first increment points at 0
            // and the first chunk is 40 chars long; later lengths are read from the char that
            // follows each chunk.
            int phraseCount = 0;
            String phraseConcat = "";
            int concatLen = "".length();
            int lengthOffset = 40;
            int phraseIndex = -1;
            outer:
            while (true) {
                phraseIndex ++;
                // Takes the next chunk of lengthOffset chars, starting just after the length char
                // that was skipped by the increment above.
                String encrypedPhrase = phraseConcat.substring(phraseIndex, phraseIndex + lengthOffset);
                // -1 sends the first packed block through the default branch; once that block is
                // used up, state 0 handles the second block.
                int state = -1;
                while (true) {
                    // ISO-8859-1 maps each char to one byte, so the stored chars are restored as
                    // the raw bytes before they are decrypted.
                    String decodedPhrase = EnglishReasonPhraseCatalog.decodeUtf8(cipher.doFinal(encrypedPhrase.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0:
                            encryptedPhrases[phraseCount++] = decodedPhrase;
                            // Moving past the chunk lands on its length prefix; if it is still
                            // inside the block, that char becomes the next chunk length.
                            if ((phraseIndex += lengthOffset) < concatLen) {
                                lengthOffset = phraseConcat.charAt(phraseIndex);
                                break;
                            }
                            // phrases is published only when both blocks are done, and
                            // decodedCache is sized to match it.
                            phrases = encryptedPhrases;
                            decodedCache = new String[phrases.length];

                            INSTANCE = new EnglishReasonPhraseCatalog();

                            REASON_PHRASES = new String[][] {
                                    null, new String[3], new String[8], new String[8], new String[25], new String[8]
                            };

                            // Each decrypt call pairs an int with a long that is XORed with
                            // derivedKey; the long becomes the DES key, and its low 15 bits mixed
                            // with the int select the slot.
                            setReason(200, decrypt(32517, (0x280a5cce5378c186L ^ derivedKey)));
                            setReason(201, decrypt(16436, (0x71f81f046f287e90L ^ derivedKey)));
                            setReason(202, decrypt(20070, (0x1c1186e7120b70eeL ^ derivedKey)));
                            setReason(204, decrypt(8311 , (0x465a870614739eecL ^ derivedKey)));
                            setReason(301, decrypt(23212, (0x6b192a7e7a09e416L ^ derivedKey)));
                            setReason(302, decrypt(13496, (0x0f3c040322538a16L ^ derivedKey)));
                            setReason(304, decrypt(2229 , (0x58cd3f0051013637L ^ derivedKey)));
                            setReason(400, decrypt(28706, (0x54c7075105b24e84L ^ derivedKey)));
                            setReason(401, decrypt(32197, (0x3a1c7c1bc6a14356L ^ derivedKey)));
                            setReason(403, decrypt(6098 , (0x31d812f7ef8ea95bL ^ derivedKey)));
                            setReason(404, decrypt(10238, (0x20444a75414b197bL ^ derivedKey)));
                            setReason(500, decrypt(24804, (0x35ae1b4e8182de49L ^ derivedKey)));
                            setReason(501, decrypt(7945 , (0x660de27ea37321a3L ^ derivedKey)));
                            setReason(502, decrypt(5565 , (0x7a1908b2eeeaab33L ^ derivedKey)));
                            setReason(503, decrypt(8264 , (0x3c72aa8458df1ed0L ^ derivedKey)));
                            setReason(100, decrypt(123  , (0x1ccc34e16d98bed2L ^ derivedKey)));
                            setReason(307, decrypt(7403 , (0x7a57f2987e93a244L ^ derivedKey)));
                            setReason(405, decrypt(4231 , (0x716735d1b4052e20L ^ derivedKey)));
                            setReason(409, decrypt(5106 , (0x1b7f414135bb2d52L ^ derivedKey)));
                            setReason(412, decrypt(4067 , (0x61c24f282feeb14bL ^ derivedKey)));
                            setReason(413, decrypt(11393, (0x03e03cf2c5731206L ^ derivedKey)));
                            setReason(414, decrypt(7580 , (0x68ecd92b2275a31cL ^ derivedKey)));
                            setReason(415, decrypt(12903, (0x454c2c8d825c0cc6L ^ derivedKey)));
                            setReason(300, decrypt(3525 , (0x59fc3111c3acb359L ^ derivedKey)));
                            setReason(303, decrypt(30694, (0x30696cbe724bc945L ^ derivedKey)));
                            setReason(305, decrypt(29629, (0x486cf682bb364d23L ^ derivedKey)));
                            setReason(402, decrypt(21900, (0x014f1a11d3936b16L ^ derivedKey)));
                            setReason(406, decrypt(27058, (0x0cf6cedf0d6ad736L ^ derivedKey)));
                            setReason(407, decrypt(20170, (0x1cbb5a42b932f045L ^ derivedKey)));
                            setReason(408, decrypt(774  , (0x1ecdc48929c1bd8aL ^ derivedKey)));
                            setReason(101, decrypt(31762, (0x36fc2d0e1c4fc2b7L ^ derivedKey)));
                            setReason(203, decrypt(31303, (0x56cf1c803cf944d1L ^ derivedKey)));
                            setReason(205, decrypt(1052 , (0x0b9493a6fe1d3a8cL ^ derivedKey)));
                            setReason(206, decrypt(31581, (0x58027f3e487645dcL ^ derivedKey)));
                            setReason(504, decrypt(15737, (0x1a860090287b83e6L ^ derivedKey)));
                            setReason(505, decrypt(32364, (0x37c1e259ba8a40f9L ^ derivedKey)));
                            setReason(410, decrypt(31083, (0x385c6ece19c847f6L ^ derivedKey)));
                            setReason(411, decrypt(14205, (0x258c62b7643189f6L ^ derivedKey)));
                            setReason(416, decrypt(1222 , (0x28011f50838e3a4bL ^ derivedKey)));
                            setReason(417, decrypt(11832, (0x7843764a77051093L ^ derivedKey)));
                            setReason(102, decrypt(27857, (0x268ff9dadc48d240L ^ derivedKey)));
                            setReason(207, decrypt(19674, (0x78cdd72fb0887248L ^ derivedKey)));
                            setReason(422, decrypt(15959, (0x24ff48d6949c00ddL ^ derivedKey)));
                            setReason(419, decrypt(21171, (0x0d19b75f32a56c2aL ^ derivedKey)));
                            setReason(420, decrypt(592  , (0x0ca86133b99fbcc7L ^ derivedKey)));
                            setReason(423, decrypt(2878 , (0x01975f4b5a2eb59cL ^ derivedKey)));
                            setReason(507, decrypt(382  , (0x58d2d3f5c7e2bfd2L ^ derivedKey)));
                            setReason(424, decrypt(21809, (0x7b2e58542ae26bb7L ^ derivedKey)));
                            // Leaves both loops once the table is filled; nothing else ends them.
                            break outer;
                        default:
                            encryptedPhrases[phraseCount++] = decodedPhrase;
                            if ((phraseIndex += lengthOffset) < concatLen) {
                                lengthOffset = phraseConcat.charAt(phraseIndex);
                                continue outer;
                            }
                            // Switches to a second packed block and resets the length and
                            // position, so the next read starts at its first chunk.
                            phraseConcat = "";
                            concatLen = "".length();
                            lengthOffset = 40;
                            phraseIndex = -1;
                            break;
                    }
                    phraseIndex ++;
                    encrypedPhrase = phraseConcat.substring(phraseIndex, phraseIndex + lengthOffset);
                    state = 0;
                }
            }
        } catch (Throwable t) {
            // Any failure, including checked cipher exceptions, leaves unwrapped, and the class
            // then fails to initialize.
            throw EnglishReasonPhraseCatalog.rethrow(t);
        }
    }


    @Override
    public String getReason(final int status, final Locale loc) {
        try {
            // Uses a different constant than the initializer; this key is only used for the
            // message text below.
            long derivedKey = key ^ 0x12873f5e432aL;
            // Read once per call; it changes both the range test and the row-length test below.
            final boolean altCheck = BHttpConnectionBase.b();
            /*
             * Summary:
             *   Input not in 100..599   --  exception
             *   Input in 100..599 but not defined --  return null
             *   Input is defined status code --  return reason phrase
             */

            // This will throw an exception for illegal status codes;
            // when BHttpConnectionBase.b() is set, only codes below 100 pass.
            Args.check(altCheck ? status < 100 : (100 <= status && status < 600),
                    decrypt(24080, (0x3324732ca5df2ff7L ^ derivedKey)) + status);

            // For 404, clazz is 4 and regCode is 4, which selects REASON_PHRASES[4][4].
            final int clazz = status / 100; // will be 1..5
            final int regCode = status - clazz*100; // will be 0..99

            String reason = null;

            final String[] group = REASON_PHRASES[clazz];
            // A detail code past the row end means no phrase: 450 gives row 4, index 50 >= 25, so
            // null is returned.
            if (!altCheck && group.length <= regCode) {
                return reason;
            }
            // Slots never set stay null; 418 is in range but has no setReason call, so it returns
            // null.
            reason = group[regCode]; // null if not defined

            return reason;

        } catch (RuntimeException exc) {
            // rethrown unchanged
            throw EnglishReasonPhraseCatalog.passThrough(exc);
        }
    }


    /**
     * Requires status / 100 to select an allocated row and status % 100 to fit in it; 424 writes
     * row 4, index 24, the last slot of that row.
     */
    private static void setReason(final int status, final String reason) {

        final int clazz = status / 100; // will be 1..5
        final int regCode = status - clazz*100; // will be 0..99

        REASON_PHRASES[clazz][regCode] = reason;
    }


    private static RuntimeException passThrough(final RuntimeException rex) {
        return rex;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars; for example, C3 A9 gives (0x03
     * << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8 (final byte[] bSrc) {
        int len = bSrc.length;
        char[] ca = new char[len];
        int cp = 0;
        int value;
        for (int i = 0; i < len; i++) {
            value = 0xff & bSrc[i];
            // Bytes below 0xC0, including stray continuation bytes, are copied as single chars.
            if (value < 0xC0) {
                ca[cp++] = (char) value;
            } else if (value < 0xE0) {
                ca[cp++] = (char) (((char) ((value & 0x1F)) << 6) | (char) (bSrc[++i] & 0x3F));
            } else if (i < len - 2) {
                ca[cp++] = (char) (
                    ((char) ((value & 0x0F)) << 12) |
                        ((char) (bSrc[++i] & 0x3F) << 6) |
                        (char) (bSrc[++i] & 0x3F)
                );
            }
        }
                // cp counts the chars written, which may be fewer than the input bytes.
                return new String(ca, 0, cp);

    }

    /**
     * Returns the phrase for the slot chosen by x and k, decrypting it with a DES key built from k
     * on first use and returning the cached copy after that.
     */
    private static String decrypt(int x, long k) {
        try {
            // The slot is x XOR the low 15 bits of k XOR 8426; it must fall within phrases.length
            // (49).
            int seed = (((x ^ (int) (k & 0x7fff)) ^ 8426));
            if (decodedCache[seed] == null) {
                long derivedKey = k;
                javax.crypto.Cipher cipher = null;
                javax.crypto.SecretKeyFactory keyFactory = null;
                javax.crypto.spec.IvParameterSpec ips = null;
                try {
                    // Cipher objects are looked up by thread id and created on that thread's first
                    // call.
                    Long ct = Thread.currentThread().getId();
                    Object[] cipherElements = (Object[])cipherCache.get(ct);
                    if (cipherElements == null) {
                        cipherElements = new Object[3];
                        cipherElements[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherElements[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
                        cipherElements[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
                        cipherCache.put(ct, cipherElements);
                    }
                    cipher = (javax.crypto.Cipher)cipherElements[0];
                    keyFactory = (javax.crypto.SecretKeyFactory)cipherElements[1];
                    ips = (javax.crypto.spec.IvParameterSpec)cipherElements[2];
                } catch (Exception e){throw new RuntimeException("calvedor/org/apache/http/impl/EnglishReasonPhraseCatalog",e);}

                // Same big-endian byte split as in the static initializer, applied to k.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((int)(derivedKey >>> 56));
                for (int i = 1; i < 8; i++){
                    keyBytes[i] = (byte)((int)(derivedKey<<(i*8) >>> 56));
                }
                javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
                javax.crypto.SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ips);
                byte[] c = phrases[seed].getBytes("ISO-8859-1");
                // Storing the result means later calls for this slot skip the cipher entirely.
                decodedCache[seed] = decodeUtf8(cipher.doFinal(c));
            }
            return decodedCache[seed];
        } catch (Throwable t){throw EnglishReasonPhraseCatalog.rethrow(t);}

    }

    /**
     * The unchecked cast to T is erased, so t itself is thrown whatever its type; the
     * RuntimeException return type only lets callers write throw rethrow(t), and the method never
     * returns.
     */
    private static <T extends Throwable>RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

}
