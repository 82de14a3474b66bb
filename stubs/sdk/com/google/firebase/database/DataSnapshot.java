// Stand-in for Firebase Realtime Database: an immutable view of one node of the JSON tree. Values
// come back as Firebase gives them: Long for whole numbers, Double, String, Boolean, Map for objects,
// List for arrays.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node == JSONObject.NULL ? null : node;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    /** The node at the relative path ("a/b"); a snapshot that does not exist when it is missing. */
    public DataSnapshot child(String path) {
        Object n = node;
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (n instanceof JSONObject) {
                n = ((JSONObject) n).opt(key);
            } else if (n instanceof JSONArray && key.matches("\\d+")) {
                n = ((JSONArray) n).opt(Integer.parseInt(key));
            } else {
                n = null;
            }
        }
        return new DataSnapshot(path.isEmpty() ? ref : ref.child(path), n);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof JSONObject ? ((JSONObject) node).length() > 0
                : node instanceof JSONArray && ((JSONArray) node).length() > 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            // Children come in the JSONObject's own key order, unlike Firebase, which returns them
            // sorted by key.
            Iterator<String> keys = ((JSONObject) node).keys();
            while (keys.hasNext()) {
                children.add(child(keys.next()));
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                children.add(child(String.valueOf(i)));
            }
        }
        return children;
    }

    public Object getValue() {
        return convert(node);
    }

    public <T> T getValue(Class<T> valueType) {
        // Only casts the converted value, unlike Firebase, which also maps it onto the fields of a
        // custom class, so such a class throws ClassCastException here.
        return valueType.cast(getValue());
    }

    private static Object convert(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(convert(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
