/*
 * Runs MainActivity under Robolectric with several Phone instances, so that two phones in one
 * process find and connect to each other. The phone() helper records each phone so that tearDown
 * destroys every activity. The helpers pairing() and connected() walk a host and a guest through
 * the host, discover, connect and verify calls. Phone.idle() runs between steps because task
 * results and callbacks arrive as posted work. Assertions read call answers and the last event of
 * a type.
 */
package ch.brilevik.poker_entre_amis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.CallBuilder;
import unnamed.Packet;
import unnamed.RemoteCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<Phone> phones = new ArrayList<>();
    private Phone host;
    private Phone guest;
    private String table;
    private String guestId;

    @Before
    public void setUp() {
        // Every test starts with Play services installed and the four nearby permissions granted;
        // tests that need otherwise deny or delete them later.
        Phone.installPlayServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.NEARBY_WIFI_DEVICES");
    }

    @After
    public void tearDown() {
        // A phone destroyed inside a test must be removed from phones first, as
        // stopSuspendsAndDestroyReleasesTheChannels does.
        for (Phone phone : phones) {
            phone.controller.destroy();
        }
    }

    private Phone phone(String label) {
        Phone phone = new Phone(label);
        phones.add(phone);
        return phone;
    }

    // The host opens "Table", the guest finds it and asks to join: both see pairing.
    private void pairing() {
        host = phone("host");
        guest = phone("guest");
        host.call("host", "name", "Table");
        guest.call("discover", "name", "Bob");
        Phone.idle();
        table = (String) guest.last("found").get("endpointId");
        guest.call("connect", "endpointId", table, "name", "Bob");
        Phone.idle();
        // The host's id for the guest comes from its pairing event and is what the host's own
        // calls use.
        guestId = (String) host.last("pairing").get("endpointId");
    }

    private void connected() {
        pairing();
        // Both sides accept before idling, and the connected events then arrive on both phones.
        host.call("verify", "endpointId", guestId, "accept", true);
        guest.call("verify", "endpointId", table, "accept", true);
        Phone.idle();
    }

    @Test
    public void startCreatesBothChannels() {
        Phone phone = phone("phone");
        // setKeepAwake answers success with no session, and emit with no fields still yields an
        // event carrying its type.
        assertEquals("success", phone.call("setKeepAwake", "enabled", false).value);
        phone.activity.emit("suspended");
        assertEquals("suspended", phone.last("suspended").get("type"));
    }

    @Test
    public void hostAdvertisesTheTableThatDiscoveryFindsAndLoses() {
        // Denying NEARBY_WIFI_DEVICES makes host ask for permissions, so its answer waits until
        // answerPermissions grants them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.NEARBY_WIFI_DEVICES");
        Phone a = phone("a");
        Phone b = phone("b");
        // Surrounding spaces are trimmed: the found event carries Table de Léa.
        Phone.Answer hosted = a.call("host", "name", "  Table de Léa ");
        a.answerPermissions(true);
        // The epoch given with discover comes back on later events as a Long, here 7L.
        Phone.Answer searched = b.call("discover", "name", "Bob", "epoch", 7);
        Phone.idle();
        assertEquals("success", hosted.value);
        assertEquals("success", searched.value);
        assertEquals("Table de Léa", b.last("found").get("name"));
        assertEquals(7L, b.last("found").get("epoch"));
        assertTrue(b.activity.discoveredEndpoints.contains(b.last("found").get("endpointId")));

        // Stopping advertising makes the other phone report the same endpoint lost and empties its
        // discoveredEndpoints.
        assertEquals("success", a.call("stopAdvertising").value);
        Phone.idle();
        assertEquals(b.last("found").get("endpointId"), b.last("lost").get("endpointId"));
        assertTrue(b.activity.discoveredEndpoints.isEmpty());
    }

    @Test
    public void advertisingReopensAndStopsAndDiscoveryStops() {
        Phone a = phone("a");
        Phone b = phone("b");
        a.call("host", "name", "Table");
        b.call("discover", "name", "Bob");
        Phone.idle();
        // A second advertise while one is running fails with host_failed.
        Phone.Answer again = a.call("startAdvertising", "name", "Table");
        Phone.idle();
        assertEquals("host_failed", again.value);

        a.call("stopAdvertising");
        assertEquals("success", b.call("stopDiscovery").value);
        Phone.Answer reopened = a.call("startAdvertising", "name", "Table 2");
        Phone.idle();
        assertEquals("success", reopened.value);
        // Discovery stopped before advertising reopened, so the renamed table never shows up: one
        // found event in all.
        assertEquals(1, b.events.stream().filter(e -> e.get("type").equals("found")).count());
        // A phone that is not hosting is refused startAdvertising with not_connected.
        assertEquals("not_connected", b.call("startAdvertising", "name", "Bob").value);
    }

    @Test
    public void connectShowsTheSameDigitsOnBothPhones() {
        pairing();
        assertEquals("Bob", host.last("pairing").get("name"));
        assertEquals("Table", guest.last("pairing").get("name"));
        // Both phones show the same digits, and the host holds the guest in pendingVerify.
        assertEquals(host.last("pairing").get("digits"), guest.last("pairing").get("digits"));
        assertTrue(host.activity.pendingVerify.contains(guestId));
    }

    @Test
    public void acceptingOnBothPhonesConnectsThem() {
        connected();
        assertEquals(guestId, host.last("connected").get("endpointId"));
        assertEquals(table, guest.last("connected").get("endpointId"));
        assertTrue(host.activity.pendingVerify.isEmpty());
        Phone.idle();
        // No error event appears once connected, even past the 30-second pairing deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(host.last("error"));
    }

    @Test
    public void refusingRejectsOnBothPhones() {
        pairing();
        // The refusal itself is answered success; both phones get connection_rejected and the
        // guest drops its token for the table.
        Phone.Answer refused = host.call("verify", "endpointId", guestId, "accept", false);
        Phone.idle();
        assertEquals("success", refused.value);
        assertEquals("connection_rejected", host.last("error").get("code"));
        assertEquals("connection_rejected", guest.last("error").get("code"));
        assertFalse(guest.activity.endpointTokens.containsKey(table));
    }

    @Test
    public void sentJsonArrivesAsMessage() {
        connected();
        // The JSON text arrives unchanged as the message field, and the guest's pendingSends entry
        // is cleared by the transfer update.
        Phone.Answer sent = guest.call("send", "endpointId", table, "message", "{\"mise\":10}");
        Phone.idle();
        assertEquals("success", sent.value);
        assertEquals(guestId, host.last("message").get("endpointId"));
        assertEquals("{\"mise\":10}", host.last("message").get("message"));
        assertTrue(guest.activity.pendingSends.isEmpty());
    }

    @Test
    public void disconnectReachesBothPhones() {
        connected();
        // A disconnect from one side emits disconnected on both.
        assertEquals("success", guest.call("disconnect", "endpointId", table).value);
        Phone.idle();
        assertEquals(table, guest.last("disconnected").get("endpointId"));
        assertEquals(guestId, host.last("disconnected").get("endpointId"));
        assertTrue(host.activity.connectedEndpoints.isEmpty());
    }

    @Test
    public void stopWaitsForTheAdvertiseTaskAndReplaysHost() {
        Phone a = phone("a");
        // The stop and the second host come before any idling, so both stay unanswered (value
        // null) until the advertise task completes. The stop then finishes and the queued host
        // replays, leaving the session active and not stopping.
        Phone.Answer hosted = a.call("host", "name", "Table");
        Phone.Answer stopped = a.call("stop");
        Phone.Answer again = a.call("host", "name", "Table");
        assertNull(stopped.value);
        assertNull(again.value);
        Phone.idle();
        assertEquals("success", hosted.value);
        assertEquals("success", stopped.value);
        assertEquals("success", again.value);
        assertTrue(a.activity.active);
        assertFalse(a.activity.stopping);
    }

    @Test
    public void keepAwakeHoldsOnlyDuringAnActiveSession() {
        Phone a = phone("a");
        // Keep-awake asked for before a session sets no FLAG_KEEP_SCREEN_ON; during a session it
        // does, and stop clears it.
        a.call("setKeepAwake", "enabled", true);
        assertEquals(0, a.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        a.call("host", "name", "Table");
        a.call("setKeepAwake", "enabled", true);
        assertTrue((a.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        a.call("stop");
        assertEquals(0, a.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void staleEpochAndUnknownMethodAreRefused() {
        Phone a = phone("a");
        a.call("host", "name", "Table", "epoch", 3);
        Phone.idle();
        // A call with an older epoch than the session's (2 against 3) is refused as not_connected;
        // an unknown method gets notImplemented.
        assertEquals("not_connected", a.call("stopAdvertising", "epoch", 2).value);
        assertEquals("success", a.call("stopAdvertising", "epoch", 3).value);
        assertEquals("notImplemented", a.call("shuffle").value);
    }

    @Test
    public void stopSuspendsAndDestroyReleasesTheChannels() {
        Phone a = phone("a");
        a.call("host", "name", "Table");
        Phone.idle();
        // Pausing and stopping the activity emits suspended and ends the session; after destroy,
        // calls get notImplemented and emit produces no event.
        a.controller.pause().stop();
        assertEquals("suspended", a.last("suspended").get("type"));
        assertFalse(a.activity.active);
        a.controller.destroy();
        // Removed so that tearDown does not destroy it a second time.
        phones.remove(a);
        assertEquals("notImplemented", a.call("stop").value);
        a.activity.emit("lost");
        assertNull(a.last("lost"));
    }

    @Test
    public void sessionStartChecksNameStatePermissionsAndPlayServices() {
        Phone a = phone("a");
        assertEquals("invalid_name", a.call("host", "name", " ").value);
        // A blank name and 41 copies of é are invalid, 40 copies are accepted, and that open
        // session makes a further host answer session_active.
        assertEquals("invalid_name", a.call("host", "name", "é".repeat(41)).value);
        a.call("discover", "name", "é".repeat(40));
        assertEquals("session_active", a.call("host", "name", "Table").value);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.NEARBY_WIFI_DEVICES");
        Phone b = phone("b");
        Phone.Answer refused = b.call("host", "name", "Table");
        // With the permission denied and the request refused, host answers permission_denied and
        // no session starts.
        b.answerPermissions(false);
        assertEquals("permission_denied", refused.value);
        assertFalse(b.activity.active);

        // Without the Play services package, host answers play_services_required.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        assertEquals("play_services_required", b.call("host", "name", "Table").value);
    }

    @Test
    public void connectAndVerifyRefuseWhatIsNotPending() {
        pairing();
        // A repeated connect answers connection_pending; an unknown id answers table_unreachable,
        // and verify on one answers pairing_expired.
        assertEquals("connection_pending", guest.call("connect", "endpointId", table, "name", "Bob").value);
        assertEquals("table_unreachable", guest.call("connect", "endpointId", "ZZZZ", "name", "Bob").value);
        assertEquals("pairing_expired", host.call("verify", "endpointId", "ZZZZ", "accept", true).value);

        // The table closes before the guest's request reaches it.
        Phone other = phone("other");
        other.call("discover", "name", "Eve");
        Phone.idle();
        host.call("stopAdvertising");
        // The other phone found the table before advertising stopped, so its connect fails as
        // table_unreachable and leaves nothing pending.
        Phone.Answer late = other.call("connect", "endpointId", table, "name", "Eve");
        Phone.idle();
        assertEquals("table_unreachable", late.value);
        assertTrue(other.activity.pendingVerify.isEmpty());
    }

    @Test
    public void sendRefusesUnconnectedTooLargeAndNonJson() {
        connected();
        assertEquals("not_connected", guest.call("send", "endpointId", "ZZZZ", "message", "{}").value);
        // Six bytes before the run of x and two after make exactly 32768 bytes, answered
        // message_too_large; text that is not JSON answers nearby_failed.
        assertEquals("message_too_large", guest.call("send", "endpointId", table, "message", "{\"a\":\"" + "x".repeat(32 * 1024 - 8) + "\"}").value);
        assertEquals("nearby_failed", guest.call("send", "endpointId", table, "message", "mise").value);
    }

    @Test
    public void receivedPacketsMustBeJsonBytes() {
        connected();
        // Type 2 is refused as unsupported; only type 1 is accepted.
        deliver(new Packet(1L, 2, null, null, null));
        assertEquals("message_unsupported", host.last("error").get("code"));
        // 0xC3 starts a two-byte UTF-8 sequence but a quote follows it, so the strict decoder
        // fails with message_invalid.
        deliver(new Packet(2L, 1, new byte[] {'{', '"', 'a', '"', ':', '"', (byte) 0xC3, '"', '}'}, null, null));
        assertEquals("message_invalid", host.last("error").get("code"));
        // Valid UTF-8 and valid JSON, but an array rather than an object.
        deliver(new Packet(3L, 1, "[1]".getBytes(StandardCharsets.UTF_8), null, null));
        assertEquals("message_invalid", host.last("error").get("code"));
        assertEquals(guestId, host.last("error").get("endpointId"));
        assertNull(host.last("message"));
    }

    // The guest's client sends the packet to the host, as Play services would.
    private void deliver(Packet packet) {
        CallBuilder builder = CallBuilder.create();
        // The guest's client executes a call carrying the packet to the table; host events are
        // cleared so that last sees only what this delivery produced.
        builder.action = new RemoteCall(19, guest.activity.client(), table, packet);
        guest.activity.client().execute(1, builder.build());
        host.events.clear();
        Phone.idle();
    }

    @Test
    public void unansweredPairingExpires() {
        pairing();
        // Only the host verifies; after 30 seconds both phones get pairing_expired and every
        // pending entry and token is gone.
        host.call("verify", "endpointId", guestId, "accept", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(host.events.toString().contains("code=pairing_expired"));
        assertTrue(guest.events.toString().contains("code=pairing_expired"));
        assertTrue(host.activity.pendingVerify.isEmpty());
        assertTrue(guest.activity.endpointTokens.isEmpty());
    }

    @Test
    public void failedTransferClosesTheConnection() {
        connected();
        // The host disconnects before idling, so the send fails: the guest reports send_failed and
        // then disconnected, and the host never gets the message.
        guest.call("send", "endpointId", table, "message", "{}");
        host.call("disconnect", "endpointId", guestId);
        Phone.idle();
        assertEquals("send_failed", guest.last("error").get("code"));
        assertEquals(table, guest.last("disconnected").get("endpointId"));
        assertTrue(guest.activity.connectedEndpoints.isEmpty());
        assertNull(host.last("message"));
    }
}
