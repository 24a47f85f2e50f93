/*
 * Holds two values of independent types in public mutable fields, with Lombok generating the
 * all-args constructor, the getters and equals/hashCode over both fields. The nested TestClass
 * builds a sample pair of 0.1 and 1 and prints both.
 */
package me.quanebex.matrix;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * 存放对象的类
 * 用于存放两个对象
 * @see ObjectHolder
 */
@AllArgsConstructor
@EqualsAndHashCode
public class Pair<A,B> {
    @Getter
    public A first;

    @Getter
    public B second;

    private static class TestClass {
        public static void main(String[] args) {
            final Pair<Double, Integer> sample = createSample();
            System.out.println(sample.first);
            System.out.println(sample.second);
        }

        private static Pair<Double, Integer> createSample() {
            return new Pair<>(0.1D, 1);
        }
    }
}
