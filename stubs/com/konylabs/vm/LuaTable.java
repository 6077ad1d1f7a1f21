// Stand-in for the app runtime's script table (the runtime is served by no registry): a list part and keyed values.
package com.konylabs.vm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class LuaTable implements Serializable {
    public final ArrayList<Object> list = new ArrayList<>();
    private final HashMap<Object, Object> map = new HashMap<>();

    public Object getTable(Object key) {
        return map.containsKey(key) ? map.get(key) : LuaNil.nil;
    }

    /** Setting nil removes the key. */
    public void setTable(Object key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        return list.isEmpty() ? map.toString() : list + " " + map;
    }
}
