/*
 * Keeps a USB link to one device, matched by vendor and product ID, polls it from a background
 * thread and hands received samples to registered callbacks. onCreate registers the permission and
 * attach/detach receivers and calls connectUsb. connectUsb finds an interface with interrupt IN
 * and OUT endpoints and opens and claims it, or asks for permission so the permission receiver can
 * retry. The poll loop runs only while beginThread is true, which startTask sets before task
 * builds the thread. Each pass sends one request byte, reads a 64-byte reply and copies its
 * samples into the shared static hidData. Detach, close and releaseUsb change the state that ends
 * the loop.
 */
package com.garvozo.ubiomacpa;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class DataService extends Service {
    public DataService() {
        Log.i("LOG","(USB) DataService init");
    }

    private Context context;

    public DataService setContext(Context context) {
        this.context = context;
        return this;
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Local-only binder: a bound client calls getService and then uses the service object
     * directly, in the same process.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            // Return this instance of DataService so clients can call public methods
            return DataService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Action of the broadcast the system sends back after a permission request; mUsbReceiver
     * listens for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.garvozo.ubiomacpa.USB_PERMISSION";

    /**
     * The attach receiver and searchEndPoint accept a device only when both IDs match these
     * values.
     */
    private static final int targetVendorID = 1240;     //***Change here the VendorID of your device***
    private static final int targetProductID = 63;    //***Change here the ProductID of your device***
    /**
     * Kept across searches, so searchEndPoint scans the device list only while this is null;
     * releaseUsb clears it.
     */
    UsbDevice deviceFound = null;
    UsbInterface usbInterfaceFound = null;
    /**
     * The interface actually claimed, kept so releaseUsb can release it; usbInterfaceFound is only
     * the latest search result.
     */
    UsbInterface usbInterface;
    UsbEndpoint endpointIn=null;
    UsbEndpoint endpointOut=null;
    UsbDeviceConnection usbDeviceConnection;
    PendingIntent mPermissionIntent;

    /**
     * True only after claimInterface succeeded; the poll thread reads it, hence volatile.
     */
    private volatile boolean connected = false;
    private volatile Boolean closeRequested = new Boolean(false);
    private volatile boolean beginThread = false;
    private volatile Thread pollThread;
    byte[] readBytes = new byte[20];
    /**
     * One static buffer, overwritten on every poll and passed to callbacks, so a callback that
     * keeps samples after returning needs its own copy.
     */
    public static byte[] hidData = new byte[241];
    public static short dataResult;

    @Override
    public void onCreate() {
        super.onCreate();

        // A fixed request code with FLAG_UPDATE_CURRENT means repeated permission requests reuse
        // one PendingIntent. It is mutable so the system can add the device and granted extras.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        // From API 33 the three-argument registerReceiver with an export flag is used; both
        // branches register the same three broadcasts.
        if(Build.VERSION.SDK_INT >= 33) {
            // for Android 13
            registerReceiver(mUsbReceiver, filter, RECEIVER_EXPORTED);

            filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            registerReceiver(mUsbDeviceReceiver, filter, RECEIVER_EXPORTED);
            filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(mUsbDeviceReceiver, filter, RECEIVER_EXPORTED);
            Log.i("LOGchk","(USB) register2");
        }else {
            // for Android 5-12
            registerReceiver(mUsbReceiver, filter);

            filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            registerReceiver(mUsbDeviceReceiver, filter);
            filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(mUsbDeviceReceiver, filter);
            Log.i("LOGchk","(USB) register");
        }

        // No callback can be registered yet at this point, so this first connected or disconnected
        // notification reaches nobody.
        connectUsb();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we get killed, after returning from here, restart
        Toast.makeText(this, "Service start",
                Toast.LENGTH_SHORT).show();

        // Builds a new poll thread, but its loop exits at once unless startTask has already set
        // beginThread.
        task();
        Log.i("LOG", "(USB) task start");

        return START_STICKY;
    }

    /**
     * The thread runs while the device is connected, beginThread is true and it is still the
     * thread held in pollThread. Storing a new thread there makes any earlier one fail that check
     * and exit on its next pass.
     */
    private void task() {
        // Cleared so a thread started after close is not stopped on its first check.
        closeRequested = false;

        pollThread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[64];
                int count = 0;
                byte[] outBuffer = new byte[1];
                int timeOut = 1000;
                // poll request byte sent to the device
                outBuffer[0] = 55;
                //
                while (isConnected() && beginThread && pollThread == Thread.currentThread()) {

                    if (wasCloseRequested())
                        break;
                    try {
                        // About 50 ms between polls; an interrupt only prints the trace and the
                        // loop goes on.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Local copies, because releaseUsb on the receiver thread can null these
                    // fields mid-pass; a null connection ends the loop.
                    UsbDeviceConnection connection = usbDeviceConnection;
                    UsbEndpoint epOut = endpointOut, epIn = endpointIn;
                    if (connection == null)
                        break;
                    if (epOut != null) {
                        // Resends the request until bulkTransfer returns a non-negative count,
                        // each try waiting up to timeOut ms, or until close is requested.
                        do{
                            count = connection.bulkTransfer(epOut, outBuffer, outBuffer.length, timeOut);
                            if (wasCloseRequested())
                                break;
                        } while (count < 0);
                    }

                    if (epIn != null) {
                        // Reads up to 64 bytes, retrying on a negative result in the same way.
                        do {
                            count = connection.bulkTransfer(epIn, buffer, buffer.length, timeOut);
                            if (wasCloseRequested())
                                break;
                        } while (count < 0);
                        // first byte holds the number of 3-byte samples that follow
                        byte bufLen = buffer[0];
                        // buffer[0] is a signed byte, so a length above 127 reads negative and,
                        // like zero, skips the copy.
                        if (bufLen > 0) {
                            // never read past the received packet or the sample store
                            int maxCount = (Math.min(buffer.length - 1, hidData.length) / 3) * 3;
                            // Example: bufLen 5 gives count 15; bufLen 30 gives 90, capped to 63.
                            count = Math.min(bufLen * 3, maxCount);
                            Log.i("LOG", "(USB) thread data len =" + count  );
                            // The length byte is skipped, so buffer[1..count] lands in
                            // hidData[0..count-1].
                            for(int i=0; i<count; i++){
                                hidData[i] = buffer[i+1];
                            }

                            // Runs on the poll thread, so callbacks get onReceive off the main
                            // thread, with the context set through setContext.
                            notifyOnReceive(context,hidData,count);
                        }
                     }   //endpointIn
                }
            }
        });
        pollThread.start();
    }

    /**
     * Sets the flag before task so the new thread's loop condition holds; the device must already
     * be connected or the thread exits immediately.
     */
    public void startTask(){
        beginThread = true;
        task();
    }

    /**
     * Only clears the flag; the thread stops at its next loop-condition check.
     */
    public void stopTask(){
        beginThread = false;
    }


    /**
     * Unlike stopTask, also sets closeRequested, which the poll thread checks inside its transfer
     * retry loops as well as at the top of each pass.
     */
    public void close() {
        beginThread = false;
        synchronized (closeRequested) {
            closeRequested = true;

        }
    }

    private boolean wasCloseRequested() {
        boolean closeRequestedLocal;
        synchronized(closeRequested){
            closeRequestedLocal = closeRequested;
        }
        return closeRequestedLocal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receivers added in onCreate, then drops the connection; clearing
        // connected there also ends a running poll loop.
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(mUsbDeviceReceiver);
        releaseUsb();
        closeRequested = false;
        Toast.makeText(this, "Service stopped",
                Toast.LENGTH_SHORT).show();
    }

    public boolean isConnected() {
        return connected;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("LOGchk","(USB) Receiver = " + action);
            // Only a grant that carries a device reconnects; connectUsb works from deviceFound,
            // kept from before the request, so the extra device is only checked for null and
            // logged.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.i("LOGchk","(USB) permission attach = " + device.getProductName());
                            connectUsb();
                        }
                    }
                    else {
                        Log.i("LOGchk","(USB) permission denied device = " + (device != null ? device.getProductName() : null));
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mUsbDeviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Only the sensor is taken from the broadcast, and searchEndPoint then skips its
                // vendor/product scan.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || device.getVendorId() != targetVendorID || device.getProductId() != targetProductID)
                    return;
                deviceFound = device;
                Log.i("LOGchk","(USB) attach found(1) " + deviceFound.getProductName() );
                // If permission is not held yet, setupUsbComm requests it and the connection
                // completes later in mUsbReceiver.
                connectUsb();
                Log.i("LOGchk","(USB) attach (2) = " + isConnected());
             }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the sensor's own detach disconnects it.
                if (device != null && device.equals(deviceFound)) {
                    // Callbacks are told first, close stops the poll thread's loops, then
                    // releaseUsb closes the connection. The context passed is this receiver's
                    // parameter, not the service field.
                    notifyOnDisconnected(context);
                    close();
                    releaseUsb();
                    Log.i("LOGchk","(USB) release =" + usbInterface );
                }
            }
        }
    };

    /**
     * Shared by onCreate and both receivers: find endpoints, open and claim, then report the
     * outcome. setupUsbComm's return value is unused; connected alone decides which notification
     * is sent.
     */
    private void connectUsb() {
        Log.i("LOGchk","(USB) connectUsb0");
        searchEndPoint();
        if (usbInterfaceFound != null) {
                setupUsbComm();
        }
        Log.i("LOGchk","(USB) connectUsb1");
        if (isConnected()) {
            notifyOnConnected(context);
            Log.i("LOGchk","(USB) connectUsb2");
        } else {
            notifyOnDisconnected(context);
        }
    }

    /**
     * Releases the interface before closing the connection it belongs to, then clears all device
     * state so the next connectUsb starts with a fresh device-list scan.
     */
    private void releaseUsb() {
        if (usbDeviceConnection != null) {
            if (usbInterface != null) {
                usbDeviceConnection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
        deviceFound = null;
        usbInterfaceFound = null;
        endpointIn = null;
        endpointOut = null;
        connected = false;
    }


    private void searchEndPoint() {
        //
        usbInterfaceFound = null;
        endpointOut = null;
        endpointIn = null;

        if(deviceFound == null) {  //force find device
            Log.i("LOGchk", "(USB) searchEndPoint device null(1) ");
            //
            HashMap<String, UsbDevice> deviceList;

            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            deviceList = manager.getDeviceList();

            Iterator<Map.Entry<String, UsbDevice>> it = deviceList.entrySet().iterator();

            // No break on a match, so with several matching devices the last one iterated is kept.
            while (it.hasNext()) {
                Map.Entry<String, UsbDevice> mapElement = it.next();

                UsbDevice device = mapElement.getValue();

                if (device.getVendorId() == targetVendorID) {
                    if (device.getProductId() == targetProductID) {
                        deviceFound = device;
                    }
                }

            }
        }

        if(deviceFound != null) {

            // No break here either, so the last interface that has both endpoints wins.
            for (int i = 0; i < deviceFound.getInterfaceCount(); i++) {
                //
                UsbInterface usbif = deviceFound.getInterface(i);
                Log.i("LOGchk", "(USB) searchEndPoint getInterface(2) ");
                //
                int endpointCount = usbif.getEndpointCount();
                // Only interrupt endpoints count; others on the interface are ignored, and the
                // last interrupt endpoint of each direction is taken.
                if (endpointCount >= 2){
                    UsbEndpoint epOUT = null;
                    UsbEndpoint epIN = null;
                    for (int j=0; j<endpointCount; j++)
                        if(usbif.getEndpoint(j).getType()== UsbConstants.USB_ENDPOINT_XFER_INT){
                            if(usbif.getEndpoint(j).getDirection()== UsbConstants.USB_DIR_OUT) {
                                epOUT = usbif.getEndpoint(j);
                            } else if(usbif.getEndpoint(j).getDirection()== UsbConstants.USB_DIR_IN) {
                                epIN = usbif.getEndpoint(j);
                            }
                        }
                    if( (epOUT!=null)&&(epIN!=null) ) {
                        usbInterfaceFound = usbif;
                        endpointOut = epOUT;
                        endpointIn = epIN;
                        Log.i("LOGchk", "(USB) searchEndPoint getInterface(3) ");
                    }
                }
            }
        }
    }

    /**
     * Opens deviceFound and claims usbInterfaceFound, setting connected from the claim result.
     * When openDevice returns null, a permission request is sent with mPermissionIntent, and
     * mUsbReceiver calls connectUsb again on the reply.
     */
    private boolean setupUsbComm() {

        boolean claimed = false;
        final UsbManager manager;

        //
        manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        this.usbDeviceConnection = manager.openDevice(this.deviceFound);

        Log.i("LOGchk", "(USB) setupComm (1) = usbDeviceConnection = " + this.usbDeviceConnection );

        if (this.usbDeviceConnection != null) {
            // force true lets the claim disconnect a kernel driver bound to the interface.
            claimed = this.usbDeviceConnection.claimInterface(this.usbInterfaceFound, true);
            this.usbInterface = this.usbInterfaceFound;
            connected = claimed;
            Log.i("LOGchk", "(USB) setupComm (2) = claimInterface = " + this.usbDeviceConnection );
        } else {
            Log.i("LOGchk", "(USB) setupComm (3) = requestPermission" );
            manager.requestPermission(this.deviceFound, mPermissionIntent);
        }

        return claimed;
    }

    /**
     * Weak keys: the service does not keep a callback alive, and an entry vanishes once its
     * callback is collected, even without unregister. Values are unused.
     */
    private WeakHashMap<Callback, Object> callbacks = new WeakHashMap<Callback, Object>();

    /**
     * Ignores null and repeat registrations and returns this for chaining. It holds the same
     * service lock as the notify methods, so registration never changes the map during their
     * iteration.
     */
    public synchronized DataService registerCallback(Callback cb) {
        if (!this.callbacks.containsKey(cb) && cb != null) {
            this.callbacks.put(cb, null);
        }
        return this;
    }

    public synchronized DataService unregisterCallback(Callback cb) {
        if (this.callbacks.containsKey(cb) && cb != null) {
            this.callbacks.remove(cb);
        }
        return this;
    }

    /**
     * Runs on whichever thread calls connectUsb or the detach receiver; while a callback runs,
     * registration and other notifications wait on the lock.
     */
    private synchronized void notifyOnConnected(Context context) {
        for (Callback cb : callbacks.keySet()) {
            if (cb != null)
                cb.onConnected( context );
        }
    }

    private synchronized void notifyOnDisconnected(Context context) {
        for (Callback cb : callbacks.keySet()) {
            if (cb != null)
                cb.onDisconnected( context );
        }
    }

    /**
     * Public, so other code can also push data to every registered callback; len is the number of
     * valid bytes at the start of data.
     */
    public synchronized void notifyOnReceive(Context context, byte[] data,int len) {
        for (Callback cb : callbacks.keySet()) {
            if (cb != null)
                cb.onReceive( context, data, len );
        }
    }

    /**
     * For onReceive from the poll thread, data is the shared hidData array and is valid for len
     * bytes until the next poll.
     */
    public interface Callback {
        void onConnected(Context context);
        void onDisconnected(Context context);
        void onReceive(Context context, byte[] data, int len);
    }

}
