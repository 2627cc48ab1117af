/*
 * Builds one event map with the type first, then the epoch, then each field in array order, which
 * a LinkedHashMap keeps; it hands the map to the activity's event output, or drops the event when
 * no output is set.
 */
package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;
import java.util.LinkedHashMap;

// Sends one event to the UI side, when it listens: its type, epoch and fields in one map.
public final class EventTask implements Runnable {
    public final MainActivity activity;
    public final String type;
    public final long epoch;
    public final KeyValue[] data;

    public EventTask(MainActivity activity, String type, long epoch, KeyValue[] data, int kind) {
        this.activity = activity;
        this.type = type;
        this.epoch = epoch;
        this.data = data;
    }

    @Override
    public void run() {
        EventOutput output = activity.eventOutput;
        if (output == null) return;
        LinkedHashMap<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("epoch", epoch);
        for (KeyValue field : data) {
            // Keys are cast to String, and a field named type or epoch replaces the value put
            // above.
            event.put((String) field.first, field.second);
        }
        output.success(event);
    }
}
