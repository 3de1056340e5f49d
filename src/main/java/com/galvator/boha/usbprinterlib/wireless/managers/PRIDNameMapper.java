/*
 * Maps advertised service names to stable integer ids and keeps them across runs in private
 * SharedPreferences as a string set of JSON items. One process-wide instance is shared, and
 * loadItems should run before generateId so that a known name gets back its stored id rather than
 * a fresh one. generateId hands out the first free id among 8, 12, 16 and so on, updateId
 * refreshes an item's timestamp, and save writes only items touched in the last 30 days.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PRIDNameMapper {

    final Context cx;
    private final SharedPreferences prefs;
    /**
     * Created lazily under lock; the context passed by the first caller is kept for every later
     * one.
     */
    private static PRIDNameMapper singleton = null;
    static final String PREFS = "NameMapper.Prefs";

    private static final int idGenInitVal = 8;  // значение ID для "первого" принтера
    /**
     * Start and step are both multiples of 4, so each id generated here has its two low bits
     * clear.
     */
    private static final int idGenStep = 4; // шаг увеличения значения ID для следующих принтеров

    private static Object lock = new Object();

    public static PRIDNameMapper getInstance(Context context) {
        synchronized (lock) {
            if (singleton == null)
                singleton = new PRIDNameMapper(context);
            return singleton;
        }
    }

    private PRIDNameMapper(Context context) {
        cx = context;
        prefs = cx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 2592000000 ms is 30 × 24 × 3600 × 1000; older items are left out of the saved set but stay
     * in memory until the next loadItems.
     */
    public synchronized void save() {
        Set<String> set = new HashSet<String>();

        // save only items within 30 days age
        long backTm = System.currentTimeMillis() - 2592000000L;  // 30 days
        for (Item item : allItems.values()) {
            if (backTm < item.timestamp)
                set.add(item.toJson());
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            log("error: cannot save items");
            return;
        }
        editor.putStringSet("items", set);
        editor.apply();
        // apply updates the in-memory preferences at once, so this read-back sees the set just
        // written.
        Set<String> savedItems = prefs.getStringSet("items", null);
        log("check: " + savedItems.size() + " items saved");

    }

    public void updateId(int id) {
        // An unknown id is only logged; nothing is created.
        Item item = getItem(id);
        if (item == null)
            log("updateId: error, item not found #" + id);
        else {
            item.update();
            log("updId: #" + item.id + "> " + item.name);
        }
    }

    /**
     * Reuses the id of an item with the same name; otherwise takes the first unused value: with
     * ids 8 and 16 taken, a new name gets 12.
     */
    public int generateId(String serviceName) {
        synchronized (this) {
            Item oldItem = getItem(serviceName);
            if (oldItem != null) {
                log("genId: #" + oldItem.id + "> "  + oldItem.name);
                return oldItem.id;
            }
            final Set<Integer> allIds = allItems.keySet();
            int id = idGenInitVal;
            while (allIds.contains(id)) {
                id += idGenStep;
            }
            Item newItem = new Item(id, serviceName);
            allItems.put(id, newItem);
            log("genId: #" + newItem.id + "> " + newItem.name);
            return id;
        }
    }
    /**
     * Keyed by id; generateId and loadItems both keep names unique within it.
     */
    final HashMap<Integer, Item> allItems = new HashMap<Integer, Item>();

    private Item getItem(int id) {
        return allItems.get(id);
    }

    private Item getItem(String name) {
        if (name == null) return null;
        for (Item item : allItems.values()) {
            // Linear scan with exact, case-sensitive comparison of names.
            if (name.contentEquals(item.name))
                return item;
        }
        return null;
    }

    /**
     * If nothing was ever saved the current map is left as is; otherwise it is replaced by the
     * stored items, and entries that fail to parse are skipped.
     */
    public synchronized void loadItems() {
        Set<String> set = prefs.getStringSet("items", null);
        if (set == null) {
            log("loadItems: no items loaded");
            return;
        }

        allItems.clear();
        for(String js : set) {
            Item item = Item.fromJson(js);
            if (item == null) {
                log("error: cannot init Item from js: " + js);
            } else {
                // нельзя вставлять сразу в карту, потому что там могут быть дубли/
                // в этом случае нужно удалить дубль с наибольшим ID
                Item oldItem = getItem(item.name);
                if (oldItem != null) {
                    log("fix dbl item: " + oldItem.id + ":" + item.id + ": > " + item.name);
                    // Of two items with the same name the lower id wins: stored ids 12 and 8 for
                    // one name leave only 8, whatever the order they are read in.
                    if (oldItem.id > item.id) {
                        allItems.remove(oldItem.id);
                    } else
                        continue;  // не вставлять, он лишний
                }
                allItems.put(item.id, item);
            }
        }
        log("loadItems: " + allItems.size());
    }

// ----------------- helper class

    private static class Item {

        final int id;
        final String name;
        /**
         * Milliseconds of creation or the last update; save filters on it.
         */
        long timestamp;

        void update() {
            this.timestamp = System.currentTimeMillis();
        }

        Item(int id, String name) {
            this.id = id;
            this.name = name;
            this.timestamp = System.currentTimeMillis();
        }

        Item(int id, String name, long timestamp) {
            this.id = id;
            this.name = name;
            this.timestamp = timestamp;
        }

        /**
         * All three keys must be present with usable types; any parse failure yields null.
         */
        public static Item fromJson(String jsonString) {
            if (jsonString == null) {
                log("cannot init Item from null json");
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                int id = jsonObject.getInt("id");
                String name = jsonObject.getString("name");
                long timestamp = jsonObject.getLong("timestamp");
                return new Item(id, name, timestamp);
            } catch (Exception x) {
                log("cannot init Item from json: '" + jsonString + "'");
                x.printStackTrace();
                return null;
            }
        }

        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                json.put("timestamp", timestamp);
                return json.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static void log(String text) {
        Log.d("PRIDNameMapper", text);
    }
}
