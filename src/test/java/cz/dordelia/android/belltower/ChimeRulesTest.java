/*
 * Runs BTApp's static scheduling and striking code directly. Each test saves settings with
 * start(), sets the local clock with clockAt(), then changes BTApp's static fields between calls
 * and checks either the next alarm time or the counts of quarter and hour strikes. Fields set on
 * BTApp are not saved to preferences, so they hold only within one test. The last three tests
 * reach the same code through the alarm broadcast and the boot broadcast instead of calling it.
 */
package cz.dordelia.android.belltower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * BTApp's scheduling and striking rules, and the two receivers that run them.
 */
@LazyApplication(LazyLoad.ON)
public class ChimeRulesTest extends AppTest {

    @Test
    public void windowsKeepTheAlarmInside() {
        // Noon with real minutes, before a 14:00 to 16:00 window, so the first alarm is the
        // window's start today.
        clockAt(12, -1);
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127, BTApp.PREF_FROMTIME, 14 * 60, BTApp.PREF_TOTIME, 16 * 60);
        BTApp.scheduleNextAlarm();
        assertEquals(at(0, 14, 0), nextAlarm());

        // With the window now running from 10:00, noon lies inside it, so the next quarter is
        // chosen instead of the window's start.
        BTApp.fromTime = 10 * 60;
        BTApp.scheduleNextAlarm();
        assertNextSlot(QUARTER, 0);

        // overnight, in the gap after it ends and inside it after midnight
        BTApp.fromTime = 22 * 60;
        // For a 22:00 to 06:00 window, noon falls in the gap, so the alarm waits for 22:00 today;
        // at 03:xx the clock is in the part after midnight, so the next quarter applies.
        BTApp.toTime = 6 * 60;
        BTApp.scheduleNextAlarm();
        assertEquals(at(0, 22, 0), nextAlarm());
        clockAt(3, -1);
        BTApp.scheduleNextAlarm();
        assertNextSlot(QUARTER, 0);
    }

    @Test
    public void disabledDaysAreSkipped() {
        clockAt(12, -1);
        // Today's bit is cleared, so the 09:00 to 17:00 window moves to tomorrow.
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127 & ~today(), BTApp.PREF_FROMTIME, 9 * 60, BTApp.PREF_TOTIME, 17 * 60);
        BTApp.scheduleNextAlarm();
        assertEquals(at(1, 9, 0), nextAlarm());

        // With an overnight window, today's 22:00 is skipped and tomorrow's 00:00 is kept, so each
        // slot is judged by its own calendar day.
        BTApp.fromTime = 22 * 60;
        BTApp.toTime = 6 * 60;
        BTApp.scheduleNextAlarm();
        assertEquals(at(1, 0, 0), nextAlarm());

        // Moves today's bit two days on, wrapping past Sunday: Saturday 32 << 2 = 128 becomes 1
        // (Monday), Sunday 256 becomes 2, and Friday gives 64, which is kept.
        int dayAfterTomorrow = today() << 2;
        BTApp.days = dayAfterTomorrow > 64 ? dayAfterTomorrow >> 7 : dayAfterTomorrow;
        // Equal from and to times are expected to cover the whole day, so the first slot is
        // midnight of the only enabled day.
        BTApp.fromTime = BTApp.toTime = 0;
        BTApp.scheduleNextAlarm();
        assertEquals(at(2, 0, 0), nextAlarm());

        // With no day enabled, no alarm is set at all.
        BTApp.days = 0;
        BTApp.scheduleNextAlarm();
        assertEquals(-1, nextAlarm());
    }

    @Test
    public void advanceAndRoundingToTheInterval() {
        clockAt(12, -1);
        // half an hour off UTC's hours, as in India: the hours are still the local ones
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 30 * 60000, "half"));
        // With only hourly chimes and a window starting at 14:10, the first whole hour inside the
        // window is 15:00.
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127, BTApp.PREF_EVERY15, false, BTApp.PREF_EVERY60, true,
            BTApp.PREF_FROMTIME, 14 * 60 + 10, BTApp.PREF_TOTIME, 16 * 60);
        BTApp.scheduleNextAlarm();
        assertEquals(at(0, 15, 0), nextAlarm());

        // An advance of 30 seconds moves the alarm 30000 ms ahead of the slot.
        BTApp.advanceEnabled = true;
        BTApp.advance = 30;
        BTApp.scheduleNextAlarm();
        assertEquals(at(0, 15, 0) - 30000, nextAlarm());

        // A whole-day window puts the alarm 30 s before the next local hour.
        BTApp.fromTime = BTApp.toTime;
        BTApp.scheduleNextAlarm();
        assertNextSlot(DateUtils.HOUR_IN_MILLIS, 30);

        // With neither quarters nor hours chosen, nothing is scheduled.
        BTApp.every60 = false;
        BTApp.scheduleNextAlarm();
        assertEquals(-1, nextAlarm());
    }

    /**
     * Sets the clock to exactly hour:minute and counts the strikes that one executeChime call
     * plays.
     */
    static int[] chimeAt(int hour, int minute) {
        clockAt(hour, minute);
        return strikes(() -> BTApp.executeChime(false));
    }

    @Test
    public void quartersStrikeTheirNumber() {
        start(BTApp.PREF_DAYS, 127);
        // The tests expect the chime to round to the nearest quarter: 10:16 gives quarter 1, 10:31
        // gives 2, 10:46 gives 3, and 11:02 gives the full hour's 4.
        assertArrayEquals(new int[] {1, 0}, chimeAt(10, 16));
        assertArrayEquals(new int[] {2, 0}, chimeAt(10, 31));
        assertArrayEquals(new int[] {3, 0}, chimeAt(10, 46));
        assertArrayEquals(new int[] {4, 0}, chimeAt(11, 2));
        // Without incremental quarters, each quarter strikes once.
        BTApp.incremental15 = false;
        assertArrayEquals(new int[] {1, 0}, chimeAt(10, 46));
    }

    @Test
    public void hoursStrikeAfterTheQuarters() {
        start(BTApp.PREF_DAYS, 127, BTApp.PREF_EVERY60, true, BTApp.PREF_INC60, true);
        // 14:55 rounds to 15:00, so 4 quarter strikes come first, then 3 for the hour on a
        // twelve-hour dial; 00:02 strikes 12.
        assertArrayEquals(new int[] {4, 3}, chimeAt(14, 55));
        assertArrayEquals(new int[] {4, 3}, chimeAt(15, 2));
        assertArrayEquals(new int[] {4, 12}, chimeAt(0, 2));
        assertArrayEquals(new int[] {2, 0}, chimeAt(15, 31));
        // zero15 silences the quarters on the full hour only, and incremental60 off leaves one
        // hour strike.
        BTApp.zero15 = true;
        assertArrayEquals(new int[] {0, 3}, chimeAt(15, 2));
        BTApp.incremental60 = false;
        assertArrayEquals(new int[] {0, 1}, chimeAt(15, 2));

        // an alarm that fires a minute early for the window's first hour strikes that hour
        BTApp.advanceEnabled = true;
        BTApp.advance = 60;
        // At 14:59 the clock is still before the window's 15:00 start.
        BTApp.fromTime = 15 * 60;
        BTApp.toTime = 16 * 60;
        assertArrayEquals(new int[] {0, 1}, chimeAt(14, 59));
    }

    /** Fires the scheduled alarm: its broadcast reaches AlarmReceiver. */
    static int[] fire() {
        // Peeks the alarm before strikes() runs, so the alarm fired is the one scheduled and not a
        // later one.
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        return strikes(() -> alarms().fireAlarm(alarm));
    }

    @Test
    public void alarmStrikesAndSchedulesTheNext() {
        clockAt(15, 2);
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127, BTApp.PREF_EVERY60, true, BTApp.PREF_INC60, true);
        BTApp.scheduleNextAlarm();
        // At 15:02 the alarm strikes 4 quarters and 3 hours and then leaves the next quarter
        // scheduled.
        assertArrayEquals(new int[] {4, 3}, fire());
        assertNextSlot(QUARTER, 0);
    }

    @Test
    public void alarmOutsideTheWindowOrOnADisabledDayOnlyReschedules() {
        clockAt(20, -1);
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127, BTApp.PREF_FROMTIME, 9 * 60, BTApp.PREF_TOTIME, 17 * 60);
        BTApp.scheduleNextAlarm();
        // At 20:xx, outside 09:00 to 17:00, firing strikes nothing and only moves the alarm to
        // tomorrow's 09:00.
        assertArrayEquals(new int[] {0, 0}, fire());
        assertEquals(at(1, 9, 0), nextAlarm());

        BTApp.fromTime = BTApp.toTime = 0;
        // A whole-day window with today disabled again gives silence and tomorrow's midnight.
        BTApp.days = 127 & ~today();
        assertArrayEquals(new int[] {0, 0}, fire());
        assertEquals(at(1, 0, 0), nextAlarm());
    }

    @Test
    public void bootSchedulesTheNextAlarm() {
        start(BTApp.PREF_ENABLED, true, BTApp.PREF_DAYS, 127);
        // start() alone sets no alarm; only the BOOT_COMPLETED broadcast and a looper idle
        // schedule one.
        assertEquals(-1, nextAlarm());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNextSlot(QUARTER, 0);
    }
}
