/*
 * Bridges method-channel calls from the app's UI layer to a nearby-connections client, covering
 * hosting, discovery, connecting, pairing verification, sending JSON messages and disconnecting.
 * Every call arrives in handleCall, which checks the session epoch and the local state sets, runs
 * the client operation and hooks listeners onto the resulting task so that the reply is sent on
 * the main executor. Session state is shared across the class: the epoch, a request generation
 * counter, sets of endpoints at each stage, and per-endpoint tokens. Starting a host or discovery
 * session needs runtime permissions, so ensurePermissions may park the start until
 * onRequestPermissionsResult. A stop has to finish before a new session begins, so host and
 * discover calls made while stopping are queued and run by stopIfIdle once no advertise task is
 * outstanding.
 */
package ch.brilevik.poker_entre_amis;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.AdvertiseFailureAction;
import unnamed.ArrayCollection;
import unnamed.ArrayUtils;
import unnamed.BaseActivity;
import unnamed.CallBuilder;
import unnamed.CallResult;
import unnamed.Channel;
import unnamed.ChannelCall;
import unnamed.ClientFactory;
import unnamed.CollectionUtils;
import unnamed.CompletionEntry;
import unnamed.CompletionListener;
import unnamed.DeferredCall;
import unnamed.Encodings;
import unnamed.EndpointCleanup;
import unnamed.EndpointRequest;
import unnamed.Equality;
import unnamed.Errors;
import unnamed.EventOutput;
import unnamed.EventTask;
import unnamed.FailureListener;
import unnamed.KeyValue;
import unnamed.LazyValue;
import unnamed.LifecycleCallback;
import unnamed.ListenerHandle;
import unnamed.MainExecutors;
import unnamed.OptionsBuilder;
import unnamed.Packet;
import unnamed.PayloadListener;
import unnamed.PendingAction;
import unnamed.PendingTask;
import unnamed.PlayServicesAvailability;
import unnamed.PlayServicesVersion;
import unnamed.ProximityClient;
import unnamed.RemoteCall;
import unnamed.RemoteTask;
import unnamed.ServiceClient;
import unnamed.SessionStart;
import unnamed.StringUtils;
import unnamed.SuccessListener;
import unnamed.SuccessReply;
import unnamed.Topology;
import unnamed.UiExecutor;

public final class MainActivity extends BaseActivity {
    /**
     * The two methods that open a session; they skip the epoch check and are queued rather than
     * run while a stop is in progress.
     */
    private static final String METHOD_HOST = "host";
    private static final String METHOD_DISCOVER = "discover";
    /**
     * Limit on names measured in UTF-8 bytes, not characters, so 40 two-byte characters already
     * reach it; enforced by readServiceName and decodeName.
     */
    private static final int MAX_SERVICE_NAME_BYTES = 80;
    /**
     * Matched in onRequestPermissionsResult so that results for any other request code are
     * ignored.
     */
    private static final int PERMISSIONS_REQUEST = 4021;

    public final LazyValue clientProvider = new LazyValue(new ClientFactory(this, 0));
    /**
     * Main-looper handler; stopSession removes everything posted to it, and cancelPending removes
     * single per-endpoint timeouts.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Completions of stop calls, answered with success only by stopIfIdle once the stop has
     * actually finished.
     */
    public final ArrayList<CallResult> pendingCallbacks = new ArrayList<>();
    /**
     * Host or discover calls that arrived while stopping; stopIfIdle runs them after clearing
     * stopping.
     */
    public final ArrayList<PendingAction> deferredActions = new ArrayList<>();
    public final LinkedHashMap<String, PendingAction> pendingRequests = new LinkedHashMap<>();
    /**
     * Endpoints a connect call may target; connect refuses any id not in this set.
     */
    public final LinkedHashSet<String> discoveredEndpoints = new LinkedHashSet<>();
    /**
     * Endpoints with a connection request awaiting verification; connect requires it to be empty,
     * so only one attempt runs at a time.
     */
    public final LinkedHashSet<String> pendingVerify = new LinkedHashSet<>();
    /**
     * Endpoints whose accepting verify is in flight; a second verify for the same endpoint is
     * refused while it is here.
     */
    public final LinkedHashSet<String> verifyingEndpoints = new LinkedHashSet<>();
    /**
     * Endpoints that send accepts; connect also requires this set to be empty.
     */
    public final LinkedHashSet<String> connectedEndpoints = new LinkedHashSet<>();
    /**
     * Current token per endpoint, passed into the cleanup and payload listener objects built for
     * it; nextToken replaces it and forgetEndpoint drops it.
     */
    public final LinkedHashMap<String, Long> endpointTokens = new LinkedHashMap<>();
    /**
     * Outgoing packets keyed by endpoint id and packet id, valued with the endpoint's token at
     * send time; forgetEndpoint removes every entry of an endpoint.
     */
    public final LinkedHashMap<KeyValue, Long> pendingSends = new LinkedHashMap<>();
    /**
     * Per-endpoint timeout runnables; cancelPending removes one from the handler when the
     * endpoint's verification ends.
     */
    public final LinkedHashMap<String, Runnable> timeouts = new LinkedHashMap<>();

    /**
     * True between onStart and onStop; session starts and startAdvertising refuse to run without
     * it.
     */
    public boolean started;
    /**
     * Checked to refuse a second session and to gate connect, startAdvertising and keep-awake;
     * stopSession clears it.
     */
    public boolean active;
    public boolean hosting;
    /**
     * Set by stopSession and cleared only by stopIfIdle; while true, host and discover calls are
     * queued.
     */
    public boolean stopping;
    /**
     * Incremented by attachAdvertiseTask; stopIfIdle will not finish a stop until it is zero.
     */
    public int pendingAdvertiseTasks;
    /**
     * Set when a session starts and compared with the epoch argument of later calls; emit tags
     * every event with it.
     */
    public long sessionEpoch;
    /**
     * Bumped on each session start and each stop, and captured by listeners and attachTask when
     * they are created.
     */
    public long requestGeneration;
    /**
     * Token counter for nextToken; stopSession does not reset it, so tokens keep growing across
     * sessions.
     */
    public long lastTokenId;
    /**
     * Set only while a permission dialog is open for a session start; its presence also counts as
     * a session in progress.
     */
    public CallResult pendingCallback;
    public SessionStart pendingPermissionAction;
    public EventOutput eventOutput;
    public Channel callChannel;
    public Channel eventChannel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callChannel = new Channel();
        // Every method call from the channel is routed to handleCall.
        callChannel.setHandler(this::handleCall);
        eventChannel = new Channel();
        // Keeps the event sink the channel supplies.
        eventChannel.setListener(events -> eventOutput = events);
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public final void onStop() {
        started = false;
        // Checked before stopSession, which clears both active and pendingCallback, so a session
        // that was running or waiting on permissions is reported as suspended.
        if (active || pendingCallback != null) {
            emit("suspended");
        }
        stopSession(null);
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Detaching the handlers after the stop keeps any further channel traffic away from the
        // destroyed activity.
        stopSession(null);
        if (callChannel != null) {
            callChannel.setHandler(null);
        }
        if (eventChannel != null) {
            eventChannel.setListener(null);
        }
        super.onDestroy();
    }

    /**
     * Any exception thrown in the switch is turned into an error reply whose code comes from
     * errorCode on its message; for example "Cette table n'est plus disponible." yields
     * table_unreachable with that text, while a message absent from the table yields nearby_failed
     * with errorMessage's generic text.
     */
    public final void handleCall(ChannelCall call, CallResult callback) {
        try {
            String method = call.method;
            // Calls from a previous session carry a stale epoch and are rejected.
            if (!(method.equals(METHOD_HOST) || method.equals(METHOD_DISCOVER))) {
                // A call without an epoch skips the check; epoch 5 against sessionEpoch 6 is
                // refused with not_connected.
                Number requestEpoch = (Number) call.argument("epoch");
                if (requestEpoch != null && requestEpoch.longValue() != sessionEpoch) {
                    callback.error("not_connected", "La connexion a été fermée.", null);
                    return;
                }
            }
            // A new session waits until the previous one has fully stopped.
            if ((method.equals(METHOD_HOST) || method.equals(METHOD_DISCOVER)) && stopping) {
                // The call and its callback are queued as they are; stopIfIdle runs them once the
                // stop completes.
                deferredActions.add(new DeferredCall(this, call, callback));
                return;
            }

            switch (method) {
                case METHOD_HOST:
                case METHOD_DISCOVER: {
                    // The name is validated before the state checks, so an invalid name fails with
                    // invalid_name even while a session is running.
                    String serviceName = readServiceName(call);
                    if (active || pendingCallback != null) throw new IllegalArgumentException("Quittez la table actuelle avant de recommencer.");
                    if (!started) throw new IllegalArgumentException("Le téléphone n'est plus connecté.");

                    Number nextEpoch = (Number) call.argument("epoch");
                    // The caller's epoch is taken when given, otherwise the previous one plus one,
                    // e.g. 6 becomes 7.
                    sessionEpoch = (nextEpoch != null) ? nextEpoch.longValue() : (sessionEpoch + 1L);
                    requestGeneration += 1L;

                    // SessionStart captures the new generation; it runs at once when every
                    // permission is already granted, or after the permission dialog otherwise.
                    ensurePermissions(callback, new SessionStart(this, requestGeneration, call, serviceName, callback));
                    return;
                }

                case "startAdvertising": {
                    // Only a running hosting session that is still in the foreground may
                    // advertise.
                    if (!active || !hosting || !started) throw new IllegalArgumentException("Le téléphone n'est plus connecté.");

                    ProximityClient client = client();
                    byte[] nameBytes = readServiceName(call).getBytes(Encodings.UTF_8);

                    LifecycleCallback listener = new LifecycleCallback(requestGeneration, this);
                    OptionsBuilder options = new OptionsBuilder(2);
                    options.options.strategy = Topology.HOSTED;

                    // The listener carries the current generation into the advertising lifecycle
                    // callbacks.
                    PendingTask task = client.startAdvertising(nameBytes, listener, options.build());
                    // attachAdvertiseTask counts this task in pendingAdvertiseTasks, which
                    // stopIfIdle waits on.
                    attachAdvertiseTask(task, callback, "host_failed", new AdvertiseFailureAction(0));
                    break;
                }

                case "stopAdvertising": {
                    ProximityClient client = client();
                    // Replies success right away without waiting on the client.
                    client.stopAdvertising();
                    callback.success(null);
                    break;
                }

                case "stopDiscovery": {
                    ProximityClient client = client();
                    client.stopDiscovery();
                    callback.success(null);
                    break;
                }

                case "stop": {
                    // The reply to this call is held until stopIfIdle finishes the stop.
                    stopSession(callback);
                    break;
                }

                case "connect": {
                    String endpointId = readEndpointId(call);
                    String serviceName = readServiceName(call);

                    // Only a discovering session, not a hosting one, may connect, and only to an
                    // endpoint found in this session.
                    if (!active || hosting || !discoveredEndpoints.contains(endpointId)) {
                        throw new IllegalArgumentException("Cette table n'est plus disponible.");
                    }

                    if (!pendingVerify.isEmpty() || !connectedEndpoints.isEmpty()) {
                        throw new IllegalArgumentException("Une connexion est déjà en cours.");
                    }

                    // Marked before the request goes out, so a second connect is refused while
                    // this one is outstanding.
                    pendingVerify.add(endpointId);
                    // A fresh token is taken before the request, so the cleanup used on failure
                    // carries it.
                    long token = nextToken(endpointId);

                    ProximityClient client = client();
                    byte[] nameBytes = serviceName.getBytes(Encodings.UTF_8);

                    PendingTask task = client.requestConnection(nameBytes, endpointId, new LifecycleCallback(requestGeneration, this));
                    attachTask(task, callback, "table_unreachable", new EndpointCleanup(this, endpointId, token, 0));
                    break;
                }

                case "verify": {
                    String endpointId = readEndpointId(call);
                    // A missing or non-Boolean accept argument counts as a refusal.
                    boolean accept = (call.argument("accept") instanceof Boolean && ((Boolean) call.argument("accept")));

                    // Verification applies only to an endpoint awaiting it and not already being
                    // accepted.
                    if (!pendingVerify.contains(endpointId) || verifyingEndpoints.contains(endpointId)) {
                        throw new IllegalArgumentException("Cette vérification a expiré.");
                    }

                    Long tokenValue = endpointTokens.get(endpointId);
                    if (tokenValue == null) throw new IllegalArgumentException("Required value was null.");
                    long token = tokenValue;

                    if (accept) {
                        // Marked before the remote call, so a repeated accept is refused while
                        // this one runs.
                        verifyingEndpoints.add(endpointId);

                        ServiceClient client = client();
                        PayloadListener listener = new PayloadListener(requestGeneration, this, token);

                        // The payload listener is registered under its class name and the returned
                        // handle goes into the remote call, together with the endpoint id.
                        ListenerHandle listenerKey = client.registerListener(listener, PayloadListener.class.getName());

                        CallBuilder taskBuilder = CallBuilder.create();
                        taskBuilder.action = new RemoteCall(18, client, endpointId, listenerKey);
                        taskBuilder.methodKey = 1227;

                        PendingTask stage = client.execute(1, taskBuilder.build());

                        // On failure, the EndpointCleanup receives this endpoint and token and the
                        // error is reported as pairing_expired.
                        attachTask(stage, callback, "pairing_expired", new EndpointCleanup(this, endpointId, token, 1));
                    } else {
                        // Clearing the pending state and its timeout first means the endpoint can
                        // no longer be verified while the rejection is sent.
                        cancelPending(endpointId);
                        ServiceClient client = client();

                        EndpointRequest request = new EndpointRequest(endpointId, 1);
                        CallBuilder taskBuilder = CallBuilder.create();
                        taskBuilder.methodKey = 1422;
                        taskBuilder.action = new RemoteTask(client, request, 7, false);

                        PendingTask stage = client.execute(1, taskBuilder.build());

                        // No cleanup is attached on failure; the error is reported as
                        // nearby_failed.
                        attachTask(stage, callback, "nearby_failed", null);
                    }
                    break;
                }

                case "send": {
                    String endpointId = readEndpointId(call);

                    if (!connectedEndpoints.contains(endpointId)) {
                        throw new IllegalArgumentException("Le téléphone n'est plus connecté.");
                    }

                    Object messageValue = call.argument("message");
                    if (messageValue == null) throw new IllegalArgumentException("Required value was null.");
                    String payload = (String) messageValue;

                    byte[] payloadBytes = payload.getBytes(Encodings.UTF_8);

                    // The limit is on UTF-8 bytes: 32767 bytes pass, 32768 are refused with
                    // message_too_large.
                    if (payloadBytes.length >= 32 * 1024) {
                        throw new IllegalArgumentException("Le message dépasse la taille autorisée.");
                    }

                    // Only well-formed JSON is forwarded.
                    new JSONObject(payload);

                    Long tokenValue = endpointTokens.get(endpointId);
                    if (tokenValue == null) throw new IllegalArgumentException("Required value was null.");
                    long token = tokenValue;

                    // The packet id is the low 64 bits of a random UUID.
                    long packetId = UUID.randomUUID().getLeastSignificantBits();
                    Packet sendRequest = new Packet(packetId, 1, payloadBytes, null, null);

                    // The pending entry is recorded before the send runs, tagged with the
                    // endpoint's current token.
                    pendingSends.put(new KeyValue(endpointId, packetId), token);

                    ServiceClient client = client();
                    CallBuilder taskBuilder = CallBuilder.create();
                    taskBuilder.action = new RemoteCall(19, client, endpointId, sendRequest);
                    taskBuilder.methodKey = 1228;

                    PendingTask stage = client.execute(1, taskBuilder.build());

                    EndpointCleanup callbackWrapper = new EndpointCleanup(this, endpointId, token, 2);
                    attachTask(stage, callback, "send_failed", callbackWrapper);
                    break;
                }

                case "disconnect": {
                    String endpointId = readEndpointId(call);
                    // Local state is cleared before the client disconnect, and the disconnected
                    // event and success reply follow whether or not the endpoint was connected.
                    cancelPending(endpointId);
                    connectedEndpoints.remove(endpointId);
                    forgetEndpoint(endpointId);

                    client().disconnect(endpointId);

                    emit("disconnected", new KeyValue("endpointId", endpointId));
                    callback.success(null);
                    break;
                }

                case "setKeepAwake": {
                    boolean enabled = call.argument("enabled") instanceof Boolean && ((Boolean) call.argument("enabled"));
                    // The screen stays on only when enabled and the session is active and in the
                    // foreground; any other case clears the flag.
                    if (started && active && enabled) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    callback.success(null);
                    break;
                }

                default:
                    callback.notImplemented();
                    break;
            }
        } catch (Exception exception) {
            String code = errorCode(exception.getMessage());
            // Only nearby_failed swaps the raw exception text for errorMessage's generic text;
            // known messages are passed through as they are.
            callback.error(code, code.equals("nearby_failed") ? errorMessage(code) : exception.getMessage(), null);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSIONS_REQUEST) return;

        // A null pending callback means the start was already cancelled by stopSession, so the
        // result is ignored.
        CallResult callback = pendingCallback;
        if (callback == null) return;

        SessionStart action = pendingPermissionAction;
        // Both fields are cleared before replying, so the same start cannot be resumed twice.
        pendingCallback = null;
        pendingPermissionAction = null;

        // An empty result array, as when the dialog is dismissed, leaves granted false and ends in
        // permission_denied.
        boolean granted = grantResults.length != 0;
        int index = 0;

        while (index < grantResults.length) {
            // A single refused permission fails the whole start.
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                callback.error(
                    "permission_denied",
                    "Autorisez les appareils à proximité dans les réglages pour jouer ensemble.",
                    null
                );
                return;
            }
            index++;
        }

        if (granted) {
            if (action != null) {
                try {
                    action.start();
                } catch (Exception exception) {
                    // A start that fails after permissions were granted tears the session down
                    // before the error is reported.
                    stopSession(null);
                    String errorCode = errorCode(exception.getMessage());
                    String message;

                    if (errorCode.equals("nearby_failed")) {
                        message = errorMessage(errorCode);
                    } else {
                        message = exception.getMessage();
                    }

                    callback.error(errorCode, message, null);
                }
            }
        } else {
            callback.error(
                "permission_denied",
                "Autorisez les appareils à proximité dans les réglages pour jouer ensemble.",
                null
            );
        }
    }

    /**
     * Checks Google Play services first, then requests only the missing runtime permissions for
     * the running SDK level; the start runs immediately or after the dialog. A non-zero
     * availability status is sent as the error details.
     */
    public final void ensurePermissions(CallResult callback, SessionStart action) {
        int status = PlayServicesAvailability.INSTANCE.check(this, PlayServicesVersion.MINIMUM);

        if (status != 0) {
            callback.error(
                "play_services_required",
                "Google Play services doit être installé et à jour pour jouer à proximité.",
                status
            );
            return;
        }

        ArrayList<String> requestedPermissions = new ArrayList<>();

        // Location permissions go up to SDK 32: coarse only up to 28, coarse and fine from 29 to
        // 32; from 33 no location permission is requested.
        if (Build.VERSION.SDK_INT <= 28) {
            requestedPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        } else if (Build.VERSION.SDK_INT <= 32) {
            String[] permissions = new String[] {
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
            };
            requestedPermissions.addAll(ArrayUtils.asList(permissions));
        }

        // From SDK 31 the three Bluetooth permissions are added, so SDK 31 or 32 asks for five
        // permissions in total.
        if (Build.VERSION.SDK_INT >= 31) {
            String[] permissions = new String[] {
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE"
            };
            requestedPermissions.addAll(ArrayUtils.asList(permissions));
        }

        if (Build.VERSION.SDK_INT >= 33) {
            requestedPermissions.add("android.permission.NEARBY_WIFI_DEVICES");
        }

        // Requested only when both the device and the app's target SDK are at least 37.
        if (Build.VERSION.SDK_INT >= 37 && getApplicationInfo().targetSdkVersion >= 37) {
            requestedPermissions.add("android.permission.ACCESS_LOCAL_NETWORK");
        }

        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : requestedPermissions) {
            // Only permissions not yet granted are requested.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // Fine location is always requested together with coarse, e.g. when only fine was still
        // missing.
        if (permissionsToRequest.contains("android.permission.ACCESS_FINE_LOCATION")
                && !permissionsToRequest.contains("android.permission.ACCESS_COARSE_LOCATION")) {
            permissionsToRequest.add("android.permission.ACCESS_COARSE_LOCATION");
        }

        if (permissionsToRequest.isEmpty()) {
            // Runs synchronously, so an exception here reaches handleCall's catch.
            action.start();
        } else {
            // Saved for onRequestPermissionsResult, which resumes or fails the start.
            pendingCallback = callback;
            pendingPermissionAction = action;
            requestPermissions(permissionsToRequest.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    public final ProximityClient client() {
        return (ProximityClient) clientProvider.get();
    }

    // Assigns a fresh token to the endpoint, dropping any state tied to the old one.
    public final long nextToken(String endpointId) {
        forgetEndpoint(endpointId);
        lastTokenId++;
        endpointTokens.put(endpointId, lastTokenId);
        return lastTokenId;
    }

    /**
     * Ends the current session; the reply to a stop call is held until stopIfIdle completes the
     * stop. Bumping the generation first sets every listener created earlier apart from those
     * created later.
     */
    public final void stopSession(CallResult completion) {
        if (completion != null) {
            pendingCallbacks.add(completion);
        }
        stopping = true;
        requestGeneration++;
        active = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A start still waiting on permissions is failed with search_cancelled rather than left
        // unanswered.
        if (pendingCallback != null) {
            pendingCallback.error(
                "search_cancelled",
                "La recherche a été annulée.",
                null
            );
        }

        pendingCallback = null;
        pendingPermissionAction = null;
        // A null token removes every callback and message, including all endpoint timeouts, so
        // clearing timeouts afterwards matches the handler's state.
        mainHandler.removeCallbacksAndMessages(null);
        timeouts.clear();

        client().stopAdvertising();
        client().stopDiscovery();
        client().stopAllEndpoints();

        pendingVerify.clear();
        verifyingEndpoints.clear();
        connectedEndpoints.clear();
        discoveredEndpoints.clear();
        pendingRequests.clear();
        endpointTokens.clear();
        pendingSends.clear();

        // Finishes now when no advertise task is outstanding; otherwise stopping stays true and
        // the stop completes on a later stopIfIdle call.
        stopIfIdle();
    }

    // Completes a pending stop once no advertise task is still running.
    public final void stopIfIdle() {
        if (!stopping || pendingAdvertiseTasks != 0) return;

        // The client stops are repeated here, after any outstanding advertise task has finished.
        client().stopAdvertising();
        client().stopDiscovery();
        client().stopAllEndpoints();
        stopping = false;

        // Lists are copied and cleared before the loops, so callbacks or actions that queue new
        // entries do not change the list being iterated.
        List<CallResult> callbackList = CollectionUtils.toList(pendingCallbacks);
        pendingCallbacks.clear();

        for (CallResult callback : callbackList) {
            callback.success(null);
        }

        List<PendingAction> actionList = CollectionUtils.toList(deferredActions);
        deferredActions.clear();

        // Deferred starts run after stopping is false, so handleCall processes them instead of
        // queuing them again.
        for (PendingAction action : actionList) {
            action.run();
        }
    }

    /**
     * Takes the endpoint out of both verification sets and cancels its timeout, if any.
     */
    public final void cancelPending(String endpointId) {
        pendingVerify.remove(endpointId);
        verifyingEndpoints.remove(endpointId);

        Runnable timeout = timeouts.remove(endpointId);
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
        }
    }

    public final void forgetEndpoint(String endpointId) {
        endpointTokens.remove(endpointId);

        // The iterator's remove is used because the keys are deleted while the key set is being
        // walked.
        Iterator<KeyValue> iterator = pendingSends.keySet().iterator();

        while (iterator.hasNext()) {
            KeyValue pair = iterator.next();
            if (Equality.areEqual(pair.first, endpointId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Success replies through SuccessReply; failure goes to a FailureListener given the generation
     * captured now, the error code and the optional cleanup, which is null for a rejected
     * verification.
     */
    public final void attachTask(
        PendingTask task,
        CallResult callback,
        String errorCode,
        PendingAction afterCallback
    ) {
        long generation = requestGeneration;
        SuccessReply reply = new SuccessReply(callback);

        UiExecutor executor = MainExecutors.MAIN;
        task.addSuccessListener(executor, new SuccessListener(reply));

        FailureListener errorCallback = new FailureListener(generation, this, afterCallback, callback, errorCode);
        task.addFailureListener(executor, errorCallback);
    }

    public final void attachAdvertiseTask(
        PendingTask task,
        CallResult callback,
        String errorCode,
        PendingAction afterCallback
    ) {
        // Counted before attaching, so a stop begun before the task completes waits for it.
        pendingAdvertiseTasks++;
        attachTask(task, callback, errorCode, afterCallback);

        CompletionListener finalCallback = new CompletionListener(this);
        UiExecutor executor = MainExecutors.MAIN;
        CompletionEntry completionEntry = new CompletionEntry(executor, finalCallback);

        // A completion entry is queued on the task's listener queue and dispatched, so
        // CompletionListener is told when the task ends, whatever the outcome.
        task.listenerQueue.enqueue(completionEntry);
        task.dispatch();
    }

    public final void emit(String eventType, KeyValue... data) {
        // The epoch is read now, not when the task runs, so the event keeps the session it was
        // raised in.
        long epoch = sessionEpoch;
        runOnUiThread(new EventTask(this, eventType, epoch, data, 2));
    }

    // Decodes a peer's name; returns null when it is empty, too long or not valid UTF-8.
    public static final String decodeName(MainActivity activity, byte[] bytes) {
        try {
            // Malformed or unmappable bytes make the decoder throw, which is caught and yields
            // null, as do an empty array, more than 80 bytes or an all-whitespace name.
            if (bytes.length != 0 && bytes.length <= MAX_SERVICE_NAME_BYTES) {
                CharsetDecoder decoder = Encodings.UTF_8.newDecoder();
                CodingErrorAction action = CodingErrorAction.REPORT;
                String decoded = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(bytes))
                        .toString();
                String trimmed = StringUtils.trim(decoded).toString();
                if (trimmed.length() != 0) {
                    return trimmed;
                }
            }
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Sends an error event whose code is derived from the message, e.g. "Connexion refusée ou
     * interrompue." gives connection_rejected; endpointId is added only when non-null.
     */
    public static final void emitError(MainActivity activity, String message, String endpointId) {
        KeyValue[] fields = new KeyValue[2];
        fields[0] = new KeyValue("message", message);
        String code = errorCode(message);
        fields[1] = new KeyValue("code", code);
        ArrayList<KeyValue> entries = new ArrayList<>(new ArrayCollection(0, fields));
        if (endpointId != null) {
            entries.add(new KeyValue("endpointId", endpointId));
        }
        activity.emit("error", entries.toArray(new KeyValue[0]));
    }

    /**
     * Returns the endpointId argument; when it is absent, Errors.fail is given a message that
     * errorCode maps to nearby_failed.
     */
    public static String readEndpointId(ChannelCall call) {
        Object endpointId = call.argument("endpointId");
        if (endpointId != null) {
            return (String) endpointId;
        }
        Errors.fail("Téléphone manquant.");
        return null;
    }

    /**
     * Trims the name argument and accepts it only when it is 1 to 80 UTF-8 bytes, e.g. "  Table  "
     * becomes "Table"; a missing, blank or 81-byte name goes to Errors.fail with the text
     * errorCode maps to invalid_name.
     */
    public static String readServiceName(ChannelCall call) {
        String raw = (String) call.argument("name");
        String trimmed = null;

        if (raw != null) {
            trimmed = StringUtils.trim(raw).toString();
        }

        if (trimmed == null) trimmed = "";

        boolean isValid = false;
        if (trimmed.length() > 0) {
            byte[] bytes = trimmed.getBytes(Encodings.UTF_8);
            isValid = bytes.length <= MAX_SERVICE_NAME_BYTES;
        }

        if (isValid) {
            return trimmed;
        }
        Errors.fail(
            "Le nom doit contenir entre 1 et 80 octets UTF-8."
        );
        return null;
    }

    /**
     * Gives user-facing text for the failure codes used by the task listeners; any other code,
     * nearby_failed included, gets the generic text.
     */
    public static String errorMessage(String code) {
        String message;
        switch (code) {
            case "send_failed":
                message = "Envoi impossible. La connexion a été interrompue ; recréez une table.";
                break;
            case "pairing_expired":
                message = "La demande d\u2019appairage a expiré.";
                break;
            case "table_unreachable":
                message = "La table est injoignable. Relance la recherche.";
                break;
            case "host_failed":
                message = "Impossible de créer la table. Active Bluetooth et Wi-Fi puis autorise les appareils à proximité.";
                break;
            case "discovery_failed":
                message = "Recherche impossible. Vérifie Bluetooth, Wi-Fi et les autorisations dans les réglages.";
                break;
            default:
                return "La connexion de proximité a échoué.";
        }
        return message;
    }

    /**
     * Maps exact message texts to error codes, so editing a message thrown elsewhere turns its
     * code into nearby_failed; a null message also gives nearby_failed.
     */
    public static String errorCode(String message) {
        if (message == null) return "nearby_failed";

        switch (message) {
            case "Une connexion est déjà en cours.": return "connection_pending";
            case "Connexion refusée ou interrompue.": return "connection_rejected";
            case "La vérification de connexion a expiré. Rejoignez à nouveau la table.":
            case "Cette vérification a expiré.": return "pairing_expired";
            case "Le téléphone n'est plus connecté.": return "not_connected";
            case "Le nom doit contenir entre 1 et 80 octets UTF-8.": return "invalid_name";
            case "Cette table n'est plus disponible.": return "table_unreachable";
            case "Le message dépasse la taille autorisée.": return "message_too_large";
            case "Message de jeu invalide.": return "message_invalid";
            case "Message de jeu non pris en charge.": return "message_unsupported";
            case "Quittez la table actuelle avant de recommencer.": return "session_active";
            case "Un message n'a pas pu être transmis. La connexion est fermée.": return "send_failed";
            default: return "nearby_failed";
        }
    }
}
