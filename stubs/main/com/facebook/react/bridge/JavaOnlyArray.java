package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's JavaOnlyArray, the array form of JavaScript arrays here (there is
 * no native bridge): values are held in a plain list as JavaScript gives them.
 */
public class JavaOnlyArray implements ReadableArray {
    private final List<Object> backingList = new ArrayList<>();

    void add(Object value) {
        backingList.add(value);
    }

    List<Object> backingList() {
        return backingList;
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    /** The values as plain Java: nested maps and arrays become HashMaps and ArrayLists. */
    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : backingList) {
            list.add(toJava(value));
        }
        return list;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public String toString() {
        return backingList.toString();
    }
}
