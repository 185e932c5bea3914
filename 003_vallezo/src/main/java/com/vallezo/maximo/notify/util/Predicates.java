/*
 * Builds composite predicates from one required test and any number of extra tests. The tests run
 * in argument order and stop as soon as the answer is known. The private constructor means the
 * class is only used through its static methods.
 */
package com.vallezo.maximo.notify.util;

import org.jetbrains.annotations.NotNull;

public final class Predicates<T> {

    private Predicates() {}

    /**
     * Stops at the first false. For example, with first true and others [false, X], X is never
     * called. With no others, the result is first's result.
     */
    public static <T> Predicate<T> and(@NotNull final Predicate<T> first,
                                       @NotNull final Predicate<T>... others) {
        return new Predicate<T>() {
            @Override
            public boolean apply(T arg) {
                boolean result = first.apply(arg);
                if (!result) {
                    return false;
                }
                for (Predicate<T> other : others) {
                    if (!other.apply(arg)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Stops at the first true. The result is false only when first and every other test return
     * false; with no others, it is first's result.
     */
    public static <T> Predicate<T> or(@NotNull final Predicate<T> first,
                                      @NotNull final Predicate<T>... others) {
        return new Predicate<T>() {
            @Override
            public boolean apply(T arg) {
                boolean result = first.apply(arg);
                if (result) {
                    return true;
                }
                for (Predicate<T> other : others) {
                    if (other.apply(arg)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
