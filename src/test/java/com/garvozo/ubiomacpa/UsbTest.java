/*
 * Robolectric tests of the path from the USB sensor through DataService and DlgMenu's relay to a
 * registered cppCallback, with ShadowPulseSensor answering each poll with counter-numbered
 * samples. They check that an attach connects and streams samples in order, that another device's
 * attach and detach leave the stream alone, and that a detach releases the interface and stops the
 * data. Others check that a late permission answer connects nothing, that a second startTask
 * leaves one sending thread, that nothing connects after destroy, and which packet headers are
 * passed on.
 */
package com.garvozo.ubiomacpa;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowPulseSensor.class)
public class UsbTest {

    /** What a registered screen hears: statuses, packet lengths and the samples in order. */
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> lengths = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> samples = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Every distinct thread that delivered data; a single entry means a single sampling loop.
     */
    private final Set<Thread> senders = Collections.synchronizedSet(new HashSet<Thread>());
    private final DlgMenu.cppCallback screen = new DlgMenu.cppCallback() {
        public void onTransferStatus(int type) {
            statuses.add(type);
        }

        public void onTransferData(byte[] data, int len) {
            lengths.add(len);
            senders.add(Thread.currentThread());
            // Reads the data as 3-byte big-endian samples from index 0, so bytes 0, 1, 2 give 258;
            // the i + 2 < len bound drops a trailing partial sample.
            for (int i = 0; i + 2 < len; i += 3) {
                samples.add((data[i] & 0xFF) << 16 | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF));
            }
        }
    };

    @After
    public void reset() {
        // Statics outlive a test, so the callback and the packet size are set back before the next
        // test.
        DlgMenu.unregisterCallback(screen);
        ShadowPulseSensor.samplesPerPacket = 3;
    }

    /**
     * Sleeps in 20 ms steps and runs the main looper each time, so work posted there runs while
     * the sampling thread keeps sending.
     */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns only after the main looper has run, so receivers have already handled the intent.
     */
    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachStreamsSamplesInOrderAndDetachEndsIt() throws InterruptedException {
        ActivityController<DlgMenu> menu = Start.launch(false);
        DlgMenu.registerCallback(screen);
        // Launched without the sensor, so nothing is connected before the attach.
        assertFalse(Start.service.get().isConnected());

        UsbDevice device = ShadowPulseSensor.plugIn(RuntimeEnvironment.getApplication());
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        run(500);
        assertEquals(Integer.valueOf(1), statuses.get(0));
        // At 3 samples a packet, 6 means at least two packets; each sample must be one more than
        // the last, so none is lost, repeated or reordered.
        assertTrue(samples.size() >= 6);
        for (int i = 1; i < samples.size(); i++) {
            assertEquals(samples.get(i - 1) + 1, (int) samples.get(i));
        }

        // The shadow behind the service's connection tells whether the sensor's interface is held.
        ShadowPulseSensor sensor = Shadow.extract(Start.service.get().usbDeviceConnection);
        assertTrue(sensor.isClaimed());
        // Another device coming and going leaves the sensor's stream alone.
        UsbDevice keyboard = ShadowPulseSensor.device("/dev/bus/usb/001/003", 1133, 49948);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, keyboard);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, keyboard);
        int before = samples.size();
        run(300);
        assertTrue(samples.size() > before);
        assertTrue(sensor.isClaimed());
        assertEquals(Integer.valueOf(1), statuses.get(statuses.size() - 1));

        // A detach must release the interface and report 0 at once; 150 ms lets any packet already
        // in flight land, and after that the count must not move.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertFalse(sensor.isClaimed());
        assertEquals(Integer.valueOf(0), statuses.get(statuses.size() - 1));
        run(150);
        int heard = samples.size();
        run(300);
        assertEquals(heard, samples.size());

        // Re-attaching the same device must connect and stream again.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        run(300);
        assertEquals(Integer.valueOf(1), statuses.get(statuses.size() - 1));
        assertTrue(samples.size() > heard);
        Start.end(menu);
    }

    /** The system's answer to a permission request, sent through the service's PendingIntent. */
    private static void answerPermission(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        // Sent through the service's own PendingIntent, the way the system answers a permission
        // request.
        Start.service.get().mPermissionIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionConnectsAndLateAnswersAreHarmless() throws Exception {
        ActivityController<DlgMenu> menu = Start.launch(false);
        DlgMenu.registerCallback(screen);
        UsbDevice device = ShadowPulseSensor.plugIn(RuntimeEnvironment.getApplication());
        // A granted answer for a plugged-in sensor connects it, and samples start.
        answerPermission(device, true);
        run(300);
        assertTrue(Start.service.get().isConnected());
        assertFalse(samples.isEmpty());

        // Unplugged before the user answered: the answer finds no device and connects nothing.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        answerPermission(device, true);
        // A grant and then a refusal both arrive after the unplug, and neither may connect.
        answerPermission(device, false);
        assertFalse(Start.service.get().isConnected());
        Start.end(menu);
    }

    @Test
    public void oneSamplerAtATimeAndNoneAfterDestroy() throws InterruptedException {
        // Launched with the sensor already plugged in and permitted, so data flows without an
        // attach broadcast.
        ActivityController<DlgMenu> menu = Start.launch(true);
        DlgMenu.registerCallback(screen);
        run(200);
        // A second startTask while one is running. The senders set is cleared afterwards, so only
        // threads still sending count, and exactly one may remain.
        Start.service.get().startTask();
        run(200);
        senders.clear();
        run(400);
        assertEquals(1, senders.size());

        UsbDevice device = Start.service.get().deviceFound;
        // After the menu and service are destroyed, an attach must open no connection.
        Start.end(menu);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        assertNull(Start.service.get().usbDeviceConnection);
    }

    @Test
    public void packetHeaderRules() throws InterruptedException {
        // Packets announcing 0 samples, and then 200, which cannot fit in a 64-byte packet, must
        // reach no screen.
        ShadowPulseSensor.samplesPerPacket = 0;
        ActivityController<DlgMenu> menu = Start.launch(true);
        DlgMenu.registerCallback(screen);
        run(300);
        ShadowPulseSensor.samplesPerPacket = 200;
        run(300);
        assertTrue(lengths.isEmpty());

        // With a 64-byte read, the shadow cuts 30 samples (90 bytes) to the 63 bytes after the
        // header byte, and 63 is the length the screen must get.
        ShadowPulseSensor.samplesPerPacket = 30;
        run(300);
        assertFalse(lengths.isEmpty());
        assertEquals(Integer.valueOf(63), lengths.get(0));
        Start.end(menu);
    }
}
