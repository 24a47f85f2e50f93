package calvedor.org.objectweb.asm;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import me.quanebex.matrix.HashNode;

public final class Handle {

	/**
	 * The kind of field or method designated by this Handle.
	 */
	private final int tag;

	/**
	 * The internal name of the class that owns the field or method designated
	 * by this handle.
	 */
	private final String owner;

	/**
	 * The name of the field or method designated by this handle.
	 */
	private final String name;

	/**
	 * The descriptor of the field or method designated by this handle.
	 */
	private final String descriptor;

	/**
	 * <tt>true</tt> if the owner of the field or method designated by this
	 * handle is an interface.
	 */
	private final boolean isInterface;

	    // key material for the encrypted string table
	    private static final long a = HashNode.create(4313545261927605365L, 1180346353445999008L, null).advance(43397036382438L);
	    private static final String[] b;
	    private static final String[] c_2;
	    private static final Map d = new HashMap(13);

	    @Override
	    public int hashCode() {
	        /**
	         * Returns a hash code value for this {@link Handle}.
	         * 
	         * @return a hash code value for this {@link Handle}.
	         */

	        switch (ByteVector.a()) {
	        case 0:
	            return tag
	                    + (isInterface ? 1 : 0)
	                    + owner.hashCode() * name.hashCode() * descriptor.hashCode();
	        default:
	            return tag
	                    + (isInterface ? 64 : 0)
	                    + owner.hashCode() * name.hashCode() * descriptor.hashCode();
	        }
	    }

	    /**
	     * Constructs a new field or method handle.
	     * 
	     * @param tag
	     *            the kind of field or method designated by this Handle.
	     * @param owner
	     *            the internal name of the class that owns the field or
	     *            method designated by this handle.
	     * @param name
	     *            the name of the field or method designated by this handle.
	     * @param desc
	     *            the descriptor of the field or method designated by this
	     *            handle.
	     * @deprecated this constructor has been superseded by
	     *             {@link #Handle(int, String, String, String, boolean)}.
	     */
	    @Deprecated
	    public Handle(int tag, String owner, String name, String desc) {
	        this(tag, owner, name, desc, tag == Opcodes.H_INVOKEINTERFACE);
	    }

	    /**
	     * Returns the internal name of the class that owns the field or method
	     * designated by this handle.
	     * 
	     * @return the internal name of the class that owns the field or method
	     *         designated by this handle.
	     */
	    public String getOwner() {
	        return owner;
	    }

	    /**
	     * Returns <tt>true</tt> if the owner of the field or method designated by
	     * this handle is an interface.
	     * 
	     * @return <tt>true</tt> if the owner of the field or method designated by
	     *         this handle is an interface.
	     */
	    public boolean isInterface() {
	        return isInterface;
	    }

	    /**
	     * Returns the descriptor of the field or method designated by this handle.
	     * 
	     * @return the descriptor of the field or method designated by this handle.
	     */
	    public String getDesc() {
	        return descriptor;
	    }

	    /**
	     * Constructs a new field or method handle.
	     * 
	     * @param tag
	     *            the kind of field or method designated by this Handle.
	     * @param owner
	     *            the internal name of the class that owns the field or method
	     *            designated by this handle.
	     * @param name
	     *            the name of the field or method designated by this handle.
	     * @param desc
	     *            the descriptor of the field or method designated by this
	     *            handle.
	     * @param itf
	     *            true if the owner of the field or method designated by this
	     *            handle is an interface.
	     */
	    public Handle(int tag, String owner, String name, String desc,
	            boolean itf) {
	        this.tag = tag;
	        this.owner = owner;
	        this.name = name;
	        this.descriptor = desc;
	        this.isInterface = itf;
	    }

	    /**
	     * Returns the kind of field or method designated by this handle.
	     * 
	     * @return the kind of field or method designated by this handle.
	     */
	    public int getTag() {
	        return tag;
	    }

	    /**
	     * Returns a string representation of this handle.
	     * 
	     * @return a string representation of this handle.
	     */
	    @Override
	    public String toString() {
	        long mask = a ^ 0x2c91438e154aL;
	        switch (ByteVector.b()) {
	        case 0:
	            return owner + '.' + name + descriptor
	                    + a(13695, 0x1d19b008e4b8a397L ^ mask) + tag
	                    + (isInterface ? a(29689, 0x628cc8f752e6e510L ^ mask) : "") + ')';
	        default:
	            return owner + '.' + name + descriptor
	                    + a(13695, 0x1d19b008e4b8a397L ^ mask) + ')';
	        }
	    }

	    /**
	     * Tests if the given object is equal to this handle.
	     * 
	     * @param obj
	     *            the object to be compared to this handle.
	     * @return <tt>true</tt> if the given object is a {@link Handle}
	     *         with the same values for {@link #tag}, {@link #owner},
	     *         {@link #name}, {@link #descriptor} and
	     *         {@link #isInterface} as this {@link Handle} instance,
	     *         <tt>false</tt> otherwise.
	     */
	    @Override
	    public boolean equals(final Object obj) {
	        switch (ByteVector.a()) {
	        case 0: {
	            Handle h = (Handle) obj;
	            return tag == h.tag && owner.equals(h.owner);
	        }
	        default:
	            if (obj == this) {
	                return true;
	            } else if (!(obj instanceof Handle)) {
	                return false;
	            } else {
	                Handle h = (Handle) obj;
	                return tag == h.tag && isInterface == h.isInterface
	                        && owner.equals(h.owner) && name.equals(h.name)
	                        && descriptor.equals(h.descriptor);
	            }
	        }
	    }

	    public String getName() {
	        return name;
	    }

static {
	try {
	        b = new String[2];
        {
        	// decrypt the string table
			long _seed2 = (a ^ 0x4353b125bb21L);
			Cipher cipher;
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] buf = new byte[8];
			buf[0] = (byte) (_seed2 >>> 56);
			for (int i = 1 ; i < 8 ; i++)
				buf[i] = (byte) ((_seed2 << (i * 8)) >>> 56);
			DESKeySpec key = new DESKeySpec(buf);
			SecretKey sk = skf.generateSecret(key);

			cipher.init(Cipher.DECRYPT_MODE, sk, iv);

			int encodedCount = 0;
			String dataToBeDecrypted = "";
			int offset = -1, length = 16, doLength = dataToBeDecrypted.length();
			while (true) {
				byte[] encrypted = dataToBeDecrypted.substring(++offset, offset += length).getBytes("ISO-8859-1");
				b[encodedCount++] = a(cipher.doFinal(encrypted)).intern();
				if (offset >= doLength)
					break;
				length = dataToBeDecrypted.charAt(offset);
			}
        	
        }
    	c_2 = new String[2];
	} catch (Throwable t) {
		throw rethrow$(t);
	}
    }

private static String a(byte[] barr)
	  {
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

private static String a(int id, long key) {
        // decrypt encoded string with cache
        id = id ^ (int) (key & 0x7FFF);
        id ^= 0x4925;
        if (c_2[id] == null) {
            try {
                Object[] objs = null;
                try {
                    Long currThread = Long.valueOf(Thread.currentThread().getId());
                    objs = (Object[]) d.get(currThread);
                    if (objs == null) {
                        Cipher cipher;
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                        objs = new Object[] { cipher, skf, iv };
                        d.put(currThread, objs);
                    }
                } catch (final Exception e) {
                    throw new RuntimeException("calvedor/org/objectweb/asm/Handle", e);
                }
                byte[] buf = new byte[8];
                buf[0] = (byte) (key >>> 56);
                for (int i = 1 ; i < 8 ; i++)
                    buf[i] = (byte) ((key << (i * 8)) >>> 56);
                DESKeySpec key2 = new DESKeySpec(buf);
                SecretKey sk = ((SecretKeyFactory) objs[1]).generateSecret(key2);
                ((Cipher) objs[0]).init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec) objs[2]);
                byte[] file = b[id].getBytes("ISO-8859-1");
                return c_2[id] = a(((Cipher) objs[0]).doFinal(file));
            } catch (Throwable t) {
                throw rethrow$(t);
            }
        }
        return c_2[id];
    }

@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }

}
