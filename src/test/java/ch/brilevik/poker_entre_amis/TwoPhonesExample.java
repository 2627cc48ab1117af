package ch.brilevik.poker_entre_amis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Two phones in one room: A hosts a table, B finds it, joins, both exchange one message, B leaves.
// Run by the README's start command; it prints every answer and event of both phones.
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesExample {
    @Test
    public void playTogether() {
        Phone.installPlayServices();
        Phone a = new Phone("A");
        Phone b = new Phone("B");

        a.call("host", "name", "Table de Léa");
        a.answerPermissions(true);
        b.call("discover", "name", "Bob");
        Phone.idle();

        String table = (String) b.last("found").get("endpointId");
        b.call("connect", "endpointId", table, "name", "Bob");
        Phone.idle();

        String guest = (String) a.last("pairing").get("endpointId");
        System.out.println("digits: A " + a.last("pairing").get("digits") + ", B " + b.last("pairing").get("digits"));
        a.call("verify", "endpointId", guest, "accept", true);
        b.call("verify", "endpointId", table, "accept", true);
        Phone.idle();

        a.call("send", "endpointId", guest, "message", "{\"tour\":1,\"donneur\":\"Léa\"}");
        b.call("send", "endpointId", table, "message", "{\"mise\":20}");
        Phone.idle();

        b.call("disconnect", "endpointId", table);
        Phone.idle();
        a.call("stop");
        b.call("stop");
        Phone.idle();
        a.controller.destroy();
        b.controller.destroy();
    }
}
