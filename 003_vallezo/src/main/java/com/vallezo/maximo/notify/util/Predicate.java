/*
 * A single test on a value; Predicates combines several of them.
 */
package com.vallezo.maximo.notify.util;

public interface Predicate<T> {
    boolean apply(T object);
}
