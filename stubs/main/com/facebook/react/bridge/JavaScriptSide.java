package com.facebook.react.bridge;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the JavaScript side of React Native's bridge, which does not exist here: each
 * thing native code sends to JavaScript (a device event, a view event, a call of a callback) is
 * recorded here and printed as one line, e.g. {@code event onMemoryWarning {"memoryUsage":"42MB"}},
 * {@code view 2 onShowUI {"shouldDisplay":true}}, {@code callback NativeInAppReview.requestAppReview [true]}.
 */
public final class JavaScriptSide {

    /** One thing sent to JavaScript; for a callback the name is "Module.method" and data its arguments. */
    public static final class Message {
        public final String kind;
        public final int viewTag;
        public final String name;
        public final Object data;

        Message(String kind, int viewTag, String name, Object data) {
            this.kind = kind;
            this.viewTag = viewTag;
            this.name = name;
            this.data = data;
        }

        public String line() {
            return kind + (kind.equals("view") ? " " + viewTag : "") + " " + name + " " + toJson(data);
        }
    }

    private static final List<Message> sent = new ArrayList<>();

    private JavaScriptSide() {
    }

    static synchronized void send(String kind, int viewTag, String name, Object data) {
        Message message = new Message(kind, viewTag, name, data);
        sent.add(message);
        System.out.println(message.line());
    }

    /** What was sent so far, oldest first. */
    public static synchronized List<Message> sent() {
        return new ArrayList<>(sent);
    }

    public static String toJson(Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(JavaOnlyArray.toJava(item));
            }
            value = list;
        }
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(JavaOnlyArray.toJava(value));
    }
}
