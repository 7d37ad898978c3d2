// Stands in for a paired Wear OS watch: holds the data items the phone puts and deletes and the
// messages it sends through the Wearable clients
// (secureauth/android/token/common/wear/WearableSenderService), for tests.
package stubs.wear;

import com.google.android.gms.wearable.DataMap;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FakeWatch {
    /** The node id of the watch; messages to any other node fail as to an unconnected one. */
    public static final String NODE_ID = "fake-watch";
    /** The node id of the phone, the host of every data item it puts. */
    public static final String LOCAL_NODE_ID = "local-phone";

    private static final Map<String, DataMap> dataItems = new LinkedHashMap<>();
    private static final List<Message> messages = new ArrayList<>();
    /** The application of the test the store belongs to; each test starts with an empty watch. */
    private static Object owner;

    /** A message as the watch received it. */
    public static class Message {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        Message(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        /** The payload read as a DataMap, or null when the message carried none. */
        public DataMap dataMap() {
            return data == null ? null : DataMap.fromByteArray(data);
        }
    }

    private FakeWatch() {
    }

    /** The data items by path, in the order they were first put. */
    public static synchronized Map<String, DataMap> dataItems() {
        ownedByThisTest();
        return new LinkedHashMap<>(dataItems);
    }

    public static synchronized List<Message> messages() {
        ownedByThisTest();
        return new ArrayList<>(messages);
    }

    /** Forgets all data items and messages. */
    public static synchronized void reset() {
        dataItems.clear();
        messages.clear();
    }

    // Robolectric runs no resetter of a shadow named in robolectric.properties, so a new test is
    // told by its new application.
    private static void ownedByThisTest() {
        Object application = RuntimeEnvironment.getApplication();
        if (application != owner) {
            reset();
            owner = application;
        }
    }

    static synchronized void put(String path, DataMap data) {
        ownedByThisTest();
        dataItems.put(path, data);
    }

    /** Deletes the items at the path, or under it when prefix is set; returns how many. */
    static synchronized int delete(String path, boolean prefix) {
        ownedByThisTest();
        int before = dataItems.size();
        dataItems.keySet().removeIf(key -> prefix ? key.startsWith(path) : key.equals(path));
        return before - dataItems.size();
    }

    /** Returns the message's position as its request id. */
    static synchronized int send(String nodeId, String path, byte[] data) {
        ownedByThisTest();
        messages.add(new Message(nodeId, path, data));
        return messages.size();
    }
}
