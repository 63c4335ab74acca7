/*
 * Runs a settings screen with two radio-style choices, rptRelativ (0 or 1) and beatSound (0, 1 or
 * 2), kept in config.txt in the app's external files directory. onCreate binds the views, lays
 * them out on a scaled canvas, reads any saved values into the fields, and only then paints the
 * buttons, so the images match what was loaded. Each option button writes its field and swaps
 * images so the chosen one shows gc50 and the others gb50. OK writes the file, copies both values
 * into DlgMenu's static fields and returns result 9. Cancel drops the edits and returns 1. While
 * open, the activity is registered with DlgMenu for transfer callbacks, which it only logs or
 * ignores.
 */
package com.garvozo.ubiomacpa;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Implements DlgMenu.cppCallback so it can be passed to DlgMenu.registerCallback; neither callback
 * changes any setting.
 */
public class DlgConfig extends AppCompatActivity implements DlgMenu.cppCallback {

    private TextView m_stsTitle, m_stsRelativ, m_stsBeat, m_stsRelativNo, m_stsRelativYes, m_stsSoundNo, m_stsSoundBeep, m_stsSoundBeat;
    private ImageView m_imgConfig;
    private Button m_btnOk, m_btnCancel;
    private ImageButton m_btnRelativNo, m_btnRelativYes, m_btnSoundNo, m_btnSoundBeep, m_btnSoundBeat;
    /**
     * Working, unsaved choices. rptRelativ is 0 or 1; beatSound is 0 for m_btnSoundNo, 1 for
     * m_btnSoundBeep or 2 for m_btnSoundBeat. Both start at 0 and stay there when no config file
     * exists.
     */
    private int rptRelativ, beatSound;
    Drawable gc50, gb50;

    @Override
    public void onTransferStatus(int type) {
        // Only logs the status; the settings screen does not react to transfer state.
        Log.i("LOG", "(Config) status = " + type);
    }

    @Override
    public void onTransferData(byte[] data, int len) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlg_config);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    // full screen
        m_imgConfig = findViewById(R.id.m_imgConfig);
        m_imgConfig.setImageResource(R.drawable.config);
        m_btnOk = findViewById(R.id.m_btnOk);
        m_btnCancel = findViewById(R.id.m_btnCancel);
        m_stsTitle = findViewById(R.id.m_stsConfig);
        m_stsRelativ = findViewById(R.id.m_stsRelativ);
        m_stsBeat = findViewById(R.id.m_stsBeat);
        m_btnRelativNo = findViewById(R.id.m_btnRelativNo);
        m_btnRelativYes = findViewById(R.id.m_btnRelativYes);
        m_btnSoundNo = findViewById(R.id.m_btnSoundNo);
        m_btnSoundBeat = findViewById(R.id.m_btnSoundBeat);
        m_btnSoundBeep = findViewById(R.id.m_btnSoundBeep);
        m_stsRelativNo = findViewById(R.id.m_stsRelativNo);
        m_stsRelativYes = findViewById(R.id.m_stsRelativYes);
        m_stsSoundNo = findViewById(R.id.m_stsSoundNo);
        m_stsSoundBeat = findViewById(R.id.m_stsSoundBeat);
        m_stsSoundBeep = findViewById(R.id.m_stsSoundBeep);
        // Registered here so transfer events reach this screen while it is open. Both the OK and
        // Cancel paths unregister it before finish(), and onDestroy does for the back button.
        DlgMenu.registerCallback(this);

        do_init();
        do_position();
        do_checkConfig();     // load saved settings from the config file, if present
        // Must run after do_checkConfig, because it paints the buttons from the loaded rptRelativ
        // and beatSound; called earlier it would show the defaults of 0.
        do_initControl();

        m_btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // close without saving
                DlgMenu.unregisterCallback(DlgConfig.this);
                // Result 1 marks the cancel path: the edited fields die with the activity, and
                // neither the file nor DlgMenu's values are touched.
                setResult(1);
                finish();
            }
        });

        m_btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // save settings and close
                DlgMenu.unregisterCallback(DlgConfig.this);
                // Saving runs before finish() so the file and DlgMenu's statics hold the new
                // values by the time the caller gets result 9. Result 9 is set even if the write
                // threw, since do_saveConfig only logs IOExceptions.
                do_saveConfig();
                setResult(9);
                finish();
            }
        });

        // The two relativ buttons work as a radio pair: each click stores the value and swaps both
        // images, so exactly one shows gc50. Nothing is written until OK.
        m_btnRelativNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rptRelativ = 0;
                m_btnRelativYes.setImageResource(R.drawable.gb50);
                m_btnRelativNo.setImageResource(R.drawable.gc50);
            }
        });

        m_btnRelativYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rptRelativ = 1;
                m_btnRelativYes.setImageResource(R.drawable.gc50);
                m_btnRelativNo.setImageResource(R.drawable.gb50);
            }
        });

        // The three sound buttons follow the same pattern: the clicked one gets gc50 and the other
        // two gb50.
        m_btnSoundNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                beatSound = 0;
                m_btnSoundNo.setImageResource(R.drawable.gc50);
                m_btnSoundBeep.setImageResource(R.drawable.gb50);
                m_btnSoundBeat.setImageResource(R.drawable.gb50);
            }
        });

        m_btnSoundBeep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                beatSound = 1;
                m_btnSoundNo.setImageResource(R.drawable.gb50);
                m_btnSoundBeep.setImageResource(R.drawable.gc50);
                m_btnSoundBeat.setImageResource(R.drawable.gb50);
            }
        });

        m_btnSoundBeat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                beatSound = 2;
                m_btnSoundNo.setImageResource(R.drawable.gb50);
                m_btnSoundBeep.setImageResource(R.drawable.gb50);
                m_btnSoundBeat.setImageResource(R.drawable.gc50);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Back finishes without setResult, so the caller gets RESULT_CANCELED (0) rather than 1 or
        // 9, and nothing is saved.
        DlgMenu.unregisterCallback(this);
        super.onDestroy();
    }


    private void do_init() {
        gc50  = getResources().getDrawable(R.drawable.xgc50,null);
        gb50  = getResources().getDrawable(R.drawable.xgb50,null);
    }

    /**
     * Any rptRelativ other than 1 shows No, and any beatSound other than 1 or 2 shows No. A value
     * of 5 read from the file therefore displays as No, while the field keeps 5 until a button is
     * clicked.
     */
    private void do_initControl() {
        if (rptRelativ == 1) {
            m_btnRelativYes.setImageResource(R.drawable.gc50);
            m_btnRelativNo.setImageResource(R.drawable.gb50);
        } else {
            m_btnRelativYes.setImageResource(R.drawable.gb50);
            m_btnRelativNo.setImageResource(R.drawable.gc50);
        }

        if (beatSound == 1) {
            m_btnSoundNo.setImageResource(R.drawable.gb50);
            m_btnSoundBeep.setImageResource(R.drawable.gc50);
            m_btnSoundBeat.setImageResource(R.drawable.gb50);
        } else if (beatSound == 2) {
            m_btnSoundNo.setImageResource(R.drawable.gb50);
            m_btnSoundBeep.setImageResource(R.drawable.gb50);
            m_btnSoundBeat.setImageResource(R.drawable.gc50);
        } else {
            m_btnSoundNo.setImageResource(R.drawable.gc50);
            m_btnSoundBeep.setImageResource(R.drawable.gb50);
            m_btnSoundBeat.setImageResource(R.drawable.gb50);
        }
    }


    private void  do_checkConfig() {
        // do_saveConfig builds the same path, so the file name and directory must change in both
        // places together.
        File configFile = new File(getExternalFilesDir(null), "config.txt");
        BufferedReader buf;
        String s;
        String[] strTokens;


        try {
            // A missing file throws FileNotFoundException, an IOException, so on first launch the
            // read just logs and both fields stay 0.
            buf = new BufferedReader(new FileReader(configFile));

            do {
                s = buf.readLine();
                if (s == null)
                    break;

                // Keys are matched anywhere in the line, and a later matching line overrides an
                // earlier one. For the saved line "rptRelativ =1", split("=") gives "rptRelativ "
                // and "1", and parseInt sets rptRelativ to 1. A line with nothing after '=' splits
                // to one token and leaves the field unchanged.
                if (s.indexOf("rptRelativ") >= 0) {
                    strTokens = s.split("=");
                    if (strTokens.length > 1) {
                        rptRelativ = Integer.parseInt(strTokens[1]);
                    }
                } else if (s.indexOf("beatSound") >= 0) {
                    // Checked only when the line does not contain rptRelativ, so a line naming
                    // both keys sets rptRelativ alone.
                    strTokens = s.split("=");
                    if (strTokens.length > 1) {
                        beatSound = Integer.parseInt(strTokens[1]);
                    }
                }
            } while (true);

            buf.close();

        } catch (IOException e) {
            Log.i("LOG", "(Config) file exception  " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void do_saveConfig() {
        File configFile = new File(getExternalFilesDir(null), "config.txt");
        BufferedWriter buf;

        try {
            if (!configFile.exists())
                configFile.createNewFile();

            // FileWriter without append replaces the earlier contents, so after a successful save
            // the file holds just these two lines.
            buf = new BufferedWriter(new FileWriter(configFile));

            // The format puts a space before '=' and none after it, which is what the split and
            // parseInt in do_checkConfig rely on; a space after '=' would make parseInt fail on
            // the next read.
            buf.write(String.format("rptRelativ =%d\n", rptRelativ));
            buf.write(String.format("beatSound =%d\n", beatSound));

            buf.flush();
            buf.close();

            // DlgMenu's statics are updated only after the file is written and closed; if any
            // earlier step throws, the running values in DlgMenu keep their old settings.
            DlgMenu.m_beatSound = beatSound;
            DlgMenu.m_rptRelativ = rptRelativ;


        } catch (IOException e) {
            Log.i("LOG", "(Config) file not found  " + e.getMessage());
            e.printStackTrace();
        }
    }

    // scale and place the controls for the current screen size
    private void do_position() {
        // Positions use a 1280 by 800 design canvas scaled by DlgMenu.m_xRateUI and m_yRateUI, and
        // the background image is sized to the whole canvas. With m_xRateUI at 1.5 the background
        // becomes 1920 wide and a control at x 400 lands at 600.
        if (m_imgConfig != null) {
            m_imgConfig.setX( 0 * DlgMenu.m_xRateUI);
            m_imgConfig.setY( 0 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_imgConfig.getLayoutParams();
            llp.width = (int) (1280 * DlgMenu.m_xRateUI);
            llp.height = (int) (800 * DlgMenu.m_yRateUI);
            m_imgConfig.setLayoutParams(llp);
        }

        if (m_stsTitle != null) {
            m_stsTitle.setX(100 * DlgMenu.m_xRateUI);
            m_stsTitle.setY(50 *DlgMenu.m_yRateUI);
            m_stsTitle.setWidth((int)(200*DlgMenu.m_xRateUI));
            m_stsTitle.setHeight((int)(80*DlgMenu.m_yRateUI));
            // The DlgMenu font sizes are taken as raw pixels and are not scaled by density.
            m_stsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fxlarge);
        }

        if (m_stsRelativ != null) {
            m_stsRelativ.setX(90 * DlgMenu.m_xRateUI);
            m_stsRelativ.setY(190 *DlgMenu.m_yRateUI);
            m_stsRelativ.setWidth((int)(300*DlgMenu.m_xRateUI));
            m_stsRelativ.setHeight((int)(60*DlgMenu.m_yRateUI));
            m_stsRelativ.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        // Each option button is 240 wide and its label starts 60 to the right with width 180, so
        // both end at the same edge: 400 + 240 and 460 + 180 are both 640. The label thus overlaps
        // the right part of its button.
        if (m_btnRelativNo != null) {
            m_btnRelativNo.setX(400*DlgMenu.m_xRateUI);
            m_btnRelativNo.setY(193 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_btnRelativNo.getLayoutParams();
            llp.width = (int) (240 * DlgMenu.m_xRateUI);
            llp.height = (int) (60 * DlgMenu.m_yRateUI);
            m_btnRelativNo.setLayoutParams(llp);
            m_stsRelativNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_stsRelativNo != null) {
            m_stsRelativNo.setX(460*DlgMenu.m_xRateUI);
            m_stsRelativNo.setY(193 * DlgMenu.m_yRateUI);
            m_stsRelativNo.setWidth((int)(180*DlgMenu.m_xRateUI));
            m_stsRelativNo.setHeight((int)(60*DlgMenu.m_yRateUI));
            m_stsRelativNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        // Yes starts at 650 and ends at 890, leaving a 10-unit gap after No, which ends at 640.
        if (m_btnRelativYes != null) {
            m_btnRelativYes.setX(650*DlgMenu.m_xRateUI);
            m_btnRelativYes.setY(193 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_btnRelativYes.getLayoutParams();
            llp.width = (int) (240 * DlgMenu.m_xRateUI);
            llp.height = (int) (60 * DlgMenu.m_yRateUI);
            m_btnRelativYes.setLayoutParams(llp);
            m_stsRelativYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_stsRelativYes != null) {
            m_stsRelativYes.setX(710*DlgMenu.m_xRateUI);
            m_stsRelativYes.setY(193 * DlgMenu.m_yRateUI);
            m_stsRelativYes.setWidth((int)(180*DlgMenu.m_xRateUI));
            m_stsRelativYes.setHeight((int)(60*DlgMenu.m_yRateUI));
            m_stsRelativYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_stsBeat != null) {
            m_stsBeat.setX(90 * DlgMenu.m_xRateUI);
            m_stsBeat.setY(253 *DlgMenu.m_yRateUI);
            m_stsBeat.setWidth((int)(300*DlgMenu.m_xRateUI));
            m_stsBeat.setHeight((int)(60*DlgMenu.m_yRateUI));
            m_stsBeat.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        // The sound row repeats the relativ layout 60 units lower, at y 253 instead of 193, and
        // adds a third column at 900 that ends at 1140.
        if (m_btnSoundNo != null) {
            m_btnSoundNo.setX(400*DlgMenu.m_xRateUI);
            m_btnSoundNo.setY(253 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_btnSoundNo.getLayoutParams();
            llp.width = (int) (240 * DlgMenu.m_xRateUI);
            llp.height = (int) (60 * DlgMenu.m_yRateUI);
            m_btnSoundNo.setLayoutParams(llp);
        }

        if (m_stsSoundNo != null) {
            m_stsSoundNo.setX(460*DlgMenu.m_xRateUI);
            m_stsSoundNo.setY(253 * DlgMenu.m_yRateUI);
            m_stsSoundNo.setWidth((int)(180*DlgMenu.m_xRateUI));
            m_stsSoundNo.setHeight((int)(60*DlgMenu.m_yRateUI));
            m_stsSoundNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_btnSoundBeep != null) {
            m_btnSoundBeep.setX(650*DlgMenu.m_xRateUI);
            m_btnSoundBeep.setY(253 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_btnSoundBeep.getLayoutParams();
            llp.width = (int) (240 * DlgMenu.m_xRateUI);
            llp.height = (int) (60 * DlgMenu.m_yRateUI);
            m_btnSoundBeep.setLayoutParams(llp);
        }

        if (m_stsSoundBeep != null) {
            m_stsSoundBeep.setX(710*DlgMenu.m_xRateUI);
            m_stsSoundBeep.setY(253 * DlgMenu.m_yRateUI);
            m_stsSoundBeep.setWidth((int)(180*DlgMenu.m_xRateUI));
            m_stsSoundBeep.setHeight((int)(60*DlgMenu.m_yRateUI));
            m_stsSoundBeep.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        if (m_btnSoundBeat != null) {
            m_btnSoundBeat.setX(900*DlgMenu.m_xRateUI);
            m_btnSoundBeat.setY(253 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_btnSoundBeat.getLayoutParams();
            llp.width = (int) (240 * DlgMenu.m_xRateUI);
            llp.height = (int) (60 * DlgMenu.m_yRateUI);
            m_btnSoundBeat.setLayoutParams(llp);
        }

        if (m_stsSoundBeat != null) {
            m_stsSoundBeat.setX(960*DlgMenu.m_xRateUI);
            m_stsSoundBeat.setY(253 * DlgMenu.m_yRateUI);
            m_stsSoundBeat.setWidth((int)(180*DlgMenu.m_xRateUI));
            m_stsSoundBeat.setHeight((int)(60*DlgMenu.m_yRateUI));
            m_stsSoundBeat.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Flarge);
        }

        // OK and Cancel are 150 wide at x 780 and 950, leaving a 20-unit gap between them; at y
        // 670 with height 60 they end at 730, inside the 800-unit canvas.
        if (m_btnOk != null) {
            m_btnOk.setX(780 * DlgMenu.m_xRateUI);
            m_btnOk.setY(670 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_btnOk.getLayoutParams();
            llp.width = (int) (150 * DlgMenu.m_xRateUI);
            llp.height = (int) (60 * DlgMenu.m_yRateUI);
            m_btnOk.setLayoutParams(llp);
            m_btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fmedium);
        }

        if (m_btnCancel != null) {
            m_btnCancel.setX(950 * DlgMenu.m_xRateUI);
            m_btnCancel.setY(670 * DlgMenu.m_yRateUI);
            ViewGroup.LayoutParams llp = m_btnCancel.getLayoutParams();
            llp.width = (int) (150 * DlgMenu.m_xRateUI);
            llp.height = (int) (60 * DlgMenu.m_yRateUI);
            m_btnCancel.setLayoutParams(llp);
            m_btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DlgMenu.m_Fmedium);
        }

    }
}
