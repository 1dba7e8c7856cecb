package com.facebook.react.bridge;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Stands in for React Native's native method dispatch (JavaModuleWrapper and JavaMethodWrapper):
 * a call from JavaScript reaches the module's {@link ReactMethod} of that name, its arguments
 * turned into the parameter types. A {@link Callback} parameter takes no argument from the list:
 * it gets a JavaScript callback whose calls go to JavaScriptSide as "callback Module.method".
 */
public final class JavaModuleWrapper {

    private JavaModuleWrapper() {
    }

    public static void invoke(NativeModule module, String methodName, ReadableArray arguments) throws Exception {
        Method method = null;
        // The last same-named method wins; React Native rejects repeated method names.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(module.getName() + "." + methodName + " is not a @ReactMethod");
        }
        String callbackName = module.getName() + "." + methodName;
        List<Object> jsArgs = ((JavaOnlyArray) arguments).backingList();
        Class<?>[] types = method.getParameterTypes();
        Object[] javaArgs = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                // Callable any number of times here; React Native's callback throws on a second
                // call.
                javaArgs[i] = (Callback) args -> JavaScriptSide.send("callback", -1, callbackName, args);
                continue;
            }
            if (next >= jsArgs.size()) {
                throw new IllegalArgumentException(callbackName + " got " + jsArgs.size() + " arguments, expects more");
            }
            javaArgs[i] = convert(jsArgs.get(next++), types[i]);
        }
        if (next != jsArgs.size()) {
            throw new IllegalArgumentException(callbackName + " got " + jsArgs.size() + " arguments, expects " + next);
        }
        method.invoke(module, javaArgs);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            return number.doubleValue();
        }
        return value;
    }
}
