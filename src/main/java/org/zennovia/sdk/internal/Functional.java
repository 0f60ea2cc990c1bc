/*
 * Collection helpers: map applies the function to each element in iteration order and collects the
 * results into a new list of the same size.
 */
package org.zennovia.sdk.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.function.Function;

public class Functional {

    public static <X, Y> List<Y> map(Collection<X> list, Function<X, Y> transformer) {
        List<Y> result = new ArrayList<>(list.size());
        for (X el : list) {
            Y newEl = transformer.apply(el);
            result.add(newEl);
        }
        return result;
    }
}
