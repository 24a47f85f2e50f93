/*
 * Holds a single untyped value behind a generic setter and a class-checked getter, and offers a
 * static XOR string decoder. Lombok generates equals and hashCode over the held value.
 */
package me.quanebex.matrix;

import lombok.EqualsAndHashCode;

/**
 * 存放对象的类
 * @see Pair
 */
@EqualsAndHashCode
public class ObjectHolder {

    private Object value = null;

    // Decodes from the last character backwards, alternating between two XOR keys
    public static String decodeXor(String s) {
        int[] code = Matrix.flowGuard();
        int key = 5 << 4 ^ 4 << 1;
        int altKey = 5 << 4 ^ (2 ^ 5) << 1;
        char[] chars = s.toCharArray();
        char[] result = new char[chars.length];
        // Walks from the last index down; with three characters, indices 2, 1 and 0 use key,
        // altKey and key when the flowGuard array is non-null, and every index uses key when it is
        // null.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = (char) (chars[i] ^ key);

            if (code != null && --i >= 0) {
                result[i] = (char) (chars[i] ^ altKey);
            }
        }
        return new String(result);
    }

    public <R> void setValue(final R o) {
        value = o;
    }

    public <R> R getValueAs(final Class<R> clazz) {
        // Throws ClassCastException when the value is not an instance of clazz; a null value casts
        // to null for any class.
        return clazz.cast(value);
    }

}
