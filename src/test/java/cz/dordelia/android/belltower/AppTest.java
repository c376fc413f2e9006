package cz.dordelia.android.belltower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * What the tests share: the app started over saved settings, a local clock set by the time zone, the
 * next alarm and the strikes that the two players give.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final long QUARTER = 15 * DateUtils.MINUTE_IN_MILLIS;

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void soundsPlayForATenthOfASecond() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100, 0));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Starts the app as Android does, after saving these settings (key, value, key, value ...). */
    static void start(Object... settings) {
        BTApp app = (BTApp) RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putInt((String) settings[i], (Integer) settings[i + 1]);
            }
        }
        editor.commit();
        app.onCreate();
    }

    /** Opens the screen that the launcher opens. */
    static ActivityController<ActMain> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ActMain.class, intent).setup();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Makes the local clock read hour:minute by choosing the time zone; seconds stay real. A negative
     * minute keeps the real minutes, so that quarters and hours stay where the alarms put them.
     */
    static void clockAt(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offset = (hour - utc.get(Calendar.HOUR_OF_DAY)) * 60
            + (minute < 0 ? 0 : minute - utc.get(Calendar.MINUTE));
        offset = (offset % 1440 + 1440) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    /** Local time, days from today. */
    static long at(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Today's bit in the days mask (Monday is 1, Sunday 64). */
    static int today() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return 1 << (day == Calendar.SUNDAY ? 6 : day - 2);
    }

    static ShadowAlarmManager alarms() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** When the next alarm fires, or -1 when none is set. */
    static long nextAlarm() {
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        return alarm == null ? -1 : alarm.triggerAtTime;
    }

    /** The alarm fires the given seconds ahead of the next local slot of the interval. */
    static void assertNextSlot(long interval, int advance) {
        long slot = nextAlarm() + advance * 1000L;
        long now = System.currentTimeMillis();
        assertEquals(0, (slot + TimeZone.getDefault().getOffset(slot)) % interval);
        assertTrue(slot > now && slot <= now + interval + advance * 1000L + 1000);
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /** The view that shows this text. */
    static View byText(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    /** The strikes of sound15 and sound60 that the action starts, played to the end. */
    static int[] strikes(Runnable action) {
        int[] count = new int[2];
        count(BTApp.sound15, count, 0);
        count(BTApp.sound60, count, 1);
        action.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return count;
    }

    private static void count(MediaPlayer player, int[] count, int index) {
        MediaPlayer.OnCompletionListener listener = shadowOf(player).getOnCompletionListener();
        player.setOnCompletionListener(mp -> {
            count[index]++;
            listener.onCompletion(mp);
        });
    }
}
