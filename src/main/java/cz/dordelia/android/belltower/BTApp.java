/*
 * Runs a chiming clock. At start-up it reads the saved settings into static fields and prepares
 * two MediaPlayers, one for quarter chimes and one for hour chimes. scheduleNextAlarm arms one
 * exact wake-up alarm at the next local quarter or hour boundary. That boundary must fall on an
 * enabled weekday and inside the from/to window, and the alarm is moved earlier by the advance
 * seconds when that option is on. executeChime works out the current quarter, counts the strokes
 * and passes them to playChime, which plays them in turn through the completion listener. All
 * state is static, so onCreate must run before the other methods.
 */
package cz.dordelia.android.belltower;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.Calendar;

public class BTApp extends Application {

	/**
	 * Set once in onCreate. The pending intent targets AlarmReceiver, so scheduleNextAlarm
	 * replaces a single alarm and cancelAlarm removes it.
	 */
	public static AlarmManager alarmMgr;
	public static PendingIntent alarmIntent;

	// preferences names
	public static final String PREF_ENABLED = "enabled";
	public static final String PREF_FROMTIME = "fromTime";
	public static final String PREF_TOTIME = "toTime";
	public static final String PREF_DAYS = "days";
	public static final String PREF_ADV_ENABLED = "advEnabled";
	public static final String PREF_ADVANCE = "advance";
	public static final String PREF_VOLUME_ENABLED = "volumeEnabled";
	public static final String PREF_VOLUME = "volume";
	public static final String PREF_INC15 = "inc15";
	public static final String PREF_ZERO15 = "zero15";
	public static final String PREF_EVERY15 = "every15";
	public static final String PREF_SYSTEM15 = "system15";
	public static final String PREF_INC60 = "inc60";
	public static final String PREF_EVERY60 = "every60";
	public static final String PREF_SYSTEM60 = "system60";
	public static final String PREF_SOUND15 = "sound15";
	public static final String PREF_SOUND60 = "sound60";
	public static final String PREF_SYSSOUND15 = "sysSound15";
	public static final String PREF_SYSSOUND60 = "sysSound60";
	public static final String PREF_STREAM_MUSIC = "music";

	// default values
	public static final boolean DEF_ENABLED = false;
	public static final int DEF_FROMTIME = 0;
	public static final int DEF_TOTIME = 0;
	/**
	 * Bit i enables one weekday, from Monday as bit 0 to Sunday as bit 6, so 31 enables Monday to
	 * Friday.
	 */
	public static final int DEF_DAYS = 31;
	public static final boolean DEF_ADV_ENABLED = false;
	public static final int DEF_ADVANCE = 10;
	public static final boolean DEF_VOLUME_ENABLED = false;
	/**
	 * Negative means full volume; see setVolume.
	 */
	public static final int DEF_VOLUME = -1;
	public static final boolean DEF_INC15 = true;
	public static final boolean DEF_ZERO15 = false;
	public static final boolean DEF_EVERY15 = true;
	public static final boolean DEF_SYSTEM15 = false;
	public static final boolean DEF_INC60 = false;
	public static final boolean DEF_EVERY60 = false;
	public static final boolean DEF_SYSTEM60 = false;
	public static final int DEF_SOUND15 = 0;
	public static final int DEF_SOUND60 = 1;
	public static final boolean DEF_STREAM_MUSIC = false;

	public static AudioManager audioManager;

	public static boolean enabled = DEF_ENABLED;
	/**
	 * Minutes since midnight. When fromTime equals toTime there is no window, and a fromTime
	 * greater than toTime gives a window that runs over midnight.
	 */
	public static int fromTime;
	public static int toTime;
	public static int days;
	public static boolean advanceEnabled;
	/**
	 * Seconds by which each alarm is set earlier than its slot.
	 */
	public static int advance;
	public static boolean every15 = DEF_EVERY15;
	public static boolean every60 = DEF_EVERY60;
	public static boolean incremental15 = DEF_INC15;
	public static boolean zero15 = DEF_ZERO15;
	public static boolean incremental60 = DEF_INC60;
	public static boolean system15 = DEF_SYSTEM15;
	public static boolean system60 = DEF_SYSTEM60;
	public static String sysSound15 = null;
	public static String sysSound60 = null;
	
	public static boolean streamMusic = DEF_STREAM_MUSIC;

	/**
	 * Display names in the same order as resSounds, so one index picks both the name and the
	 * resource.
	 */
	public static final String[] strSounds = { "Bell High", "Bell Low",
			"Chime High", "Chime Low", "Cuckoo Clock High", "Cuckoo Clock Low",
			"Tubular Bell High", "Tubular Bell Low", "Bird - Hawk",
			"Bird - Lark", "Bird - Parrot", "Bird - Rooster",
			"Bird - Vulture High", "Bird - Vulture Low" };

	public static final int MAX_VOLUME = 100;

	public static MediaPlayer sound15;
	public static MediaPlayer sound60;

	private static Context mContext;

	private static final int resSounds[] = { R.raw.bell_high, R.raw.bell_low,
			R.raw.chime_high, R.raw.chime_low, R.raw.cuckoo_high,
			R.raw.cuckoo_low, R.raw.bell2_high, R.raw.bell2_low, R.raw.hawk,
			R.raw.lark, R.raw.parrot, R.raw.rooster, R.raw.vulture_high,
			R.raw.vulture_low };

	/**
	 * Player gain from 0.0 to 1.0, kept so that players built later by load15 and load60 get it
	 * too.
	 */
	private static float volume;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept statically because the static loaders need a context for resources and wake mode.
		mContext = getApplicationContext();
		alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// FLAG_IMMUTABLE only exists from API 23, so older versions get the intent without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this,
					AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE
					| PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this,
					AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		enabled = prefs.getBoolean(PREF_ENABLED, DEF_ENABLED);
		fromTime = prefs.getInt(PREF_FROMTIME, DEF_FROMTIME);
		toTime = prefs.getInt(PREF_TOTIME, DEF_TOTIME);
		days = prefs.getInt(PREF_DAYS, DEF_DAYS);
		advanceEnabled = prefs.getBoolean(PREF_ADV_ENABLED,
				DEF_ADV_ENABLED);
		advance = prefs.getInt(PREF_ADVANCE, DEF_ADVANCE);
		// The stored volume only counts when its switch is on; otherwise -1 gives full volume.
		setVolume(prefs.getBoolean(PREF_VOLUME_ENABLED, DEF_VOLUME_ENABLED) ? prefs.getInt(PREF_VOLUME, DEF_VOLUME) : -1);
		incremental15 = prefs.getBoolean(PREF_INC15, DEF_INC15);
		zero15 = prefs.getBoolean(PREF_ZERO15, DEF_ZERO15);
		every15 = prefs.getBoolean(PREF_EVERY15, DEF_EVERY15);
		system15 = prefs.getBoolean(PREF_SYSTEM15, DEF_SYSTEM15);
		incremental60 = prefs.getBoolean(PREF_INC60, DEF_INC60);
		every60 = prefs.getBoolean(PREF_EVERY60, DEF_EVERY60);
		system60 = prefs.getBoolean(PREF_SYSTEM60, DEF_SYSTEM60);
		sysSound15 = prefs.getString(PREF_SYSSOUND15, null);
		sysSound60 = prefs.getString(PREF_SYSSOUND60, null);
		streamMusic = prefs.getBoolean(PREF_STREAM_MUSIC, DEF_STREAM_MUSIC);
		// Must come after streamMusic, system15/60 and sysSound15/60 are read, because the loaders
		// use them.
		// A system sound that can't be played gives way to the built-in one, so that the chimes go on.
		if (!load15(prefs.getInt(PREF_SOUND15, DEF_SOUND15))) {
			system15 = false;
			load15(prefs.getInt(PREF_SOUND15, DEF_SOUND15));
		}
		if (!load60(prefs.getInt(PREF_SOUND60, DEF_SOUND60))) {
			system60 = false;
			load60(prefs.getInt(PREF_SOUND60, DEF_SOUND60));
		}
	}

	/**
	 * First finds the next interval boundary in local time. If that moment falls on a disabled
	 * weekday or outside the window, the alarm goes instead to fromTime on the next suitable day,
	 * rounded up to a boundary.
	 */
	public static void scheduleNextAlarm() {
		// Nothing could ever chime, so any pending alarm is dropped instead.
		if (!enabled || days == 0 || !(every15 || every60)) {
			cancelAlarm();
			return;
		}
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		if (advanceEnabled) {
			// Shifting now forward by the advance makes the boundary search see the slot the alarm
			// stands for, not its earlier firing time.
			now += advance * 1000;
		}
		long interval = every15 ? 15 * DateUtils.MINUTE_IN_MILLIS
				: DateUtils.HOUR_IN_MILLIS;
		now += 1000; // we add just 1 second so that possible current alarm is
						// not scheduled
		long when = now - (now + cal.getTimeZone().getOffset(now)) % interval; // rest of the result contains offset
											// to full local 15 (or 60) minute
		when += interval; // we have next alarm time
		if (advanceEnabled) {
			when -= advance * 1000;
		}
		cal.setTimeInMillis(when);
		
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6, matching the bits of days.
		day = (day == Calendar.SUNDAY) ? 6 : day - 2;
		int dayMask = 1 << day;
		int time = -1;
		boolean rollDay = false;
		if ((days & dayMask) != dayMask) {
			// bitmask check: the day is disabled, move to the opening time
			// of the next enabled day
			time = fromTime;
			// With no window, or one over midnight, a disabled day falls back to midnight of the
			// next enabled day.
			if (time >= toTime) {
				time = 0;
			}
		} else if (fromTime != toTime) {
			int ctime = (cal.get(Calendar.HOUR_OF_DAY) * 60)
					+ cal.get(Calendar.MINUTE);
			// This only happens when the window runs over midnight: the gap between toTime and
			// fromTime ends at fromTime on the same day.
			if (ctime > toTime && ctime < fromTime) {
				time = fromTime;
			} else if (fromTime < toTime) {
				if (ctime < fromTime) {
					time = fromTime;
				} else if (ctime > toTime) {
					// After the end of a same-day window, the next start is tomorrow.
					time = fromTime;
					rollDay = true;
				}
			}
		}
		
		// time stays -1 when the boundary found above is already allowed, and that boundary is
		// then used as is.
		if (time >= 0) {
			if (rollDay) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			cal.set(Calendar.HOUR_OF_DAY, time / 60);
			cal.set(Calendar.MINUTE, time % 60);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// The loop checks the day already in cal first, so an enabled day keeps its own date.
			int cday = cal.get(Calendar.DAY_OF_WEEK);
			// move forward until an enabled day is found
			do {
				cday = (cday == Calendar.SUNDAY) ? 6 : cday - 2;
				dayMask = 1 << cday;
				if ((days & dayMask) == dayMask) {
					break;
				}
				cal.add(Calendar.DAY_OF_YEAR, 1);
				cday = cal.get(Calendar.DAY_OF_WEEK);
			} while (true);
			when = cal.getTimeInMillis();

			// Rounds up to the next local boundary: with 15-minute slots a fromTime of 8:07 gives
			// 8:15, while 8:00 stays 8:00.
			long rest = (when + cal.getTimeZone().getOffset(when)) % interval;
			when -= rest;
			if (rest != 0) {
				when += interval;
			}
			if (advanceEnabled) {
				when -= advance * 1000;
			}
		}
		
		// setExactAndAllowWhileIdle still fires in Doze. From KitKat plain set may be batched, so
		// setExact is used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when,
					alarmIntent);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, when, alarmIntent);
			} else {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, when, alarmIntent);
			}
		}
	}

	private static void cancelAlarm() {
		if (alarmMgr == null) {
			return;
		}
		alarmMgr.cancel(alarmIntent);
	}

	/**
	 * A negative vol means full volume; otherwise vol is taken out of MAX_VOLUME, so 50 gives 0.5.
	 */
	public static void setVolume(int vol) {
		volume = ((vol < 0) ? 1.0f : (float) vol / MAX_VOLUME);
		if (sound15!=null)
			sound15.setVolume(volume, volume);
		if (sound60!=null)
			sound60.setVolume(volume, volume);
	}

	/**
	 * True while a chime sequence plays. A call to playChime during that time is dropped, not
	 * queued.
	 */
	private static volatile boolean working = false;
	/**
	 * Strokes still to play after the current one.
	 */
	private static int chime15;
	private static int chime60; 

	/**
	 * Quarter strokes always play before hour strokes, and each finished stroke starts the next
	 * through PlaybackCompleteListener.
	 */
	public static void playChime(int count15, int count60) {
		if (!working) {
			if (count15 > 0 || count60 > 0) {
				working = true;
				chime15 = count15;
				chime60 = count60;
				if (count15 > 0) {
					--chime15;
					sound15.start();
				} else {
					--chime60;
					sound60.start();
				}
			}
		}
	}

	private static class PlaybackCompleteListener implements
			OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (chime15 > 0) {
				--chime15;
				sound15.start();
			} else if (chime60 > 0) {
				--chime60;
				sound60.start();
			} else {
				working = false;
			}
		}
	}

	/**
	 * Builds a new quarter player from either the chosen system sound URI or the built-in resource
	 * at soundId. Returns false if any step up to prepare throws, leaving sound15 holding an
	 * unprepared player.
	 */
	public static boolean load15(int soundId) {
		sound15 = new MediaPlayer();
		// The stream type has to be set before prepare to take effect.
		sound15.setAudioStreamType(streamMusic ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION);
		try {
			AssetFileDescriptor afd;
			if (system15) {
				sound15.setDataSource(mContext, Uri.parse(sysSound15));
			} else {
				afd = mContext.getResources().openRawResourceFd(
						resSounds[soundId]);
				sound15.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// setDataSource has already taken what it needs, so the descriptor is closed at
				// once.
				afd.close();
			}
			sound15.prepare();
 		} catch (Exception e) { return false; }
		sound15.setLooping(false);
		sound15.setVolume(volume, volume);
		// Holds a partial wake lock during playback so the CPU stays on through a stroke.
		sound15.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
		sound15.setOnCompletionListener(new PlaybackCompleteListener());
		
		return true;
	}

	/**
	 * Works like load15, for the hour player.
	 */
	public static boolean load60(int soundId) {
		sound60 = new MediaPlayer();
		sound60.setAudioStreamType(streamMusic ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_NOTIFICATION);
		try {
			AssetFileDescriptor afd;
			if (system60) {
				sound60.setDataSource(mContext, Uri.parse(sysSound60));
			} else {
				afd = mContext.getResources().openRawResourceFd(
						resSounds[soundId]);
				sound60.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			sound60.prepare();
		} catch (Exception e) { return false; }
		sound60.setLooping(false);
		sound60.setVolume(volume, volume);
		sound60.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
		sound60.setOnCompletionListener(new PlaybackCompleteListener());
		
		return true;
	}

	/**
	 * With reschedule true it re-arms after chiming. Outside the window or on a disabled day it
	 * re-arms anyway and plays nothing.
	 */
	public static void executeChime(boolean reschedule) {
		if (!every15 && !every60) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		// add carries into minute, hour and day, so an alarm that fires early reads as its slot's
		// time. The quarter ranges below absorb alarms that fire a little off.
		cal.add(Calendar.SECOND, advanceEnabled ? advance + 1 : 1);
		int minutes = cal.get(Calendar.MINUTE);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		int quarter = 0;
		boolean inWindow = true;

		if (fromTime != toTime) {
			int ctime = hours * 60 + minutes;
			if ((ctime < fromTime && ctime > toTime)
					|| (fromTime < toTime && (ctime < fromTime || ctime > toTime))) {
				inWindow = false;
				scheduleNextAlarm();
			}
		}
		if (inWindow) {
			day = (day == Calendar.SUNDAY) ? 6 : day - 2;
			int dayMask = 1 << day;
			if ((days & dayMask) != dayMask) {
				scheduleNextAlarm();
			} else {
				// Slots are centred on the quarters, 7 minutes either way: 53 to 7 is the full
				// hour, 38 to 52 the third quarter, 23 to 37 the half, and 8 to 22 the first.
				if (minutes >= 53 || minutes < 8) {
					quarter = 4;
				} else if (minutes >= 38) {
					quarter = 3;
				} else if (minutes >= 23) {
					quarter = 2;
				} else {
					quarter = 1;
				}

				int count15 = 0;
				int count60 = 0;

				// With only every60 on, count15 stays 0, so a slot that isn't the full hour plays
				// nothing.
				if (every15) {
					count15 = incremental15 ? quarter : 1;
				}
				if (quarter == 4 && every60) {
					// zero15 silences the quarter strokes on the full hour, leaving only the hour
					// strokes.
					count15 = zero15 ? 0 : count15;
					if (incremental60) {
						// Here minutes >= 30 means 53 or more, so the hour about to begin is
						// counted: 14:58 gives 2 + 1 = 3 strokes, and both 23:55 and 12:03 give
						// 12.
						count60 = hours % 12 + ((minutes >= 30) ? 1 : 0);
						if (count60 == 0)
							count60 = 12;
					} else {
						count60 = 1;
					}
				}
				playChime(count15, count60);
				if (reschedule) {
					scheduleNextAlarm();
				}
			}
		}
	}
}
