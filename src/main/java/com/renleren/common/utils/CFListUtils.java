package com.renleren.common.utils;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class CFListUtils {

    private static final Random random = new Random();

    private CFListUtils() {
    }

    /**
     * Something identified by an id (e.g. a synced record).
     */
    public interface Id<I> {
        I getId();
    }

    @SafeVarargs
    public static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * A new list with the elements of base followed by more.
     */
    @SafeVarargs
    public static <T> ArrayList<T> add(Collection<? extends T> base, T... more) {
        ArrayList<T> result = new ArrayList<>(base);
        result.addAll(Arrays.asList(more));
        return result;
    }

    /**
     * The elements of all the collections, in order, in one list.
     */
    @SafeVarargs
    public static <T> ArrayList<T> merge(Collection<? extends T>... collections) {
        ArrayList<T> result = new ArrayList<>();
        for (Collection<? extends T> collection : collections) {
            if (collection != null) result.addAll(collection);
        }
        return result;
    }

    @Nullable
    public static <T> T first(@Nullable Collection<T> collection) {
        if (collection == null || collection.isEmpty()) return null;
        return collection.iterator().next();
    }

    /**
     * The first n elements (all of them when there are fewer).
     */
    public static <T> ArrayList<T> firsts(List<T> list, int n) {
        return new ArrayList<>(list.subList(0, Math.min(n, list.size())));
    }

    /**
     * Any one of the elements, picked at random; null when there is none.
     */
    @Nullable
    public static <T> T any(@Nullable Collection<T> collection) {
        if (collection == null || collection.isEmpty()) return null;
        int index = random.nextInt(collection.size());
        Iterator<T> iterator = collection.iterator();
        for (int i = 0; i < index; i++) iterator.next();
        return iterator.next();
    }

    public static <I, O> ArrayList<O> map(Collection<I> collection, Transformer<? super I, ? extends O> transformer) {
        ArrayList<O> result = new ArrayList<>(collection.size());
        for (I item : collection) {
            result.add(transformer.transform(item));
        }
        return result;
    }

    public static <I, O> ArrayList<O> flatMap(Collection<I> collection, Transformer<? super I, ? extends Collection<? extends O>> transformer) {
        ArrayList<O> result = new ArrayList<>();
        for (I item : collection) {
            Collection<? extends O> items = transformer.transform(item);
            if (items != null) result.addAll(items);
        }
        return result;
    }

    /**
     * Removes from the collection the elements the predicate accepts, and returns them.
     */
    public static <T> ArrayList<T> selectAndRemove(Collection<T> collection, Predicate<? super T> predicate) {
        ArrayList<T> selected = new ArrayList<>();
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            if (predicate.evaluate(item)) {
                selected.add(item);
                iterator.remove();
            }
        }
        return selected;
    }

    public static <T> void removeNullElements(Collection<T> collection) {
        collection.removeAll(java.util.Collections.singleton((T) null));
    }

    /**
     * Moves the element, if present, to the start of the list.
     */
    public static <T> void moveToTop(List<T> list, T element) {
        if (list.remove(element)) list.add(0, element);
    }

    public static boolean containsIgnoreCase(Collection<String> collection, @Nullable String text) {
        for (String s : collection) {
            if (s == null ? text == null : s.equalsIgnoreCase(text)) return true;
        }
        return false;
    }

    /**
     * The values in key order.
     */
    public static <T> ArrayList<T> sparseArrayToList(SparseArray<T> sparseArray) {
        ArrayList<T> result = new ArrayList<>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++) {
            result.add(sparseArray.valueAt(i));
        }
        return result;
    }

    /**
     * The difference between a local list and a fresh one, by equals: newObjects are only in the
     * fresh list (new or changed), oldObjects only in the local one (gone or changed), and
     * sameObjects (the local instances) in both.
     */
    public static class ListComparator<T> {
        public final ArrayList<T> newObjects = new ArrayList<>();
        public final ArrayList<T> oldObjects = new ArrayList<>();
        public final ArrayList<T> sameObjects = new ArrayList<>();

        public static <T> ListComparator<T> compute2(Collection<? extends T> oldList, Collection<? extends T> newList) {
            ListComparator<T> comparator = new ListComparator<>();
            Set<T> fresh = new HashSet<T>(newList);
            Set<T> local = new HashSet<T>(oldList);
            for (T item : oldList) {
                if (fresh.contains(item)) comparator.sameObjects.add(item);
                else comparator.oldObjects.add(item);
            }
            for (T item : newList) {
                if (!local.contains(item)) comparator.newObjects.add(item);
            }
            return comparator;
        }

        @Override
        public String toString() {
            return "ListComparator{new=" + newObjects.size() + ", old=" + oldObjects.size() + ", same=" + sameObjects.size() + "}";
        }
    }
}
