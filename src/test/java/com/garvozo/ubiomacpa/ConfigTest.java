/*
 * Robolectric tests of the config screen opened from the menu. They check which buttons start
 * selected, that OK returns 9 and writes both choices to config.txt in the app's external files
 * folder and to DlgMenu's statics, and that cancel returns 1 and changes neither. One test also
 * checks that a USB attach reaches the open screen through the menu's relay. The other checks that
 * a file with a comment, an unknown key and a repeated key loads the last value and is rewritten
 * with just the two keys.
 */
package com.garvozo.ubiomacpa;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowPulseSensor.class)
public class ConfigTest {

    /**
     * Robolectric only records the started intent, so the test builds DlgConfig from it and takes
     * it through its lifecycle.
     */
    private static DlgConfig openConfig(DlgMenu menu) {
        menu.findViewById(R.id.m_btnConfig).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DlgConfig.class, intent).setup().get();
    }

    /**
     * A button counts as selected when its image was created from gc50.
     */
    private static void assertSelected(DlgConfig config, int... ids) {
        for (int id : ids) {
            ImageButton button = config.findViewById(id);
            assertEquals(R.drawable.gc50, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * ShadowLog keeps every line logged under the tag LOG, so a status heard earlier in the test
     * still counts.
     */
    private static boolean heardStatus(int type) {
        return ShadowLog.getLogsForTag("LOG").stream().anyMatch(l -> l.msg.equals("(Config) status = " + type));
    }

    @Test
    public void chooseSaveReopenAndCancel() throws IOException {
        ActivityController<DlgMenu> controller = Start.launch(false);
        DlgMenu menu = controller.get();
        File file = new File(menu.getExternalFilesDir(null), "config.txt");

        DlgConfig config = openConfig(menu);
        // With no config file yet, both No buttons start selected.
        assertSelected(config, R.id.m_btnRelativNo, R.id.m_btnSoundNo);
        // An event of DataService reaches the open screen through DlgMenu.
        menu.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, ShadowPulseSensor.plugIn(menu)));
        // Runs the broadcast and anything it posts to the main looper before the log is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(heardStatus(1));

        config.findViewById(R.id.m_btnRelativYes).performClick();
        config.findViewById(R.id.m_btnSoundBeat).performClick();
        config.findViewById(R.id.m_btnOk).performClick();
        assertEquals(9, shadowOf(config).getResultCode());
        // Each key is written as "key =value" on its own line, rptRelativ first.
        assertEquals("rptRelativ =1\nbeatSound =2\n", read(file));
        assertEquals(1, DlgMenu.m_rptRelativ);
        assertEquals(2, DlgMenu.m_beatSound);

        // Reopening must show the saved choices; the new picks are then cancelled and must leave
        // the file and the statics unchanged.
        config = openConfig(menu);
        assertSelected(config, R.id.m_btnRelativYes, R.id.m_btnSoundBeat);
        config.findViewById(R.id.m_btnRelativNo).performClick();
        config.findViewById(R.id.m_btnSoundBeep).performClick();
        config.findViewById(R.id.m_btnCancel).performClick();
        assertEquals(1, shadowOf(config).getResultCode());
        assertEquals("rptRelativ =1\nbeatSound =2\n", read(file));
        assertEquals(1, DlgMenu.m_rptRelativ);
        assertEquals(2, DlgMenu.m_beatSound);
        Start.end(controller);
    }

    @Test
    public void configWithOtherLinesAndRepeatedKey() throws IOException {
        ActivityController<DlgMenu> controller = Start.launch(false);
        File file = new File(controller.get().getExternalFilesDir(null), "config.txt");
        // rptRelativ appears twice, so the later 1 must win; the comment line and volume are not
        // settings of this screen.
        Files.write(file.toPath(), "# saved\nrptRelativ =0\nvolume =7\nbeatSound =1\nrptRelativ =1\n".getBytes(StandardCharsets.UTF_8));

        DlgConfig config = openConfig(controller.get());
        assertSelected(config, R.id.m_btnRelativYes, R.id.m_btnSoundBeep);
        config.findViewById(R.id.m_btnOk).performClick();
        // OK rewrites only the two known keys, dropping the comment line and the unknown key.
        assertEquals("rptRelativ =1\nbeatSound =1\n", read(file));
        Start.end(controller);
    }
}
