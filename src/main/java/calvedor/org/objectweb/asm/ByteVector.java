package calvedor.org.objectweb.asm;

/**
 * Written in place of ASM's class (left out of the relocated jar): only the flow guards Handle
 * reads.
 */
public class ByteVector {

    // a() not zero and b() zero: Handle's hashCode, equals and toString take their full branches.
    private static final int FULL = 1;
    private static final int PLAIN = 0;

    public static int a() {
        return FULL;
    }

    public static int b() {
        return PLAIN;
    }
}
