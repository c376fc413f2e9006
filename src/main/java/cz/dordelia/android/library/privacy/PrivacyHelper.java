package cz.dordelia.android.library.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Asks once for consent to personalised ads and keeps the answer in the default preferences.
 * No stored answer means the user has not been asked yet, and ads stay non-personalised.
 */
public class PrivacyHelper {

    private static final String PREF_CONSENT = "_privacy_personalized_ads";

    private final Activity mActivity;
    private AlertDialog mDialog;

    public PrivacyHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows the consent dialog while no answer is stored, unless it is already showing.
     */
    public void handleConsent() {
        if (prefs(mActivity).contains(PREF_CONSENT) || (mDialog != null && mDialog.isShowing())) {
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs(mActivity).edit()
                    .putBoolean(PREF_CONSENT, which == DialogInterface.BUTTON_POSITIVE)
                    .apply();
            }
        };
        mDialog = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.privacy_consent_title)
            .setMessage(R.string.privacy_consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_allow, answer)
            .setNegativeButton(R.string.privacy_refuse, answer)
            .show();
    }

    public static boolean personalizedAdsAllowed(Context context) {
        return prefs(context).getBoolean(PREF_CONSENT, false);
    }

    public static void showPolicyDialog(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_title)
            .setMessage(R.string.privacy_policy)
            .setPositiveButton(R.string.button_ok, null)
            .show();
    }

    /**
     * Once confirmed, the answer is forgotten and the next handleConsent asks again.
     */
    public static void showRevokeDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.menu_revoke)
            .setMessage(R.string.privacy_revoke_message)
            .setNegativeButton(R.string.button_cancel, null)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs(activity).edit().remove(PREF_CONSENT).apply();
                }
            })
            .show();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
