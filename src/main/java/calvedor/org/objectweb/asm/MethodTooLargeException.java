/*
 * Exception that records the owner class, name, descriptor and code size of a method that is too
 * large, with a message made of a prefix held in b followed by "owner.name descriptor". The static
 * initializer builds that prefix once by DES/CBC decryption, with a key derived from a, and then
 * turns the bytes into characters with the private decoder. Any failure there is rethrown
 * unchecked, so class initialization fails. Instances are immutable.
 */
package calvedor.org.objectweb.asm;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import me.quanebex.matrix.HashNode;

public final class MethodTooLargeException extends IndexOutOfBoundsException {

	    private static final long serialVersionUID = 6807380416709738314L;

	    /**
	     * The internal name of the method's owner class.
	     * 
	     * @serial
	     */
	    private final String className;

	    /**
	     * The name of the too large method.
	     * 
	     * @serial
	     */
	    private final String methodName;

	    /**
	     * The descriptor of the too large method.
	     * 
	     * @serial
	     */
	    private final String descriptor;

	    /**
	     * The size of the too large method.
	     * 
	     * @serial
	     */
	    private final int codeSize;

	    // key material for the encrypted message prefix
	    private static final long a = HashNode.create(6625660224062718117L, 2589406530461242188L, null).advance(171483507151500L);
	    /**
	     * Written only by the static block and read by each constructor call; class initialization
	     * finishes before any instance is built.
	     */
	    private static final String b;

	    static {
	try {
        {
        	// decrypt the message prefix
			long _seed2 = (a ^ 0x1983fdba8e9eL);
			Cipher cipher;
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// The IV is eight zero bytes.
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] buf = new byte[8];
			// The key bytes are _seed2 in big-endian order; for example, 0x0102030405060708 gives
			// 01, 02, …, 08.
			buf[0] = (byte) (_seed2 >>> 56);
			for (int i = 1 ; i < 8 ; i++)
				buf[i] = (byte) ((_seed2 << (i * 8)) >>> 56);
			DESKeySpec key = new DESKeySpec(buf);
			SecretKey sk = skf.generateSecret(key);

			cipher.init(Cipher.DECRYPT_MODE, sk, iv);

			b = a(cipher.doFinal((
					""
	).getBytes("ISO-8859-1"))).intern();
        	
        }
	} catch (Throwable t) {
		throw rethrow$(t);
	}
    }

/**
 * Lead bytes below 0xC0 map to one char, 0xC0 to 0xDF take two bytes, and higher ones take three
 * if two bytes follow, otherwise they are skipped; for example, C3 A9 gives (0x03 << 6) | 0x29 =
 * 0xE9.
 */
private static String a(byte[] barr)
	  {
	    // Each char consumes at least one byte, so barr.length is an upper bound, and cc counts
	    // the chars actually written.
	    char[] carr = new char[barr.length];
	    
	    int off = 0;
	    int cc = 0;
	    while (off < barr.length) {
	      int ch = barr[off] & 0xff;
	      if (ch < 0xC0) {
	        carr[cc++] = (char) ch;
	        off++;
	      }
	      else if (ch < 0xE0) {
	        char c = (char) (((ch & 0x1F) << 6) | 
	                         (barr[off + 1] & 0x3F));
	        carr[cc++] = (char) c;
	        off += 2;
	      }
	      else if (off < barr.length - 2) {
	        char c = (char) (((ch & 0x0F) << 12) | 
	                         ((barr[off + 1] & 0x3F) << 6) |
	                         (barr[off + 2] & 0x3F));
	        carr[cc++] = (char) c;
	        off += 3;
	      }
	      else {
	        off++;
	      }
	    }
	    
	    return new String(carr, 0, cc);
	  }

public String getClassName() {
	        return className;
	    }

	    public MethodTooLargeException(final String className,
	            final String methodName, final String descriptor,
	            final int codeSize) {
	        
	                        // For owner "a/B", name "m" and descriptor "()V", the message is the
	                        // prefix followed by "a/B.m ()V".
	                        super(new StringBuilder().append(b).append(className).append(".").append(methodName).append(" ").append(descriptor).toString());
	        this.className = className;
	        this.methodName = methodName;
	        this.descriptor = descriptor;
	        this.codeSize = codeSize;
	    }

	    public String getDescriptor() {
	        return descriptor;
	    }

	    public int getCodeSize() {
	        return codeSize;
	    }

	    public String getMethodName() {
	        return methodName;
	    }

/**
 * The erased cast lets a checked throwable escape undeclared, and the return type lets callers
 * write "throw rethrow$(t)".
 */
@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }

}
