/*
 * Runs a screen where the user types or picks a person's name, four-digit birth year, phone and
 * sex, then writes them into DlgMenu's shared fields and closes with result 9, or closes with
 * result 1 on cancel. onCreate finds the views, scales them through do_position, and loads the
 * pick list from .ppg files in the app's external "work" folder through do_LoadUserList and
 * do_LoadHeader. It then fills the ListView through CUserAdapter. Tapping a row copies that record
 * into the edit fields and the sex buttons. A global layout listener pads and scrolls the root
 * ScrollView while the soft keyboard is open, and a touch override hides the keyboard on taps
 * outside the focused field.
 */
package com.garvozo.ubiomacpa;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class DlgUser extends AppCompatActivity {

    private ScrollView m_rootView;
    private ImageView m_imgUser;
    private ImageView m_pcb;
    private Button m_btnOk;
    private Button m_btnCancel;
    private Button m_btnShow;
    private ImageButton m_btnMale;
    private ImageButton m_btnFemale;
    private TextView m_stsTitle;
    private TextView m_stsSub;
    private TextView m_stsList;
    private TextView m_stsName;
    private TextView m_stsBirth;
    private TextView m_stsPhone;
    private TextView m_stsSex;
    private EditText m_edtName;
    private EditText m_edtBirth;
    private EditText m_edtPhone;
    private ListView m_tblList;
    private TextView m_stsMale;
    private TextView m_stsFemale;
    Drawable gc50;
    Drawable gb50;

    private CUserAdapter userAdapter;
    /**
     * Deduplicated, sorted records whose order matches m_rowUser, so a tapped row index picks its
     * record straight from here.
     */
    private LinkedList<CUserList> m_pList = new LinkedList<CUserList>();
    /**
     * Scratch list holding every parsed header before sorting and dedup; it is cleared at the
     * start of each load.
     */
    private LinkedList<CUserList> m_pListTemp = new LinkedList<CUserList>();
    private ArrayList<String>   m_rowUser;

    /**
     * True while the list is visible; m_btnShow flips it, and the button label names the opposite
     * action.
     */
    private boolean m_bShow = true;
    /**
     * Selected sex, 1 for the male button and 2 for the female one; it starts at 1 and is the
     * value OK stores.
     */
    private int m_nSex = 1;

    /**
     * Marks that keypadListener was added, so onDestroy removes it only in that case.
     */
    private boolean _keyboardListenersAttached = false;


    /**
     * Hides the soft keyboard and drops focus when a touch lands outside the focused view's
     * visible rectangle, for example a tap on the list while the name is being edited. The event
     * is still passed to super afterwards, so the tapped view receives it as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View current= getCurrentFocus();
        if (current != null) {
            Rect r = new Rect();
            current.getGlobalVisibleRect(r);
            if (!r.contains((int) event.getX(), (int) event.getY())) { //if outside focused view, hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
                current.clearFocus();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlg_user);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The listener goes on the root view before any keyboard can appear, and onDestroy removes
        // it again.
        if (!_keyboardListenersAttached) {
            m_rootView = findViewById(R.id.m_rootView);
            m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(keypadListener);
            _keyboardListenersAttached = true;
        }

        m_pcb = findViewById(R.id.m_pcb);
        m_imgUser = findViewById(R.id.m_imgUser);
        m_btnOk = findViewById(R.id.m_btnOk);
        m_btnCancel = findViewById(R.id.m_btnCancel);
        m_btnShow = findViewById(R.id.m_btnShow);
        m_btnMale = findViewById(R.id.m_btnMale);
        m_btnFemale = findViewById(R.id.m_btnFemale);
        m_stsTitle = findViewById(R.id.m_stsTitle);
        m_stsSub = findViewById(R.id.m_stsSub);
        m_stsList = findViewById(R.id.m_stsList);
        m_stsName = findViewById(R.id.m_stsName);
        m_stsBirth = findViewById(R.id.m_stsBirth);
        m_stsPhone = findViewById(R.id.m_stsPhone);
        m_stsSex = findViewById(R.id.m_stsSex);
        m_edtName = findViewById(R.id.m_edtName);
        m_edtBirth = findViewById(R.id.m_edtBirth);
        m_edtPhone = findViewById(R.id.m_edtPhone);
        m_tblList = findViewById(R.id.m_tblList);
        m_stsMale = findViewById(R.id.m_stsMale);
        m_stsFemale = findViewById(R.id.m_stsFemale);

        gc50 = getResources().getDrawable(R.drawable.xgc50, null);
        gb50 = getResources().getDrawable(R.drawable.xgb50, null);

        // Runs after every findViewById above, because do_position skips any view that is still
        // null.
        do_position( );

        m_imgUser.setImageResource(R.drawable.user);
        // The list starts shown, so the toggle button first offers to hide it.
        m_bShow = true;
        m_btnShow.setText(R.string.btnHide);

        m_btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_bShow == false) {
                    m_bShow = true;
                    m_btnShow.setText(R.string.btnHide);
                    m_tblList.setVisibility(View.VISIBLE);
                }
                else {
                    m_bShow = false;
                    m_btnShow.setText(R.string.btnShow);
                    m_tblList.setVisibility(View.GONE);
                }
            }
        });

        m_btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order; each failure shows a message and returns, leaving the
                // screen open, and the result is set only when all of them pass.
                if (m_edtName.getText().length() == 0) {
                    DlgMenu.do_messageBox(getString(R.string.msgSelUser), DlgUser.this);
                    return;
                }

                // Names holding any character from do_CheckSpecialChar's set are refused. The name
                // is written to DlgMenu.m_ui before the birth check, so a later failure leaves
                // that name already stored.
                if (do_CheckSpecialChar(m_edtName.getText().toString())) {
                    DlgMenu.do_messageBox(getString(R.string.msgSpChar), DlgUser.this);
                    return;
                }
                else
                    DlgMenu.m_ui.userName = m_edtName.getText().toString();
                // The birth field must hold exactly four characters. Its number is stored as
                // userAge, and DlgMenu.m_uAge gets the current year minus it, so 1980 entered in
                // year Y gives Y minus 1980.
                if (m_edtBirth.getText().length() != 4) {
                    DlgMenu.do_messageBox(getString(R.string.msgBirth), DlgUser.this);
                    return;
                }
                else {
                    DlgMenu.m_ui.userAge = Integer.parseInt(m_edtBirth.getText().toString());
                    DlgMenu.m_uAge = (Calendar.getInstance().get(Calendar.YEAR) - DlgMenu.m_ui.userAge);
                }

                DlgMenu.m_ui.userPhone = m_edtPhone.getText().toString();
                DlgMenu.m_ui.userSex = m_nSex;

                // The flag and result code 9 tell the caller the data was accepted; cancel returns
                // 1 and writes nothing to DlgMenu.
                DlgMenu.m_bUserOk = true;

                setResult(9);
                finish();
            }
        });

        m_btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });

        m_btnMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts only when female is chosen, swapping the two images so gc50 marks the
                // selected button and gb50 the other one.
                if (m_nSex == 2) {
                    m_btnMale.setImageResource(R.drawable.gc50);
                    m_btnFemale.setImageResource(R.drawable.gb50);
                    m_nSex = 1;
                }
            }
        });

        m_btnFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the male handler and switches to 2 only from 1.
                if (m_nSex == 1) {
                    m_btnMale.setImageResource(R.drawable.gb50);
                    m_btnFemale.setImageResource(R.drawable.gc50);
                    m_nSex = 2;
                }
            }
        });

        // m_pList must be loaded before the rows are built below; row i is formatted from element
        // i of m_pList, which keeps list positions aligned for the click handler.
        do_LoadUserList();

        CUserList table;
        m_rowUser = new ArrayList<String>();

        for (int i = 0; i < m_pList.size(); i++) {
            table = m_pList.get(i);
            // Row text, e.g. name kim, value 1980, sex 1 and phone 555 gives "kim / 1980 / " plus
            // the male label, then " /555", with no space before the phone.
            String str = String.format("%s / %d / %s /%s",
                    table.userName, table.userAge, getString(table.userSex == 1 ? R.string.stsMale : R.string.stsFemale), table.userPhone);
            m_rowUser.add(str);
        }

        userAdapter = new CUserAdapter(DlgUser.this, m_rowUser);
        m_tblList.setAdapter(userAdapter);

        m_tblList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            CUserList userList;

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int idx, long id) {

                // idx indexes m_pList directly and relies on the rows having been built from it in
                // the same order.
                userList = m_pList.get(idx);
                if (userList != null) {
                    m_edtName.setText(userList.userName);
                    m_edtBirth.setText(Integer.toString(userList.userAge));
                    m_edtPhone.setText(userList.userPhone);
                    // Copying userSex into m_nSex makes OK store the picked record's sex; any
                    // value other than 1 shows the female image as selected.
                    m_nSex = userList.userSex;

                    if (userList.userSex == 1) {
                        m_btnMale.setImageResource(R.drawable.gc50);
                        m_btnFemale.setImageResource(R.drawable.gb50);
                    }
                    else {
                        m_btnMale.setImageResource(R.drawable.gb50);
                        m_btnFemale.setImageResource(R.drawable.gc50);
                    }

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the listener stops the destroyed activity's view tree from calling back into
        // it.
        if (_keyboardListenersAttached) {
            m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keypadListener);
        }
    }

    /**
     * Treats the keyboard as open when the root height below the visible frame exceeds 15 percent
     * of that height. Example: root height 800 and visible bottom 500 give keypadHeight 300, above
     * 120. If the focused field's bottom is at 650, scrollY = 300 + 650 - 800 = 150, which is
     * added as bottom padding so the ScrollView has room, then used as the scroll target so the
     * field's bottom meets the keyboard top.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keypadListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        public void onGlobalLayout()
        {
            Rect r = new Rect();
            m_rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = m_rootView.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) // Keyboard is opened
            {
                View view = DlgUser.this.getCurrentFocus();
                if (view != null) {
                    Rect r_edit = new Rect();
                    view.getGlobalVisibleRect(r_edit);
                    int scrollY = keypadHeight + r_edit.bottom - screenHeight;
                    m_rootView.setPadding(0, 0, 0, scrollY);
                    Log.i("LOG", "(User) scrollY = " + scrollY + " edit bottom = " + r_edit.bottom);
                    // The scroll is posted so it runs after the layout pass caused by the padding
                    // change has given the ScrollView its extra room.
                    m_rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            m_rootView.scrollTo(0, scrollY);
                            Log.i("LOG", "(User) scroll value = " + scrollY);
                        }
                    });
                }
            }
            else // Keyboard is closed
            {
                // Clearing the padding when the keyboard closes returns the ScrollView to its
                // normal extent.
                m_rootView.setPadding(0, 0, 0, 0);
                Log.i("LOG", "(User) Base keypad down = " + keypadHeight);
            }
        }
    };

    /**
     * Places and sizes each view from coordinates in a 1280 by 800 design, multiplied by
     * DlgMenu.m_xRateUI horizontally and m_yRateUI vertically, and sets text sizes in pixels from
     * DlgMenu's font fields. Example: with both rates at 1.5, m_btnOk goes to x 1120.5 and y 975
     * and becomes 244 by 90, since 244.5 is cut to an int.
     */
    private void do_position( ) {

        if (m_imgUser != null) {
            m_imgUser.setX(DlgMenu.m_xRateUI * 0);
            m_imgUser.setY(DlgMenu.m_yRateUI * 0);

            ViewGroup.LayoutParams params = m_imgUser.getLayoutParams();
            params.width = (int) (DlgMenu.m_xRateUI * 1280);
            params.height = (int) (DlgMenu.m_yRateUI * 800);
            m_imgUser.setLayoutParams(params);
        }

        if (m_pcb != null) {
            m_pcb.setX(DlgMenu.m_xRateUI * 0);
            m_pcb.setY(DlgMenu.m_yRateUI * 0);
            // setMaxWidth and setMaxHeight only bound the image when the ImageView adjusts its
            // bounds; its layout params stay as the layout file sets them.
            m_pcb.setMaxWidth((int) (DlgMenu.m_xRateUI * 1280));
            m_pcb.setMaxHeight((int) (DlgMenu.m_yRateUI * 800));
        }

        if (m_btnOk != null) {
            m_btnOk.setX(DlgMenu.m_xRateUI * 747);
            m_btnOk.setY(DlgMenu.m_yRateUI * 650);

            ViewGroup.LayoutParams params = m_btnOk.getLayoutParams();
            params.width = (int) (DlgMenu.m_xRateUI * 163);
            params.height = (int) (DlgMenu.m_yRateUI * 60);
            m_btnOk.setLayoutParams(params);
            m_btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fmedium);
        }

        if (m_btnCancel != null) {
            m_btnCancel.setX(DlgMenu.m_xRateUI * 924);
            m_btnCancel.setY(DlgMenu.m_yRateUI * 650);

            ViewGroup.LayoutParams params = m_btnCancel.getLayoutParams();
            params.width = (int) (DlgMenu.m_xRateUI * 163);
            params.height = (int) (DlgMenu.m_yRateUI * 60);
            m_btnCancel.setLayoutParams(params);
            m_btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fmedium);
        }

        if (m_btnShow != null) {
            m_btnShow.setX(DlgMenu.m_xRateUI * 430);
            m_btnShow.setY(DlgMenu.m_yRateUI * 136);

            ViewGroup.LayoutParams params = m_btnShow.getLayoutParams();
            params.width = (int) (DlgMenu.m_xRateUI * 200);
            params.height = (int) (DlgMenu.m_yRateUI * 60);
            m_btnShow.setLayoutParams(params);
            m_btnShow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fmedium);
        }

        if (m_stsTitle != null) {
            m_stsTitle.setX(DlgMenu.m_xRateUI * 90);
            m_stsTitle.setY(DlgMenu.m_yRateUI * 40);
            m_stsTitle.setWidth((int) (DlgMenu.m_xRateUI * 800));
            m_stsTitle.setHeight((int) (DlgMenu.m_yRateUI * 80));
            m_stsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fxlarge);
        }

        if (m_stsSub != null) {
            m_stsSub.setX(DlgMenu.m_xRateUI * 90);
            m_stsSub.setY(DlgMenu.m_yRateUI * 120);
            m_stsSub.setWidth((int) (DlgMenu.m_xRateUI * 340));
            m_stsSub.setHeight((int) (DlgMenu.m_yRateUI * 80));
            m_stsSub.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_stsList != null) {
            m_stsList.setX(DlgMenu.m_xRateUI * 95);
            m_stsList.setY(DlgMenu.m_yRateUI * 205);
            m_stsList.setWidth((int) (DlgMenu.m_xRateUI * 538));
            m_stsList.setHeight((int) (DlgMenu.m_yRateUI * 38));
            m_stsList.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fsmall);
        }

        if (m_stsName != null) {
            m_stsName.setX(DlgMenu.m_xRateUI * 700);
            m_stsName.setY(DlgMenu.m_yRateUI * 185);
            m_stsName.setWidth((int) (DlgMenu.m_xRateUI * 140));
            m_stsName.setHeight((int) (DlgMenu.m_yRateUI * 60));
            m_stsName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_stsBirth != null) {
            m_stsBirth.setX(DlgMenu.m_xRateUI * 700);
            m_stsBirth.setY(DlgMenu.m_yRateUI * 285);
            m_stsBirth.setWidth((int) (DlgMenu.m_xRateUI * 140));
            m_stsBirth.setHeight((int) (DlgMenu.m_yRateUI * 60));
            m_stsBirth.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_stsPhone != null) {
            m_stsPhone.setX(DlgMenu.m_xRateUI * 700);
            m_stsPhone.setY(DlgMenu.m_yRateUI * 385);
            m_stsPhone.setWidth((int) (DlgMenu.m_xRateUI * 140));
            m_stsPhone.setHeight((int) (DlgMenu.m_yRateUI * 60));
            m_stsPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_stsSex != null) {
            m_stsSex.setX(DlgMenu.m_xRateUI * 700);
            m_stsSex.setY(DlgMenu.m_yRateUI * 485);
            m_stsSex.setWidth((int) (DlgMenu.m_xRateUI * 140));
            m_stsSex.setHeight((int) (DlgMenu.m_yRateUI * 60));
            m_stsSex.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        // Edit fields get a width only; their height comes from the layout and the text size.
        if (m_edtName != null) {
            m_edtName.setX(DlgMenu.m_xRateUI * 850);
            m_edtName.setY(DlgMenu.m_yRateUI * 180);
            m_edtName.setWidth((int) (DlgMenu.m_xRateUI * 300));
            m_edtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_edtBirth != null) {
            m_edtBirth.setX(DlgMenu.m_xRateUI * 850);
            m_edtBirth.setY(DlgMenu.m_yRateUI * 280);
            m_edtBirth.setWidth((int) (DlgMenu.m_xRateUI * 300));
            m_edtBirth.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_edtPhone != null) {
            m_edtPhone.setX(DlgMenu.m_xRateUI * 850);
            m_edtPhone.setY(DlgMenu.m_yRateUI * 385);
            m_edtPhone.setWidth((int) (DlgMenu.m_xRateUI * 300));
            m_edtPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_tblList != null) {
            m_tblList.setX(DlgMenu.m_xRateUI * 96);
            m_tblList.setY(DlgMenu.m_yRateUI * 242);

            ViewGroup.LayoutParams params = m_tblList.getLayoutParams();
            params.width = (int) (DlgMenu.m_xRateUI * 536);
            params.height = (int) (DlgMenu.m_yRateUI * 402);
            m_tblList.setLayoutParams(params);
        }

        // The male label starts at x 910, inside the button's 850 to 1000 span, so label and
        // button overlap; the female pair overlaps the same way.
        if (m_btnMale != null) {
            m_btnMale.setX(DlgMenu.m_xRateUI * 850);
            m_btnMale.setY(DlgMenu.m_yRateUI * 485);

            ViewGroup.LayoutParams params = m_btnMale.getLayoutParams();
            params.width = (int) (DlgMenu.m_xRateUI * 150);
            params.height = (int) (DlgMenu.m_yRateUI * 60);
            m_btnMale.setLayoutParams(params);
        }

        if (m_stsMale != null) {
            m_stsMale.setX(DlgMenu.m_xRateUI * 910);
            m_stsMale.setY(DlgMenu.m_yRateUI * 485);
            m_stsMale.setWidth((int) (DlgMenu.m_xRateUI * 90));
            m_stsMale.setHeight((int) (DlgMenu.m_yRateUI * 60));
            m_stsMale.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_btnFemale != null) {
            m_btnFemale.setX(DlgMenu.m_xRateUI * 1000);
            m_btnFemale.setY(DlgMenu.m_yRateUI * 485);

            ViewGroup.LayoutParams params = m_btnFemale.getLayoutParams();
            params.width = (int) (DlgMenu.m_xRateUI * 150);
            params.height = (int) (DlgMenu.m_yRateUI * 60);
            m_btnFemale.setLayoutParams(params);
        }

        if (m_stsFemale != null) {
            m_stsFemale.setX(DlgMenu.m_xRateUI * 1060);
            m_stsFemale.setY(DlgMenu.m_yRateUI * 485);
            m_stsFemale.setWidth((int) (DlgMenu.m_xRateUI * 100));
            m_stsFemale.setHeight((int) (DlgMenu.m_yRateUI * 60));
            m_stsFemale.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

    }

    /**
     * Rebuilds m_pList from the external "work" folder. Each file with an underscore in its name
     * and a ppg extension has its header read, and the header name is replaced by the part before
     * the first underscore. Files are sorted by path first, then records are sorted by fullText so
     * equal keys sit together, and only the first of each run is kept. Example: kim_a.ppg and
     * kim_b.ppg with the same age, sex and phone give one row.
     */
    private void do_LoadUserList() {

        String path = getExternalFilesDir("work").getAbsolutePath();

        File directory = new File(path);
        File[] files = directory.listFiles();
        Arrays.sort(files);


        String fName, inFile, file_Ext, file_ID;
        int k;

        m_pListTemp.clear();
        CUserList table;
        for (int i = 0; i < files.length; i++) {
            fName = files[i].getName();
            // The extension is everything after the last dot; with no dot, k is -1 and the whole
            // name is taken, which fails the ppg test unless the name is exactly ppg.
            k = fName.lastIndexOf(".");
            file_Ext = fName.substring(k + 1);
            // A file whose name has no underscore holds no user name and is skipped.
            k = fName.indexOf("_");
            if (k < 0) continue;
            file_ID = fName.substring(0, k);
            if (file_Ext.equals("ppg")) {
                inFile = path + "/" + fName;
                table = do_LoadHeader(inFile);
                table.userName =file_ID;
                // fullText joins name, age, sex and phone with no separator, e.g. kim, 1980, 1 and
                // 555 give kim19801555; records that match on all four count as duplicates.
                table.fullText =(file_ID + table.userAge + table.userSex + table.userPhone);
                m_pListTemp.add(table);
            }
        }

        // lastText starts null and equals(null) returns false, so the first sorted record is
        // always kept.
        String lastText = null;
        m_pList.clear();
        Collections.sort(m_pListTemp, sortByFulltext);
        for (CUserList data : m_pListTemp) {
            if (data.fullText.equals(lastText)) continue;
            lastText = data.fullText;
            m_pList.add(data);
        }
    }

    /**
     * Reads one .ppg header into a new CUserList holding name, age, sex and phone. The other
     * fields are read only to move the stream on to userPhone, so the read order must follow the
     * file's field order. If opening or reading throws, the stack trace is printed and conversion
     * runs on whatever the arrays hold at that point.
     */
    public CUserList do_LoadHeader(String inFile) {
        FileInputStream fin;
        CUserInfoX readData = new CUserInfoX();
        byte[] xData = new byte[8];
        CUserList table = new CUserList();

        try {
            fin = new FileInputStream(inFile);

            //앞 8바이트 건너뛰기
            fin.read(xData);

            //데이터 읽기
            fin.read(readData.userName);
            fin.read(readData.userAge);
            fin.read(readData.userSex);
            // apgAGE, apgTYPE, dummy and avgHRV are not used here; reading them just steps past
            // their bytes.
            fin.read(readData.apgAGE);
            fin.read(readData.apgTYPE);
            fin.read(readData.dummy);
            fin.read(readData.avgHRV);
            fin.read(readData.userPhone);

            fin.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        CByteManager byteManager = new CByteManager();

        // trim drops leading and trailing characters up to U+0020, so space or zero-character
        // padding in the fixed-width fields does not reach the list.
        String userName = byteManager.ByteArrayToString(readData.userName).trim();
        int userAge = byteManager.BytesToInt(readData.userAge);
        int userSex = byteManager.BytesToInt(readData.userSex);
        String userPhone = byteManager.ByteArrayToString(readData.userPhone).trim();

        table.userName = userName;
        table.userAge = userAge;
        table.userSex = userSex;
        table.userPhone = userPhone;
        return table;
    }

    /**
     * Returns true when any character of mText is in the set; the break leaves only the inner
     * loop, but once bResult is true it stays true.
     */
    private boolean do_CheckSpecialChar (String mText) {
        // '_' is in this set, and the loader cuts names taken from file names at the first
        // underscore. An empty string returns false.
        byte [] specialChars = {'/', '\\', ':', '*', '?', '\"', '<', '>', '|', '_'};
        boolean bResult = false;

        for (int i=0; i < mText.length(); i++) {
            for (int j=0; j < specialChars.length; j++) {
                if (mText.charAt(i) == specialChars[j]) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }

    /**
     * Collator orders by the default locale's rules rather than by raw char values; a Collator is
     * fetched on each compare.
     */
    private final Comparator<CUserList> sortByFulltext = new Comparator<CUserList>() {
        @Override
        public int compare(CUserList o1, CUserList o2) {
            return Collator.getInstance().compare(o1.fullText, o2.fullText);
        }
    };

    /**
     * Shows the preformatted strings of m_rowUser, holding the passed list by reference rather
     * than a copy.
     */
    class CUserAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> array_user;
        private ViewHolder mViewHolder;

        public CUserAdapter(Context _context, ArrayList<String> _rows) {
            mContext = _context;
            array_user = _rows;
        }

        @Override
        public int getCount() {
            return array_user.size();
        }

        @Override
        public Object getItem(int position) {
            return array_user.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates table_item only when no recycled view is given, storing a ViewHolder as its
         * tag; recycled views reuse that holder, so findViewById and the text-size call run once
         * per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.table_item, parent, false);
                mViewHolder = new ViewHolder(view);
                view.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }
            mViewHolder.txt_name.setText(array_user.get(position));
            return view;
        }

        public class ViewHolder {
            private TextView txt_name;
            public ViewHolder(View v) {
                txt_name = v.findViewById(R.id.tableItem);
                txt_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
            }
        }
    }

}
