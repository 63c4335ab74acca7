/*
 * Robolectric tests of the user screen. They write .ppg files laid out as CUserInfoX, open DlgUser
 * from the menu and check the user list, the header reader, picking a user, and the checks on OK
 * and cancel. The list must hold one row per distinct user and skip other files, and picking a row
 * must fill the fields and the sex buttons. OK must return 9, set DlgMenu's user, flag and age,
 * and update the menu's status line. Bad input must show its message and keep the screen open, and
 * cancel returns 1 with DlgMenu.m_bUserOk unchanged.
 */
package com.garvozo.ubiomacpa;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UserTest {

    /** Writes a .ppg file: 8 bytes, then the header in CUserInfoX's layout, then some data. */
    private static File writePpg(DlgMenu menu, String file, String name, int year, int sex, String phone) throws IOException {
        // 100 bytes hold the 8 leading bytes, the 64-byte header (two 20-byte texts and six ints)
        // and 28 zero bytes of trailing data.
        ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        b.position(8);
        // The name starts at 8 and the buffer jumps to 28, so what is left of its 20 bytes stays
        // NUL; the name must fit in 20 UTF-8 bytes, and 홍길동 takes 9.
        b.put(name.getBytes(StandardCharsets.UTF_8)).position(28);
        // Birth year, sex, apgAGE 40, apgTYPE 2, dummy 0 and avgHRV 55, each a 4-byte
        // little-endian int, ending at 52 where the 20-byte phone starts.
        b.putInt(year).putInt(sex).putInt(40).putInt(2).putInt(0).putInt(55);
        b.put(phone.getBytes(StandardCharsets.UTF_8));
        // Written to the work folder of the app's external files, which the list is expected to
        // show.
        File f = new File(menu.getExternalFilesDir("work"), file);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    private static DlgUser openUser(DlgMenu menu) {
        menu.findViewById(R.id.m_btnUser).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DlgUser.class, intent).setup().get();
    }

    /**
     * The resource a button's image was created from; gc50 marks the selected sex button and gb50
     * the other one.
     */
    private static int drawableOf(DlgUser user, int id) {
        return shadowOf(((ImageButton) user.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listPickAndConfirmUser() throws IOException {
        ActivityController<DlgMenu> controller = Start.launch(false);
        DlgMenu menu = controller.get();
        writePpg(menu, "lee_20260102.ppg", "lee", 1975, 2, "0109999");
        writePpg(menu, "kim_20260101.ppg", "kim", 1980, 1, "0101234");
        // Two files for the same user make one row, and notes.txt is not a .ppg file, so the list
        // must hold 2 rows.
        writePpg(menu, "kim_20260103.ppg", "kim", 1980, 1, "0101234");
        new File(menu.getExternalFilesDir("work"), "notes.txt").createNewFile();

        DlgUser user = openUser(menu);
        ListView list = user.findViewById(R.id.m_tblList);
        assertEquals(2, list.getAdapter().getCount());
        // Row text is name / year / Male or Female /phone, with no space before the phone.
        assertEquals("kim / 1980 / Male /0101234", list.getAdapter().getItem(0));
        assertEquals("lee / 1975 / Female /0109999", list.getAdapter().getItem(1));

        Button show = user.findViewById(R.id.m_btnShow);
        // The show button toggles the list between GONE and VISIBLE and reads Show while the list
        // is hidden.
        show.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Show", show.getText().toString());
        show.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());

        // Picking row 1 (lee, sex 2) fills the three fields and selects the female button.
        shadowOf(list).performItemClick(1);
        assertEquals("lee", ((EditText) user.findViewById(R.id.m_edtName)).getText().toString());
        assertEquals("1975", ((EditText) user.findViewById(R.id.m_edtBirth)).getText().toString());
        assertEquals("0109999", ((EditText) user.findViewById(R.id.m_edtPhone)).getText().toString());
        assertEquals(R.drawable.gb50, drawableOf(user, R.id.m_btnMale));
        assertEquals(R.drawable.gc50, drawableOf(user, R.id.m_btnFemale));

        user.findViewById(R.id.m_btnOk).performClick();
        assertEquals(9, shadowOf(user).getResultCode());
        assertTrue(user.isFinishing());
        assertTrue(DlgMenu.m_bUserOk);
        assertEquals("lee", DlgMenu.m_ui.userName);
        assertEquals(2, DlgMenu.m_ui.userSex);
        // The age counts whole years only: the current year minus the birth year, with the
        // birthday ignored.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1975, DlgMenu.m_uAge);

        // Hands result 9 back to the menu as Android would once the user screen finishes, so
        // onActivityResult updates the status line.
        shadowOf(menu).receiveResult(new Intent(menu, DlgUser.class), 9, null);
        String shown = ((TextView) menu.findViewById(R.id.m_stsUser)).getText().toString();
        assertTrue(shown, shown.contains("lee") && shown.contains(String.valueOf(DlgMenu.m_uAge)));
        Start.end(controller);
    }

    @Test
    public void headerIsReadInItsLayout() throws IOException {
        ActivityController<DlgMenu> controller = Start.launch(false);
        // A Korean name checks text that is longer in bytes than in characters, and the hyphenated
        // phone checks the last field; both must come back without their NUL padding.
        File f = writePpg(controller.get(), "x_1.ppg", "홍길동", 1990, 2, "010-5555");
        DlgUser user = openUser(controller.get());
        // Reads one file's header directly, without going through the list.
        CUserList header = user.do_LoadHeader(f.getAbsolutePath());
        assertEquals("홍길동", header.userName);
        assertEquals(1990, header.userAge);
        assertEquals(2, header.userSex);
        assertEquals("010-5555", header.userPhone);
        Start.end(controller);
    }

    @Test
    public void okChecksNameAndYearAndCancelChangesNothing() {
        ActivityController<DlgMenu> controller = Start.launch(false);
        // Set false first, so the last check shows that cancel left it alone and not merely that
        // no earlier code set it.
        DlgMenu.m_bUserOk = false;
        DlgUser user = openUser(controller.get());
        // No .ppg files are written in this test, so the list is empty.
        assertEquals(0, ((ListView) user.findViewById(R.id.m_tblList)).getAdapter().getCount());
        EditText name = user.findViewById(R.id.m_edtName);
        EditText birth = user.findViewById(R.id.m_edtBirth);
        View ok = user.findViewById(R.id.m_btnOk);

        // Each case breaks one rule (an empty name, a name with a special character, a three-digit
        // year), and each must show its own message.
        String[][] cases = {
                {"", "1980", user.getString(R.string.msgSelUser)},
                {"kim_a", "1980", user.getString(R.string.msgSpChar)},
                {"kim", "198", user.getString(R.string.msgBirth)},
        };
        for (String[] c : cases) {
            name.setText(c[0]);
            birth.setText(c[1]);
            ok.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[2], shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            // A failed check must keep the screen open.
            assertFalse(user.isFinishing());
        }

        // Cancel must return 1 and finish without confirming a user.
        user.findViewById(R.id.m_btnCancel).performClick();
        assertEquals(1, shadowOf(user).getResultCode());
        assertTrue(user.isFinishing());
        assertFalse(DlgMenu.m_bUserOk);
        Start.end(controller);
    }
}
