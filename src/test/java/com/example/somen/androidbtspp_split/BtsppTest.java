/*
 * Drives btspp through its public calls and checks results only through Robolectric: toasts, the
 * Log entries the UnityPlayer stub writes, shadow sockets, and private fields read by reflection.
 * Each test starts with a fresh activity set as Unity's current one and one bonded device, HC-06,
 * and @After pauses whatever plug-in is in the plugin field. The plug-in works on its own threads,
 * so every check after a connect goes through waitFor.
 */
package com.example.somen.androidbtspp_split;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Calls btspp as Unity does; Robolectric's Bluetooth shadows play the remote device. */
@RunWith(RobolectricTestRunner.class)
public class BtsppTest {
    private Activity activity;
    private BluetoothDevice device;
    private btspp plugin;

    @Before
    public void bondDevice() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        device = named("00:11:22:33:44:55", "HC-06");
        // runAsClient("HC-06") in the tests finds its device in this one-element bonded set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void stopClient() {
        if (plugin != null) {
            plugin.pause();
        }
    }

    @Test
    public void startWithoutBluetoothShowsToastAndFinishes() {
        // With no adapter support, the constructor itself is expected to show the toast and finish
        // the activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        plugin = new btspp("BTManager", "OnReceive", "client");
        assertEquals("Bluetoothをサポートしていません", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceListJoinsBondedNamesInOrder() {
        plugin = new btspp("BTManager", "OnReceive", "client");
        // A LinkedHashSet fixes the order, so the expected string lists the names joined by commas
        // in bonded order; an empty set must give an empty string.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new LinkedHashSet<>(Arrays.asList(device, named("66:77:88:99:AA:BB", "Other"))));
        assertEquals("HC-06,Other", plugin.getDeviceList());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        assertEquals("", plugin.getDeviceList());
    }

    @Test
    public void clientDeliversDeviceTextToUnityAfterAFailedConnect() throws Exception {
        // The plug-in receives this already closed socket, so its connect fails and it logs the
        // retry message awaited below.
        clientSocket().close(); // the first attempt is refused
        plugin = new btspp("BTManager", "OnReceive", "client");
        plugin.runAsClient("HC-06");
        waitFor(() -> logged("btspp", "Disconnected. Retrying..."));
        ShadowBluetoothDevice.reset(); // the device offers a fresh socket
        shadowOf(clientSocket()).getInputStreamFeeder().write("ping".getBytes(UTF_8));
        waitFor(() -> logged("UnityPlayer", "BTManager.OnReceive: ping"));
    }

    @Test
    public void nothingStartsForUnknownNameOrOtherRole() {
        plugin = new btspp("BTManager", "OnReceive", "client");
        plugin.runAsClient("Nobody");
        plugin.runAsServer();
        btspp server = new btspp("BTManager", "OnReceive", "server");
        server.runAsClient("HC-06");
        // Null fields mean no thread was made for an unknown name, for a client plug-in asked to
        // serve, or for a server plug-in asked to connect.
        assertNull(ReflectionHelpers.getField(plugin, "btClientThread"));
        assertNull(ReflectionHelpers.getField(plugin, "btServerThread"));
        assertNull(ReflectionHelpers.getField(server, "btClientThread"));
    }

    @Test
    public void serverListensOnSetUuidAndDeliversUtf8Text() throws Exception {
        plugin = new btspp("BTManager", "OnReceive", "server");
        UUID uuid = UUID.randomUUID();
        plugin.setBtUuid(uuid.toString());
        // The check below expects the earlier UUID, so an unparsable string must leave it
        // unchanged.
        plugin.setBtUuid("not a uuid");
        plugin.runAsServer();
        btspp.BTServerThread thread = ReflectionHelpers.getField(plugin, "btServerThread");
        BluetoothServerSocket[] listening = new BluetoothServerSocket[1];
        // A one-element array lets the lambda hand out the socket once the server thread has
        // opened it.
        waitFor(() -> (listening[0] = thread.bluetoothServerSocket) != null);
        // Reads the framework's internal socket behind the server socket to confirm it listens on
        // the UUID set above.
        Object rfcomm = ReflectionHelpers.getField(listening[0], "mSocket");
        assertEquals(new ParcelUuid(uuid), ReflectionHelpers.getField(rfcomm, "mUuid"));

        // Completes the pending accept with a socket linked to the bonded device.
        BluetoothSocket socket = shadowOf(listening[0]).deviceConnected(device);
        shadowOf(socket).getInputStreamFeeder().write("こんにちは".getBytes(UTF_8));
        waitFor(() -> logged("UnityPlayer", "BTManager.OnReceive: こんにちは"));
        plugin.pause();
        waitFor(() -> !thread.isAlive());
    }

    @Test
    public void sendWritesToConnectionOnlyOnceConnected() throws Exception {
        plugin = new btspp("BTManager", "OnReceive", "client");
        // Sent before any connection; the single read below expects exactly "hello", so none of
        // this may reach the device.
        plugin.send("early");
        plugin.runAsClient("HC-06");
        // A non-null outputStream field marks the connection as ready to write.
        waitFor(() -> ReflectionHelpers.getField(plugin, "outputStream") != null);
        plugin.send("hello");
        PipedInputStream sink = shadowOf(clientSocket()).getOutputStreamSink();
        waitFor(() -> sink.available() > 0);
        byte[] got = new byte[64];
        int n = sink.read(got);
        assertEquals("hello", new String(got, 0, n, UTF_8));
    }

    @Test
    public void pausedClientClosesAndResumeReconnectsToChosenDevice() throws Exception {
        plugin = new btspp("BTManager", "OnReceive", "client");
        plugin.setRecieveThreadWaitTimeMillisecond(0);
        plugin.resume("client"); // no device chosen yet
        // Without a device chosen through runAsClient, resume creates no client thread.
        assertNull(ReflectionHelpers.getField(plugin, "btClientThread"));
        plugin.runAsClient("HC-06");
        BluetoothSocket first = clientSocket();
        waitFor(first::isConnected);
        // Kept so its end can be awaited after pause.
        Thread thread = ReflectionHelpers.getField(plugin, "btClientThread");
        plugin.pause();
        waitFor(() -> !thread.isAlive());
        assertFalse(first.isConnected());

        ShadowBluetoothDevice.reset(); // the device offers a fresh socket
        // Resume reconnects to HC-06, chosen by the earlier runAsClient, using the fresh socket.
        plugin.resume("client");
        waitFor(() -> clientSocket().isConnected());
    }

    private static BluetoothDevice named(String address, String name) {
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance(address);
        shadowOf(bonded).setName(name);
        return bonded;
    }

    private BluetoothSocket clientSocket() throws IOException {
        // The shadow device returns the socket the plug-in holds, whatever the UUID, until
        // ShadowBluetoothDevice.reset.
        return device.createRfcommSocketToServiceRecord(null);
    }

    private static boolean logged(String tag, String message) {
        // Only an exact match on the whole message counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    /**
     * Polls every 10 ms; an exception from the condition propagates, and after 20 s the assertion
     * fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
