/*
 * Settings screen for the chime: each control is initialised from static fields on BTApp and from
 * the default shared preferences. Each change writes the new value back to the BTApp field and to
 * preferences, and reschedules the next alarm when timing is affected. The 15- and 60-minute
 * groups mirror each other: a master checkbox enables its sound spinner, test button and options,
 * and a system-sound checkbox hands off to the ringtone picker, whose answer arrives in
 * onActivityResult. The screen also loads a banner ad, drives privacy consent and shows prompts
 * about battery and background optimisation.
 */
package cz.dordelia.android.belltower;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import cz.dordelia.android.library.background.BackgroundHelper;
import cz.dordelia.android.library.privacy.PrivacyHelper;

public class ActMain extends Activity {

    /**
     * Default shared preferences, set in onCreate before any listener is attached; every write
     * below goes through apply(), so it is asynchronous.
     */
    private SharedPreferences prefs;

    /**
     * Kept as fields so the master "every" listeners can enable or disable them together with the
     * spinners and test buttons.
     */
    private CheckBox inc15;
    private CheckBox inc60;

    private CheckBox system15;
    private CheckBox system60;

    /**
     * Enabled only when every15, incremental15 and every60 are all on; each of the three listeners
     * that changes one of those recomputes this.
     */
    private CheckBox zero15;
    /**
     * Hidden with INVISIBLE rather than GONE while a system sound is chosen, so the row keeps its
     * place in the layout.
     */
    private View custom15;
    private View custom60;
    private Spinner sound15;
    private Spinner sound60;
    private Button test15;
    private Button test60;

    /**
     * Shows BTApp.advance in seconds as "N s"; enabled only while the advance checkbox is on.
     */
    private Button mOffsetBtn;
    private SeekBar mSeekBar;
    private AdView mAdView;
    /**
     * Created at the end of onCreate and used on every onResume to handle consent.
     */
    private PrivacyHelper mPrivacyHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Tint the divider with the title's text color
        findViewById(R.id.main_divider)
            .setBackgroundColor(((TextView)findViewById(R.id.main_title)).getTextColors().getDefaultColor());

        // Volume keys act on the same stream the chime plays on; the stream checkbox listener
        // repeats this call when the choice changes.
        setVolumeControlStream(BTApp.streamMusic ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION);

        // The from/to buttons below render minutes after midnight as HH:MM, e.g. 450 becomes
        // 450/60=7 and 450%60=30, giving "07:30". Each day label reads one bit of BTApp.days
        // (Mo=1, Tu=2 … Su=64): a set bit gives a large label, a clear bit a small one, with the
        // same masks the day click handlers use.
        prefs=PreferenceManager.getDefaultSharedPreferences(this);

        ((ToggleButton)findViewById(R.id.main_btn_enable)).setChecked(BTApp.enabled);

        ((Button)findViewById(R.id.main_btn_from)).setText(String.format("%02d:%02d",BTApp.fromTime/60,BTApp.fromTime%60));
        ((Button)findViewById(R.id.main_btn_to)).setText(String.format("%02d:%02d",BTApp.toTime/60,BTApp.toTime%60));

        ((TextView)findViewById(R.id.main_mo)).setTextAppearance(this,(BTApp.days&1)>0?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);
        ((TextView)findViewById(R.id.main_tu)).setTextAppearance(this,(BTApp.days&2)>0?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);
        ((TextView)findViewById(R.id.main_we)).setTextAppearance(this,(BTApp.days&4)>0?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);
        ((TextView)findViewById(R.id.main_th)).setTextAppearance(this,(BTApp.days&8)>0?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);
        ((TextView)findViewById(R.id.main_fr)).setTextAppearance(this,(BTApp.days&16)>0?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);
        ((TextView)findViewById(R.id.main_sa)).setTextAppearance(this,(BTApp.days&32)>0?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);
        ((TextView)findViewById(R.id.main_su)).setTextAppearance(this,(BTApp.days&64)>0?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);

        // The checkbox and the slider both start from this stored flag, so the slider is disabled
        // whenever custom volume is off.
        boolean volumeEnabled = prefs.getBoolean(BTApp.PREF_VOLUME_ENABLED, BTApp.DEF_VOLUME_ENABLED);
        mSeekBar = findViewById(R.id.main_volume);
        mSeekBar.setEnabled(volumeEnabled);
        // The maximum is set before the progress, because SeekBar clamps progress to its current
        // maximum.
        mSeekBar.setMax(BTApp.MAX_VOLUME);
        mSeekBar.setProgress(prefs.getInt(BTApp.PREF_VOLUME, BTApp.DEF_VOLUME));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            // Volume is stored and applied only when a touch ends, not on every intermediate
            // progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){
                int volume = seekBar.getProgress();
                prefs.edit()
                    .putInt(BTApp.PREF_VOLUME, volume)
                    .apply();
                BTApp.setVolume(volume);
            }
        });
        CheckBox volumeCheckBox = findViewById(R.id.main_volume_custom);
        volumeCheckBox.setChecked(volumeEnabled);
        volumeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                mSeekBar.setEnabled(isChecked);
                prefs.edit()
                    .putBoolean(BTApp.PREF_VOLUME_ENABLED, isChecked)
                    .apply();
                // -1 is passed while custom volume is off; the slider value itself stays in
                // preferences, so re-enabling restores it.
                BTApp.setVolume(isChecked ? mSeekBar.getProgress() : -1);
            }
        });

        CheckBox streamMusicCheckBox = findViewById(R.id.main_music_stream);
        streamMusicCheckBox.setChecked(BTApp.streamMusic);
        streamMusicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The static field is updated before the sounds are reloaded below, so the reload
                // sees the new stream choice.
                BTApp.streamMusic = isChecked;
                prefs.edit()
                    .putBoolean(BTApp.PREF_STREAM_MUSIC, isChecked)
                    .apply();

                setVolumeControlStream(BTApp.streamMusic ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION);
                // Both sounds are reloaded from their stored spinner positions, with the same
                // defaults as the spinner selection below.
                BTApp.load15(prefs.getInt(BTApp.PREF_SOUND15, BTApp.DEF_SOUND15));
                // Reloading here needs no spinner; it uses the positions stored by the spinner
                // listeners.
                BTApp.load60(prefs.getInt(BTApp.PREF_SOUND60, BTApp.DEF_SOUND60));
            }
        });

        sound15=findViewById(R.id.main_sound15);
        sound15.setEnabled(BTApp.every15);
        test15=findViewById(R.id.main_test15);
        test15.setEnabled(BTApp.every15);

        inc15=findViewById(R.id.main_incremental15);
        inc15.setChecked(BTApp.incremental15);
        inc15.setEnabled(BTApp.every15);
        // Toggling incremental mode only stores it; zero15 depends on it and is re-evaluated here.
        inc15.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BTApp.incremental15 = isChecked;
                prefs.edit().putBoolean(BTApp.PREF_INC15, isChecked).apply();
                zero15.setEnabled(BTApp.every15 && isChecked && BTApp.every60);
            }
        });

        zero15=findViewById(R.id.main_zero15);
        zero15.setChecked(BTApp.zero15);
        // Same three-way condition as in the incremental15, every15 and every60 listeners.
        zero15.setEnabled(BTApp.every15 && BTApp.incremental15 && BTApp.every60);
        zero15.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BTApp.zero15 = isChecked;
                prefs.edit().putBoolean(BTApp.PREF_ZERO15, isChecked).apply();
            }
        });

        system15=findViewById(R.id.main_system15);
        system15.setChecked(BTApp.system15);
        system15.setEnabled(BTApp.every15);
        system15.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, the picker opens with request code 15 and the existing system
                // sound preselected (null if none yet). A cancel or empty pick later unchecks this
                // box from onActivityResult, which re-enters this listener with false and reloads
                // the spinner's sound.
                custom15.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                BTApp.system15 = isChecked;
                prefs.edit().putBoolean(BTApp.PREF_SYSTEM15, isChecked).apply();
                if (isChecked) {
                    startRingtonePicker(15, BTApp.sysSound15 == null ? null : Uri.parse(BTApp.sysSound15));
                } else {
                    // Unchecking falls back to whatever sound the custom spinner currently shows.
                    BTApp.load15(((Spinner) findViewById(R.id.main_sound15)).getSelectedItemPosition());
                }
            }
        });

        custom15=findViewById(R.id.main_custom15);
        custom15.setVisibility(BTApp.system15 ? View.INVISIBLE : View.VISIBLE);

        CheckBox every15=findViewById(R.id.main_every15);
        every15.setChecked(BTApp.every15);
        every15.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is set before scheduleNextAlarm so the schedule is computed with the
                // new value.
                BTApp.every15 = isChecked;
                BTApp.scheduleNextAlarm();
                sound15.setEnabled(isChecked);
                test15.setEnabled(isChecked);
                inc15.setEnabled(isChecked);
                // zero15 also needs incremental15 and every60, so it is not simply tied to
                // isChecked.
                zero15.setEnabled(isChecked && BTApp.incremental15 && BTApp.every60);
                system15.setEnabled(isChecked);
                prefs.edit().putBoolean(BTApp.PREF_EVERY15, isChecked).apply();
        }});


        sound60=findViewById(R.id.main_sound60);
        sound60.setEnabled(BTApp.every60);
        test60=findViewById(R.id.main_test60);
        test60.setEnabled(BTApp.every60);

        inc60=findViewById(R.id.main_incremental60);
        inc60.setChecked(BTApp.incremental60);
        inc60.setEnabled(BTApp.every60);
        inc60.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BTApp.incremental60 = isChecked;
                prefs.edit().putBoolean(BTApp.PREF_INC60, isChecked).apply();
        }});

        system60=findViewById(R.id.main_system60);
        system60.setChecked(BTApp.system60);
        system60.setEnabled(BTApp.every60);
        // Mirrors the 15-minute system-sound listener, using request code 60 and sysSound60.
        system60.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                custom60.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                BTApp.system60 = isChecked;
                prefs.edit().putBoolean(BTApp.PREF_SYSTEM60, isChecked).apply();
                if (isChecked) {
                    startRingtonePicker(60, BTApp.sysSound60 == null ? null : Uri.parse(BTApp.sysSound60));
                } else {
                    BTApp.load60(((Spinner)findViewById(R.id.main_sound60)).getSelectedItemPosition());
                }
            }
        });

        custom60=findViewById(R.id.main_custom60);
        custom60.setVisibility(BTApp.system60 ? View.INVISIBLE:View.VISIBLE);

        CheckBox every60=findViewById(R.id.main_every60);
        every60.setChecked(BTApp.every60);
        every60.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same order as the 15-minute group: field first, then reschedule, then widget
                // states and persistence.
                BTApp.every60 = isChecked;
                BTApp.scheduleNextAlarm();
                sound60.setEnabled(isChecked);
                test60.setEnabled(isChecked);
                inc60.setEnabled(isChecked);
                system60.setEnabled(isChecked);
                // Turning the hourly chime off also disables zero15, even though that box belongs
                // to the quarter-hour group.
                zero15.setEnabled(BTApp.every15 && BTApp.incremental15 && isChecked);
                prefs.edit().putBoolean(BTApp.PREF_EVERY60, isChecked).apply();
        }});

        // One adapter over BTApp.strSounds backs both spinners, so list positions mean the same
        // sound in both.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, BTApp.strSounds);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sound15.setAdapter(adapter);
        sound60.setAdapter(adapter);

        // Selections are restored from preferences before the listeners are attached; the defaults
        // match those used when the stream checkbox reloads the sounds.
        sound15.setSelection(prefs.getInt(BTApp.PREF_SOUND15, BTApp.DEF_SOUND15));
        sound60.setSelection(prefs.getInt(BTApp.PREF_SOUND60, BTApp.DEF_SOUND60));

        sound15.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The sound is loaded before the position is stored.
                BTApp.load15(pos);
                prefs.edit().putInt(BTApp.PREF_SOUND15, pos).apply();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
        });

        sound60.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                BTApp.load60(pos);
                prefs.edit().putInt(BTApp.PREF_SOUND60, pos).apply();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
        });

        mOffsetBtn=findViewById(R.id.main_offset);
        mOffsetBtn.setEnabled(BTApp.advanceEnabled);
        // advance is a plain integer of seconds, shown unformatted, e.g. 30 becomes "30 s".
        mOffsetBtn.setText(String.format("%d s", BTApp.advance));

        CheckBox offsetCb=findViewById(R.id.main_offset_enable);
        offsetCb.setChecked(BTApp.advanceEnabled);
        offsetCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mOffsetBtn.setEnabled(isChecked);
                BTApp.advanceEnabled = isChecked;
                // The advance flag affects alarm timing, so the alarm is rescheduled at once.
                BTApp.scheduleNextAlarm();
                prefs.edit().putBoolean(BTApp.PREF_ADV_ENABLED, isChecked).apply();
        }});

        // Schedules once on every creation, so the pending alarm matches the settings just loaded.
        BTApp.scheduleNextAlarm();

        // Initialize ads
        mAdView=findViewById(R.id.adView);
        AdRequest.Builder adBuilder=new AdRequest.Builder();
        // When personalised ads are not allowed, the AdMob network extra "npa"="1" requests
        // non-personalised ads.
        if(!PrivacyHelper.personalizedAdsAllowed(this)){
            // Request non-personalized ads
            Bundle extras=new Bundle();
            extras.putString("npa", "1");
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        mAdView.loadAd(adBuilder.build());

        // Privacy consent helper
        mPrivacyHelper=new PrivacyHelper(this);
    }

    @Override
    protected void onResume(){
        // Optimisation prompts are re-checked on every resume, so returning from a system settings
        // screen updates their visibility.
        super.onResume();
        // Resume ads
        mAdView.resume();

        // Check optimizations
        checkOptimizations();

        // Handle consent
        mPrivacyHelper.handleConsent();
    }

    @Override
    protected void onPause(){
        // Pause ads
        mAdView.pause();
        // The ad is paused before the superclass call, and destroyed before it in onDestroy below.
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // Destroy ads
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Request codes 15 and 60 are the ones startRingtonePicker gets from the system-sound
     * listeners; any other code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode==15){
            // Unchecking fires the system15 listener again (the box is checked while the picker is
            // open), which shows the spinner row and reloads its sound.
            if( resultCode != RESULT_OK){
                // Operation cancelled - switch to default selection
                system15.setChecked(false);
            } else {
                // Operation completed!
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri == null) {
                    // System sound not given (not selected)
                    system15.setChecked(false);
                } else {
                    BTApp.sysSound15 = uri.toString();
                    // A false result from load15 counts as a failed pick. The URI is still written
                    // to preferences below, so the picker preselects it next time.
                    if (!BTApp.load15(0)) {
                        // The tone can't be played: back to the spinner's sound, as when none is picked
                        system15.setChecked(false);
                    }
                    prefs.edit().putString(BTApp.PREF_SYSSOUND15, BTApp.sysSound15).apply();
                }
            }
        } else if (requestCode==60){
            // Same handling as the 15-minute branch, applied to the hourly sound.
            if( resultCode != RESULT_OK ) {
                // Operation cancelled - switch to default selection
                system60.setChecked(false);
            } else {
                // Operation completed!
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri == null) {
                    // System sound not given (not selected)
                    system60.setChecked(false);
                } else {
                    BTApp.sysSound60 = uri.toString();
                    // Like the 15-minute case, a false load unchecks the box, yet the URI is still
                    // stored below.
                    if (!BTApp.load60(0)) {
                        // The tone can't be played: back to the spinner's sound, as when none is picked
                        system60.setChecked(false);
                    }
                    prefs.edit().putString(BTApp.PREF_SYSSOUND60, BTApp.sysSound60).apply();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a fresh popup anchored to the tapped view each time; the listener is attached before
     * inflating and showing.
     */
    public void onMenuClicked(final View btnMenu){
        PopupMenu popup = new PopupMenu(this, btnMenu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    // Removing both keys makes checkOptimizations probe for a power manager again
                    // and show the background prompt as if it had never been tapped.
                    case R.id.menu_opts:
                        // Reset optimizations dialog
                        prefs.edit()
                            .remove("_opt_background_present")
                            .remove("_opt_background_clicked")
                            .apply();

                        // Check optimizations
                        checkOptimizations();
                        return true;
                    case R.id.menu_privacy:
                        PrivacyHelper.showPolicyDialog(ActMain.this);
                        return true;
                    case R.id.menu_revoke:
                        PrivacyHelper.showRevokeDialog(ActMain.this);
                        return true;
                    default:
                        // Returning false leaves unknown items to default handling.
                        return false;
                }
            }
        });
        popup.inflate(R.menu.main);
        popup.show();
    }

    /**
     * The toggle's new checked state is the source of truth: it is copied to BTApp, stored, then
     * the alarm is rescheduled.
     */
    public void btnEnabledClick(View v) {
        BTApp.enabled = ((ToggleButton)v).isChecked();
        prefs.edit().putBoolean(BTApp.PREF_ENABLED, BTApp.enabled).apply();
        BTApp.scheduleNextAlarm();
    }

    public void btnTest15Click(View v) {
        // Differs from btnTest60Click only in the order of the two arguments.
        BTApp.playChime(1, 0);
    }

    public void btnTest60Click(View v) {
        BTApp.playChime(0, 1);
    }

    /**
     * The picker opens at the stored time in the device's 12/24-hour format; a set time is turned
     * back into minutes, e.g. 22:15 gives 22*60+15=1335.
     */
    public void btnFromClick(View v) {
        final Button button = (Button) v;

        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                button.setText(String.format("%02d:%02d", hour, minute));
                // The field changes before rescheduling, and the button text is updated straight
                // from the picked values.
                BTApp.fromTime=hour*60+minute;
                BTApp.scheduleNextAlarm();
                prefs.edit().putInt(BTApp.PREF_FROMTIME, BTApp.fromTime).apply();
            }
        }, BTApp.fromTime/60, BTApp.fromTime%60, DateFormat.is24HourFormat(this));

        tpd.show();
    }

    /**
     * Same conversion as btnFromClick, stored as the end of the range.
     */
    public void btnToClick(View v) {
        final Button button = (Button) v;

        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                button.setText(String.format("%02d:%02d", hour, minute));
                BTApp.toTime=hour*60+minute;
                BTApp.scheduleNextAlarm();
                prefs.edit().putInt(BTApp.PREF_TOTIME, BTApp.toTime).apply();
            }
        }, BTApp.toTime/60, BTApp.toTime%60, DateFormat.is24HourFormat(this));

        tpd.show();
    }

    /**
     * Each day handler passes its single bit, matching the masks used in onCreate.
     */
    public void btnMoClick(View v) {
        dayClicked(v,1);
    }
    public void btnTuClick(View v) {
        dayClicked(v,2);
    }
    public void btnWeClick(View v) {
        dayClicked(v,4);
    }
    public void btnThClick(View v) {
        dayClicked(v,8);
    }
    public void btnFrClick(View v) {
        dayClicked(v,16);
    }
    public void btnSaClick(View v) {
        dayClicked(v,32);
    }
    public void btnSuClick(View v) {
        dayClicked(v,64);
    }

    /**
     * XOR toggles one bit. With days=5 (Mo and We), a Tu click gives 5^2=7, and a second click
     * gives 5 again. The label is restyled from the new bit so it matches the stored mask.
     */
    private void dayClicked(View t, int day){
        BTApp.days ^= day;
        BTApp.scheduleNextAlarm();
        prefs.edit().putInt(BTApp.PREF_DAYS, BTApp.days).apply();
        ((TextView)t).setTextAppearance(this,(BTApp.days&day)==day?
                android.R.style.TextAppearance_DeviceDefault_Large:android.R.style.TextAppearance_DeviceDefault_Small);
    }

    /**
     * The number-only input type limits the keyboard, but the text is still parsed below.
     */
    public void btnOffsetClick(View v){
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(BTApp.advance));

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.offset_title)
            .setMessage(R.string.offset_text)
            .setView(input)
            .setNegativeButton(R.string.button_cancel, null)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // An empty field or a value beyond the int range makes parseInt throw; the
                        // catch then leaves advance, the schedule and the button text unchanged.
                        int advance = Integer.parseInt(input.getText().toString());
                        BTApp.advance = advance;
                        BTApp.scheduleNextAlarm();
                        prefs.edit().putInt(BTApp.PREF_ADVANCE, advance).apply();
                        mOffsetBtn.setText(String.format("%d s", advance));
                    } catch (Exception e) {
                        // NOP
                    }
            }})
            .create();
        // Asks for the soft keyboard to open together with the dialog; the null check guards
        // getWindow.
        Window window = dialog.getWindow();
        if(window!=null){
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    public void btnTest(View v) {
        // Called with false, while AlarmReceiver calls it with true.
        BTApp.executeChime(false);
    }

    /**
     * Lists notification-type tones; a null existing URI is passed through unchanged, so nothing
     * is preselected.
     */
    private void startRingtonePicker(int requestCode, Uri sound) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone_picker));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound);
        startActivityForResult(intent, requestCode);
    }

    public void notBatteryClick(View v){
        // The battery optimisation settings screen only exists from API 23 (M), so older devices
        // do nothing.
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M){
            return;
        }
        // A Throwable is caught so a device without that settings screen shows a toast instead of
        // crashing.
        try {
            @SuppressLint("InlinedApi")
            final String ACTION = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
            startActivity(new Intent(ACTION));
        }catch(Throwable ex){
            Toast.makeText(this, R.string.opt_battery_error, Toast.LENGTH_LONG).show();
        }
    }

    public void btnBatteryInfoClick(View v){
        new AlertDialog.Builder(this)
            .setTitle(R.string.opt_battery_title)
            .setMessage(R.string.opt_battery_message)
            .setPositiveButton(R.string.button_ok, null)
            .show();
    }

    public void notBackgroundClick(View v){
        // The prompt is marked as tapped even when the power manager could not be opened, so it
        // stays hidden after any tap.
        if(!BackgroundHelper.startPowerManager(this)){
            Toast.makeText(this, R.string.opt_background_error, Toast.LENGTH_LONG).show();
        }
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("_opt_background_clicked", true)
            .apply();
        // Re-checks immediately so the now-tapped background prompt disappears.
        checkOptimizations();
    }

    public void btnBackgroundInfoClick(View v){
        new AlertDialog.Builder(this)
            .setTitle(R.string.opt_background_title)
            .setMessage(R.string.opt_background_message)
            .setPositiveButton(R.string.button_ok, null)
            .show();
    }

    /**
     * The battery prompt shows while the app is still optimised. The background prompt shows only
     * if a power manager was found and has not yet been tapped.
     */
    private void checkOptimizations(){
        // Update battery optimization button
        PowerManager pwm=(PowerManager)getSystemService(POWER_SERVICE);
        // The API check comes first so isIgnoringBatteryOptimizations, added in API 23, is never
        // called on older devices.
        boolean isOptimized=android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M &&
            !pwm.isIgnoringBatteryOptimizations(getPackageName());
        findViewById(R.id.main_opt_battery_layout).setVisibility(isOptimized?View.VISIBLE:View.GONE);

        // Update background optimization button
        // The probe result is cached in preferences. The "Reset optimizations" menu item is the
        // only place here that clears it.
        if(!prefs.contains("_opt_background_present")){
            // Check once and store whether a background/power manager is present on the device
            prefs.edit()
                .putBoolean("_opt_background_present", BackgroundHelper.hasPowerManager(this))
                .apply();
        }
        boolean present=prefs.getBoolean("_opt_background_present", false);
        boolean clicked=prefs.getBoolean("_opt_background_clicked", false);
        // Both cached flags must agree: present and not yet clicked shows the prompt, anything
        // else hides it.
        findViewById(R.id.main_opt_background_layout).setVisibility(present && !clicked ? View.VISIBLE:View.GONE);
    }
}
