package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's Arguments: makes the maps and arrays that cross the bridge, here
 * the plain-map JavaOnlyMap and JavaOnlyArray. makeNativeMap/makeNativeArray turn parsed JSON
 * (maps, lists, strings, numbers, booleans, null) into them, as JavaScript's values arrive.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static ReadableMap makeNativeMap(Map<String, Object> map) {
        JavaOnlyMap nativeMap = new JavaOnlyMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            nativeMap.put(entry.getKey(), fromJson(entry.getValue()));
        }
        return nativeMap;
    }

    public static ReadableArray makeNativeArray(List<?> list) {
        JavaOnlyArray nativeArray = new JavaOnlyArray();
        for (Object value : list) {
            nativeArray.add(fromJson(value));
        }
        return nativeArray;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJson(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return makeNativeArray((List<?>) value);
        }
        return value;
    }
}
