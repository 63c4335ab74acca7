/*
 * Sets up the start screen and the state the app's screens share. On create it scales the 1280 x
 * 800 design canvas to the display, derives four font sizes from the vertical scale, wires the
 * user and config buttons to screens started for a result, and starts and binds DataService. Once
 * bound, it registers its own DataService.Callback, which relays each connect, disconnect and data
 * event to every cppCallback in the static list. onDestroy closes the service, drops the callback,
 * then unbinds and stops it.
 */
package com.garvozo.ubiomacpa;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start screen. It holds the scale of the 1280 x 800 design canvas, the text sizes, the
 * settings and the current user that the other screens share, opens those screens, and runs
 * DataService, whose events it relays to the registered screens.
 */
public class DlgMenu extends AppCompatActivity {

    /**
     * Display pixels per design unit; a 1920 x 1200 display gives 1.5 x 1.5. Both stay 1 until
     * onCreate runs.
     */
    public static float m_xRateUI = 1, m_yRateUI = 1;
    public static float m_Fsmall, m_Fmedium, m_Flarge, m_Fxlarge;
    /**
     * Static so the other screens and the menu can read and set the same values; m_uAge is shown
     * with m_ui.userName once the user screen returns 9.
     */
    public static int m_beatSound, m_rptRelativ, m_uAge;
    public static boolean m_bUserOk;
    public static CUserList m_ui = new CUserList();

    /**
     * Request codes that tell the two screens' results apart in onActivityResult, where only
     * REQ_USER is acted on.
     */
    private static final int REQ_USER = 1, REQ_CONFIG = 2;

    /**
     * What a screen implements to hear the sensor: onTransferStatus gets 1 on connect and 0 on
     * disconnect, and onTransferData gets each packet with its length.
     */
    public interface cppCallback {
        void onTransferStatus(int type);
        void onTransferData(byte[] data, int len);
    }

    /**
     * Copy-on-write, so the service's thread can loop over the list while a screen registers or
     * unregisters on another thread; each loop sees a snapshot.
     */
    private static final List<cppCallback> m_callbacks = new CopyOnWriteArrayList<cppCallback>();

    /**
     * Adds a callback only once, so a screen that registers twice still hears each event once.
     */
    public static void registerCallback(cppCallback cb) {
        if (!m_callbacks.contains(cb)) m_callbacks.add(cb);
    }

    public static void unregisterCallback(cppCallback cb) {
        m_callbacks.remove(cb);
    }

    public static void do_messageBox(String msg, Context context) {
        new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }

    private TextView m_stsUser;
    /**
     * Null until binding completes and again after the service disconnects, so each use checks it
     * first.
     */
    private DataService m_service;

    // Runs on the thread of the service that heard the event.
    private final DataService.Callback m_dataCallback = new DataService.Callback() {
        public void onConnected(Context context) {
            // Screens hear the status before the task starts; m_service may still be null if the
            // event comes before binding finishes.
            for (cppCallback cb : m_callbacks) cb.onTransferStatus(1);
            if (m_service != null) m_service.startTask();
        }

        public void onDisconnected(Context context) {
            for (cppCallback cb : m_callbacks) cb.onTransferStatus(0);
        }

        public void onReceive(Context context, byte[] data, int len) {
            for (cppCallback cb : m_callbacks) cb.onTransferData(data, len);
        }
    };

    private final ServiceConnection m_connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            m_service = ((DataService.LocalBinder) binder).getService();
            // Hands the service this context and registers the relay before checking the
            // connection state.
            m_service.setContext(DlgMenu.this).registerCallback(m_dataCallback);
            Log.i("LOG", "(Menu) service bound, connected = " + m_service.isConnected());
            // Starts the task here as well, for a connection made before the relay was registered.
            if (m_service.isConnected()) m_service.startTask();
        }

        // Android calls this when the bound service is lost, not on unbindService.
        public void onServiceDisconnected(ComponentName name) {
            m_service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlg_menu);

        // On a 1280 x 800 display both rates come out as exactly 1, as MenuTest checks.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        m_xRateUI = dm.widthPixels / 1280f;
        m_yRateUI = dm.heightPixels / 800f;
        // Pixel sizes that fit the 38 (small), 60 (medium, large) and 80 (xlarge) unit high views.
        m_Fsmall = 20 * m_yRateUI;
        m_Fmedium = 24 * m_yRateUI;
        m_Flarge = 28 * m_yRateUI;
        m_Fxlarge = 44 * m_yRateUI;
        Log.i("LOG", "(Menu) DlgMenu started, rate = " + m_xRateUI + " x " + m_yRateUI);

        m_stsUser = findViewById(R.id.m_stsUser);
        findViewById(R.id.m_btnUser).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(DlgMenu.this, DlgUser.class), REQ_USER);
            }
        });
        findViewById(R.id.m_btnConfig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(DlgMenu.this, DlgConfig.class), REQ_CONFIG);
            }
        });

        // Started as well as bound, so onDestroy has to stop it as well as unbind it.
        Intent service = new Intent(this, DataService.class);
        startService(service);
        bindService(service, m_connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the user screen's confirm code; a cancel, which returns 1, leaves the status line
        // as it was.
        if (requestCode == REQ_USER && resultCode == 9) {
            m_stsUser.setText(getString(R.string.stsUser, m_ui.userName, m_uAge));
        }
    }

    @Override
    protected void onDestroy() {
        // Closes and unregisters the relay before unbinding, so service events stop reaching this
        // activity first.
        if (m_service != null) {
            m_service.close();
            m_service.unregisterCallback(m_dataCallback);
        }
        unbindService(m_connection);
        stopService(new Intent(this, DataService.class));
        super.onDestroy();
    }
}
