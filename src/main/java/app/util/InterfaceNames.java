/*
 * Keeps a process-wide map from interface name to its last reported address and status, fed by
 * broadcast intents. register installs a receiver for the list and status-change actions, stores
 * the handler and message code, then broadcasts a request for the current list. Each reply's
 * string array goes through dispatchNetworks into updateNetworks, which parses entries and posts a
 * message carrying the interface name when its status appears or changes. For that reason register
 * must run before any such update arrives. getStatus, getAddresses and updateNetworks all lock on
 * the class.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class InterfaceNames {
    public static final String ACTION_LIST_NETWORKS = "com.ralvaza.networkmonitor.LIST_NETWORK";
    public static final String ACTION_NETWORK_LIST = "com.ralvaza.networkmonitor.NETWORK_LIST";
    public static final String ACTION_STATUS_CHANGED = "com.ralvaza.networkmonitor.STATUS_CHANGED";
    public static Handler handler;
    public static BroadcastReceiver receiver;
    public static int what;
    public static final Map<String, NetworkEntry> networks = new HashMap<>();

    public static class NetworkEntry {
        public String address;
        public String status;
    }

    public static void dispatchNetworks(String[] entries) {
        updateNetworks(entries);
    }

    public static synchronized String getStatus(String name) {
        NetworkEntry networkEntry = networks.get(name);
        return networkEntry != null ? networkEntry.status : null;
    }

    /**
     * Returns a fresh copy of name-to-address pairs, so callers can iterate it without holding the
     * lock while updates continue.
     */
    public static synchronized Map<String, String> getAddresses() {
        HashMap<String, String> hashMap = new HashMap<>();
        for (Map.Entry<String, NetworkEntry> entry : networks.entrySet()) {
            hashMap.put(entry.getKey(), entry.getValue().address);
        }
        return hashMap;
    }

    /**
     * Each call replaces receiver, handler and what; unregister releases only the receiver from
     * the latest call.
     */
    public static void register(Context context, Handler messageHandler, int messageWhat) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                String action = intent.getAction();
                if (InterfaceNames.ACTION_NETWORK_LIST.equals(action) || InterfaceNames.ACTION_STATUS_CHANGED.equals(action)) {
                    String[] entries = intent.getStringArrayExtra("networks");
                    if (entries != null) {
                        InterfaceNames.dispatchNetworks(entries);
                    }
                }
            }
        };
        handler = messageHandler;
        what = messageWhat;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STATUS_CHANGED);
        intentFilter.addAction(ACTION_NETWORK_LIST);
        context.registerReceiver(receiver, intentFilter);
        // The request goes out after registration so the reply listing current networks is not
        // missed.
        context.sendBroadcast(new Intent(ACTION_LIST_NETWORKS));
    }

    public static void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }

    // Each entry is comma separated: field 0 is the name, 1 the address, 3 the status
    public static synchronized void updateNetworks(String[] entries) {
        for (String entry : entries) {
            // split drops trailing empty fields, so an entry ending in empty fields can fall below
            // seven parts and is skipped entirely.
            String[] split = entry.split(",");
            if (split.length >= 7) {
                if (!split[3].equals("dhcp") && !split[3].equals("none") && !split[3].equals("ignored") && !split[3].equals("unconfigured")) {
                    NetworkEntry networkEntry = networks.get(split[0]);
                    if (networkEntry == null) {
                        networkEntry = new NetworkEntry();
                        networks.put(split[0], networkEntry);
                    }
                    String previousStatus = networkEntry.status;
                    // Only a first sighting or a different status text posts a message; a changed
                    // address alone updates silently.
                    boolean changed = previousStatus == null || !previousStatus.equals(split[3]);
                    networkEntry.status = split[3];
                    networkEntry.address = split[1];
                    if (changed) {
                        handler.sendMessage(handler.obtainMessage(what, split[0]));
                    }
                } else {
                    networks.remove(split[0]);
                }
            }
        }
    }
}
