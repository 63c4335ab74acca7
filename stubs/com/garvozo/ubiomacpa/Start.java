package com.garvozo.ubiomacpa;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here, with Robolectric as its host: it does Android's part and no more. It plugs
 * in the sensor stand-in (ShadowPulseSensor), creates DataService as Android would and hands its
 * binder to bindService, launches DlgMenu through its real lifecycle on a 1280x800 landscape
 * screen, prints the app's log, lets it run about a second and ends.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowPulseSensor.class)
public class Start {

    static ServiceController<DataService> service;

    /** Creates DataService, hands on its binder and launches DlgMenu, with or without the sensor. */
    static ActivityController<DlgMenu> launch(boolean sensor) {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        if (sensor) {
            ShadowPulseSensor.plugIn(app);
        }
        service = Robolectric.buildService(DataService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataService.class), service.get().onBind(null));
        ActivityController<DlgMenu> menu = Robolectric.buildActivity(DlgMenu.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** Ends DlgMenu and DataService as Android would. */
    static void end(ActivityController<DlgMenu> menu) {
        menu.pause().stop().destroy();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws InterruptedException {
        ActivityController<DlgMenu> menu = launch(true);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        end(menu);
    }
}
