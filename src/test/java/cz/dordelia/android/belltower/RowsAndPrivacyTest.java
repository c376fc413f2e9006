/*
 * Opens ActMain over default settings and checks three things: the battery-optimisation row, the
 * background row backed by BackgroundHelper, and PrivacyHelper's consent together with the "npa"
 * extra of the ad request. Shadows of the power manager, package manager, toasts and dialogs play
 * the device's part. Each test changes one of these and then pauses and resumes the screen, or
 * relaunches it, to see what the screen shows again. open() must run first, because the helpers
 * read screen and controller.
 */
package cz.dordelia.android.belltower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import cz.dordelia.android.library.privacy.PrivacyHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The optimisation rows, the consent for personalised ads and the ad request that follows it.
 */
@LazyApplication(LazyLoad.ON)
public class RowsAndPrivacyTest extends AppTest {

    /**
     * Matches one row of BackgroundHelper's list; adding it to the shadow package manager makes
     * that list resolve.
     */
    private static final ComponentName VENDOR = new ComponentName("com.huawei.systemmanager",
        "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * Set by open() and replaced on relaunch, so the helpers always act on the current screen.
     */
    private ActivityController<ActMain> controller;
    private ActMain screen;

    private void open() {
        start();
        controller = launch();
        screen = controller.get();
    }

    /**
     * Pause then resume runs onResume, which the tests expect to check the rows and the consent
     * again.
     */
    private void resume() {
        controller.pause().resume();
    }

    /** Taps the row's text (0) or its info button (1). */
    private void tap(int row, int child) {
        // Relies on the row's layout order: child 0 is the text and child 1 the info button.
        click(((ViewGroup) screen.findViewById(row)).getChildAt(child));
    }

    private boolean shown(int row) {
        return screen.findViewById(row).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the popup from the view labelled menu, calls its item listener with the item found by
     * id, then idles the main looper so work posted by the item runs.
     */
    private void menu(int item) {
        click(byText(screen, R.string.menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the newest AlertDialog, so it must follow the step that shows the dialog.
     */
    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void batteryRowWhileOptimised() {
        open();
        // A fresh app is not exempt from battery optimisation, so the row shows and its text opens
        // the system settings screen.
        assertTrue(shown(R.id.main_opt_battery_layout));
        tap(R.id.main_opt_battery_layout, 0);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(screen).getNextStartedActivity().getAction());
        tap(R.id.main_opt_battery_layout, 1);
        assertEquals(screen.getString(R.string.opt_battery_message), latestMessage());

        // From here on, Robolectric refuses intents that no activity resolves, so the same tap
        // fails and the screen has to show its error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.main_opt_battery_layout, 0);
        assertEquals(screen.getString(R.string.opt_battery_error), ShadowToast.getTextOfLatestToast());

        PowerManager power = (PowerManager) screen.getSystemService(Context.POWER_SERVICE);
        // Once the app is exempt, the next resume hides the row.
        shadowOf(power).setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        resume();
        assertFalse(shown(R.id.main_opt_battery_layout));
    }

    @Test
    public void backgroundRowWhileAVendorManagerIsThere() {
        open();
        // With no vendor screen present the row is hidden, and it only appears after the component
        // is added and the menu asks again.
        assertFalse(shown(R.id.main_opt_background_layout));
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(VENDOR);
        menu(R.id.menu_opts);
        assertTrue(shown(R.id.main_opt_background_layout));
        tap(R.id.main_opt_background_layout, 1);
        assertEquals(screen.getString(R.string.opt_background_message), latestMessage());
        // The tap opens exactly that component without any toast and hides the row, which the test
        // expects to stay hidden after a resume.
        tap(R.id.main_opt_background_layout, 0);
        assertEquals(VENDOR, shadowOf(screen).getNextStartedActivity().getComponent());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shown(R.id.main_opt_background_layout));
        resume();
        assertFalse(shown(R.id.main_opt_background_layout));

        menu(R.id.menu_opts);
        assertTrue(shown(R.id.main_opt_background_layout));
        // The row is still shown but its screen is gone, so startPowerManager returns false and
        // the error toast appears.
        shadowOf(screen.getPackageManager()).removeActivity(VENDOR);
        tap(R.id.main_opt_background_layout, 0);
        assertEquals(screen.getString(R.string.opt_background_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the "npa" value from the AdMob network extras, or null when the request carries no
     * such bundle.
     */
    private String npa() {
        AdView ad = screen.findViewById(R.id.adView);
        Bundle extras = ad.getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    @Test
    public void consentIsAskedUntilAnsweredAndDecidesTheAds() {
        open();
        // No stored answer yet: the ad is requested with npa "1" and the consent dialog is up.
        assertEquals("1", npa());
        assertEquals(screen.getString(R.string.privacy_consent_message), latestMessage());
        // Refusing stores false. The resume adds no new dialog, because an answer now exists and
        // the latest dialog is the same object.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PrivacyHelper.personalizedAdsAllowed(screen));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        resume();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());

        // Revoking removes the answer, so the next resume asks again.
        menu(R.id.menu_revoke);
        press(DialogInterface.BUTTON_POSITIVE);
        resume();
        assertEquals(screen.getString(R.string.privacy_consent_message), latestMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PrivacyHelper.personalizedAdsAllowed(screen));
        // The ad of the first screen was requested before the answer, so only a new launch shows
        // the request without npa.
        controller.pause().stop().destroy();
        controller = launch();
        screen = controller.get();
        assertNull(npa());

        // The policy item opens a dialog that shows the policy text.
        menu(R.id.menu_privacy);
        assertEquals(screen.getString(R.string.privacy_policy), latestMessage());
    }
}
