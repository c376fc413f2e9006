/*
 * Each test saves settings with start(), launches ActMain, taps its views as a user would, and
 * then checks three kinds of result: the views' state, the values written under BTApp's keys in
 * the default preferences, and BTApp's static fields, players or next alarm. The view helpers look
 * up ids on screen, so every test sets it from launch() before using them. Clicks go through
 * AppTest.click, which idles the main looper, so the handlers' posted work is done before each
 * assertion.
 */
package cz.dordelia.android.belltower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings screen's jobs, each through the views that a user taps.
 */
@LazyApplication(LazyLoad.ON)
public class ScreenTest extends AppTest {

    /**
     * Ordered Monday to Sunday like the bits of the days mask, so a day's index is the
     * trailing-zero count of its bit: Wednesday's 4 gives index 2, main_we.
     */
    private static final int[] DAY_LABELS = { R.id.main_mo, R.id.main_tu, R.id.main_we, R.id.main_th,
        R.id.main_fr, R.id.main_sa, R.id.main_su };

    /**
     * Set in each test from launch(); the helpers below fail while it is null.
     */
    private ActMain screen;

    private View view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Turns an id into its view and uses AppTest's click, which runs what the click posts.
     */
    private void click(int id) {
        click(view(id));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    /**
     * The day labels show whether a day is on by their text size: an enabled day is drawn larger.
     */
    private float size(int id) {
        return ((TextView) view(id)).getTextSize();
    }

    @Test
    public void startShowsTheSavedSettingsAndSchedules() {
        clockAt(12, -1);
        // The mask 1 | 4 turns on Monday and Wednesday, and 8 * 60 + 30 = 510 minutes must show as
        // "08:30".
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_FROMTIME, 8 * 60 + 30, BTApp.PREF_TOTIME, 20 * 60,
            BTApp.PREF_DAYS, 1 | 4, BTApp.PREF_EVERY15, true);
        assertTrue(BTApp.enabled && BTApp.days == 5 && BTApp.fromTime == 8 * 60 + 30);
        screen = launch().get();
        assertTrue(checked(R.id.main_btn_enable));
        assertEquals("08:30", text(R.id.main_btn_from));
        assertEquals("20:00", text(R.id.main_btn_to));
        // Monday and Wednesday share the large size, while the disabled Tuesday is smaller.
        assertTrue(size(R.id.main_mo) > size(R.id.main_tu) && size(R.id.main_we) == size(R.id.main_mo));
        assertTrue(checked(R.id.main_every15) && view(R.id.main_test15).isEnabled());
        // Starting with the chime enabled is expected to set an alarm later than now.
        assertTrue(nextAlarm() > System.currentTimeMillis());
    }

    @Test
    public void toggleSchedulesOrCancels() {
        start(BTApp.PREF_DAYS, 127);
        screen = launch().get();
        assertEquals(-1, nextAlarm());
        // The switch saves its state and sets the next quarter's alarm; switching it off again
        // cancels the alarm.
        click(R.id.main_btn_enable);
        assertTrue(prefs().getBoolean(BTApp.PREF_ENABLED, false));
        assertNextSlot(QUARTER, 0);
        click(R.id.main_btn_enable);
        assertFalse(prefs().getBoolean(BTApp.PREF_ENABLED, true));
        assertEquals(-1, nextAlarm());
    }

    /**
     * Opens the button's time picker, sets the time on the newest dialog and confirms it.
     */
    private void pickTime(int button, int hour, int minute) {
        click(button);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void timeWindowIsPickedSavedAndShown() {
        // At 20:xx the new 09:00 to 17:00 window has already closed today, so the alarm moves to
        // tomorrow's 09:00.
        clockAt(20, -1);
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127);
        screen = launch().get();
        pickTime(R.id.main_btn_from, 9, 0);
        pickTime(R.id.main_btn_to, 17, 0);
        assertEquals("09:00", text(R.id.main_btn_from));
        assertEquals("17:00", text(R.id.main_btn_to));
        // The window is stored as minutes after midnight: 540 and 1020.
        assertEquals(9 * 60, prefs().getInt(BTApp.PREF_FROMTIME, 0));
        assertEquals(17 * 60, prefs().getInt(BTApp.PREF_TOTIME, 0));
        assertEquals(at(1, 9, 0), nextAlarm());
    }

    @Test
    public void dayLabelsFlipTheirDay() {
        clockAt(12, -1);
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127);
        screen = launch().get();
        // Picks the label for today's bit through DAY_LABELS' order.
        int label = DAY_LABELS[Integer.numberOfTrailingZeros(today())];
        float large = size(label);
        // Turning today off shrinks its label, saves the mask without today's bit, and moves the
        // alarm to tomorrow's midnight.
        click(label);
        assertEquals(127 & ~today(), prefs().getInt(BTApp.PREF_DAYS, 0));
        assertTrue(size(label) < large);
        assertEquals(at(1, 0, 0), nextAlarm());
        // Turning today on again restores the exact size and the next quarter's alarm.
        click(label);
        assertEquals(127, prefs().getInt(BTApp.PREF_DAYS, 0));
        assertEquals(large, size(label), 0);
        assertNextSlot(QUARTER, 0);
    }

    private int[] chime(int button) {
        return strikes(() -> click(button));
    }

    @Test
    public void quarterAndHourChoicesSetTheStrikes() {
        // At 15:02 a chime counts as the full hour, so every quarter test plays all 4 quarter
        // strikes.
        clockAt(15, 2);
        start(BTApp.PREF_DAYS, 127);
        screen = launch().get();
        // The hour options start disabled because hourly chimes are off.
        assertFalse(view(R.id.main_zero15).isEnabled() || view(R.id.main_test60).isEnabled());
        View test = byText(screen, R.string.test);
        assertArrayEquals(new int[] {4, 0}, strikes(() -> click(test)));
        // Turning on hourly chimes adds one hour strike and enables zero15.
        click(R.id.main_every60);
        assertTrue(prefs().getBoolean(BTApp.PREF_EVERY60, false) && view(R.id.main_zero15).isEnabled());
        assertArrayEquals(new int[] {4, 1}, strikes(() -> click(test)));
        // Incremental hours give 3 strikes for 15:00, and zero15 then silences the quarters on the
        // full hour.
        click(R.id.main_incremental60);
        assertArrayEquals(new int[] {4, 3}, strikes(() -> click(test)));
        click(R.id.main_zero15);
        assertArrayEquals(new int[] {0, 3}, strikes(() -> click(test)));
        // Turning incremental quarters off disables zero15, and turning quarters off disables
        // their sound and increment views.
        click(R.id.main_incremental15);
        assertFalse(view(R.id.main_zero15).isEnabled());
        click(R.id.main_every15);
        assertFalse(view(R.id.main_sound15).isEnabled() || view(R.id.main_incremental15).isEnabled());
        // The disabled zero15 keeps its saved value, and the quarter settings are saved as off.
        assertTrue(prefs().getBoolean(BTApp.PREF_INC60, false) && prefs().getBoolean(BTApp.PREF_ZERO15, false));
        assertFalse(prefs().getBoolean(BTApp.PREF_INC15, true) || prefs().getBoolean(BTApp.PREF_EVERY15, true));
        assertEquals(-1, nextAlarm());
        // With only hourly chimes left, enabling puts the alarm on the next local hour.
        click(R.id.main_btn_enable);
        assertNextSlot(DateUtils.HOUR_IN_MILLIS, 0);
    }

    @Test
    public void testButtonsStrikeWithoutRescheduling() {
        // At 10:20 the quarter test plays one strike, and the hour test plays one strike without
        // incremental hours.
        clockAt(10, 20);
        start(BTApp.PREF_DAYS, 127, BTApp.PREF_EVERY60, true);
        screen = launch().get();
        assertArrayEquals(new int[] {1, 0}, chime(R.id.main_test15));
        assertArrayEquals(new int[] {0, 1}, chime(R.id.main_test60));
        // Setting enabled directly and pressing the test button strikes but sets no alarm.
        BTApp.enabled = true;
        assertArrayEquals(new int[] {1, 0}, strikes(() -> click(byText(screen, R.string.test))));
        assertEquals(-1, nextAlarm());
    }

    @Test
    public void soundsComeFromTheSpinnersOrTheRingtonePicker() {
        // a system sound chosen while the picker never answered: the spinner's sound plays instead
        start(BTApp.PREF_SYSTEM15, true);
        screen = launch().get();
        assertArrayEquals(new int[] {1, 0}, strikes(() -> BTApp.playChime(1, 0)));
        Object loaded = BTApp.sound15;
        ((Spinner) view(R.id.main_sound15)).setSelection(5);
        // The selection listener runs on the looper; it saves index 5 and loads a new player in
        // place of the old one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs().getInt(BTApp.PREF_SOUND15, 0));
        assertNotSame(loaded, BTApp.sound15);
        // The hour spinner is expected to offer 14 sounds.
        assertEquals(14, ((Spinner) view(R.id.main_sound60)).getCount());

        // The quarter system switch opens the ringtone picker with request code 15 and hides the
        // quarter spinner while a system tone is chosen.
        click(R.id.main_system15);
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(15, picker.requestCode);
        assertEquals(View.INVISIBLE, view(R.id.main_custom15).getVisibility());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // A picked URI is saved as text and becomes the quarter player's source.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs().getString(BTApp.PREF_SYSSOUND15, null));
        assertEquals(tone, shadowOf(BTApp.sound15).getSourceUri());

        // Switching off and on opens the picker again. Cancelling it turns the system tone off in
        // the view and in preferences, shows the spinner again, and leaves the player without a
        // URI source.
        click(R.id.main_system15);
        click(R.id.main_system15);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
            Activity.RESULT_CANCELED, null);
        assertFalse(checked(R.id.main_system15) || prefs().getBoolean(BTApp.PREF_SYSTEM15, true));
        assertEquals(View.VISIBLE, view(R.id.main_custom15).getVisibility());
        assertNull(shadowOf(BTApp.sound15).getSourceUri());

        // a picked tone that can't be played gives way to the spinner's sound too
        click(R.id.main_system15);
        Uri broken = Uri.parse("content://media/internal/audio/media/8");
        // Makes loading this URI throw IOException, so the screen must fall back and leave the
        // switch off.
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen, broken), new IOException());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, broken));
        assertFalse(checked(R.id.main_system15));

        // Hourly chimes enable the hour switch, whose picker uses request code 60. An OK result
        // without a URI turns the system tone off.
        click(R.id.main_every60);
        click(R.id.main_system60);
        picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(60, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertFalse(checked(R.id.main_system60) || BTApp.system60);
    }

    @Test
    public void volumeAndStream() {
        // With custom volume off, the players play at full volume, even though 40 is saved.
        start(BTApp.PREF_VOLUME_ENABLED, false, BTApp.PREF_VOLUME, 40);
        screen = launch().get();
        assertEquals(1f, shadowOf(BTApp.sound15).getLeftVolume(), 0);
        SeekBar bar = (SeekBar) view(R.id.main_volume);
        assertFalse(bar.isEnabled());
        // Turning custom volume on applies the saved 40 as 0.4.
        click(R.id.main_volume_custom);
        assertTrue(bar.isEnabled() && prefs().getBoolean(BTApp.PREF_VOLUME_ENABLED, false));
        assertEquals(0.4f, shadowOf(BTApp.sound60).getLeftVolume(), 0.001);
        bar.setProgress(70);
        // The test expects the value to be saved when tracking stops, so it calls the listener
        // itself: 70 is saved and applied as 0.7.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(70, prefs().getInt(BTApp.PREF_VOLUME, 0));
        assertEquals(0.7f, shadowOf(BTApp.sound15).getRightVolume(), 0.001);
        // Turning custom volume off returns the players to full volume.
        click(R.id.main_volume_custom);
        assertEquals(1f, shadowOf(BTApp.sound15).getLeftVolume(), 0);

        // Players start on the notification stream; the music switch moves both players and the
        // screen's volume keys to the music stream.
        assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(BTApp.sound60).getTheAudioStreamType());
        click(R.id.main_music_stream);
        assertTrue(prefs().getBoolean(BTApp.PREF_STREAM_MUSIC, false));
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(BTApp.sound15).getTheAudioStreamType());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(BTApp.sound60).getTheAudioStreamType());
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
    }

    /**
     * Opens the advance dialog, types into its EditText and confirms.
     */
    private void enterAdvance(String seconds) {
        click(R.id.main_offset);
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(seconds);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void advanceMovesTheAlarmEarlier() {
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127);
        screen = launch().get();
        // The advance field stays disabled until its switch is on.
        assertFalse(view(R.id.main_offset).isEnabled());
        click(R.id.main_offset_enable);
        assertTrue(view(R.id.main_offset).isEnabled() && prefs().getBoolean(BTApp.PREF_ADV_ENABLED, false));
        // With no advance saved, enabling it moves the alarm 10 s ahead of the quarter.
        assertNextSlot(QUARTER, 10);
        // An empty entry saves nothing and keeps the 10 s shown.
        enterAdvance("");
        assertEquals("10 s", text(R.id.main_offset));
        assertFalse(prefs().contains(BTApp.PREF_ADVANCE));
        // 45 is saved and moves the alarm 45 s ahead of the next quarter.
        enterAdvance("45");
        assertEquals("45 s", text(R.id.main_offset));
        assertEquals(45, prefs().getInt(BTApp.PREF_ADVANCE, 0));
        assertNextSlot(QUARTER, 45);
    }
}
