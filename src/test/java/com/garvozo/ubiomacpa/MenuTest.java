/*
 * Robolectric test that the menu scales the design canvas to 1 x 1 on a 1280 x 800 screen, keeps
 * its font sizes in order, and starts the matching screen for a result from each of its two
 * buttons.
 */
package com.garvozo.ubiomacpa;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MenuTest {

    @Test
    public void menuStartsAndOpensBothScreens() {
        ActivityController<DlgMenu> controller = Start.launch(false);
        DlgMenu menu = controller.get();
        assertEquals(1f, DlgMenu.m_xRateUI, 0.001f);
        assertEquals(1f, DlgMenu.m_yRateUI, 0.001f);
        // m_Fsmall is 20 and m_Fxlarge 44 times the vertical scale, so the first must come out
        // smaller.
        assertTrue(DlgMenu.m_Fsmall > 0 && DlgMenu.m_Fsmall < DlgMenu.m_Fxlarge);

        menu.findViewById(R.id.m_btnUser).performClick();
        // Robolectric records the started intent instead of opening the screen; only its target
        // class is checked.
        Intent user = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(DlgUser.class.getName(), user.getComponent().getClassName());

        menu.findViewById(R.id.m_btnConfig).performClick();
        Intent config = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(DlgConfig.class.getName(), config.getComponent().getClassName());
        Start.end(controller);
    }
}
