/*
 * Builds the settings screen from a preference resource and gives its entries click handlers.
 * These show the app version, reset the playlists after a confirmation dialog, open the background
 * and license screens, open the store page through a market: URI, and offer a premium upgrade. The
 * upgrade entry follows MyAppApplication.isPremium(). It is removed from "category_info" in
 * onCreate and onResume when the app is premium, and after a successful result from
 * PremiumUpgradeActivity. Every handler returns false.
 */
package com.renravo.sweetsleep.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;
import android.widget.Toast;

import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.data.PlayListDao;

public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.activity_setting_title);

        // Every key looked up below must exist in this resource, or findPreference returns null.
        addPreferencesFromResource(R.layout.activity_setting);

        //アプリバージョン情報を取得して表示させる
        try {
            // If the package lookup throws NameNotFoundException, control jumps to the catch at
            // the end, and none of the listeners below get set.
            String versionName = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(),0).versionName;
            Preference pref = getPreferenceScreen().findPreference("prefVersionInfo");
            pref.setSummary(versionName);

            //プレイヤーリストを初期化。
            Preference myPref = findPreference("prefListReset");
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The dialog can be dismissed with back, and the null negative listener only
                    // closes it. Only the confirm button resets.
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle(R.string.dialog_title_playList_reset)
                            .setMessage(R.string.dialog_title_playList_reset_msg)
                            .setCancelable(true)
                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    //デフォルトプレイリストに初期化
                                    PlayListDao dao = new PlayListDao(getApplicationContext());
                                    // The DAO is given the application context rather than the
                                    // activity.
                                    dao.resetPlayList();

                                    //思わせぶりなメッセージ。
                                    Toast.makeText(getBaseContext(), R.string.msg_playlist_reset_done, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .create()
                            .show();

                    // Returning false leaves the click unconsumed, so the preference's own
                    // handling still runs.
                    return false;
                }
            });

            //背景設定
            Preference setBackgroundImagePref = findPreference("prefSetBackgroundImage");
            setBackgroundImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // 選択画面へ遷移させる。
                    Intent intent = new Intent(getBaseContext(), ActivityBackgroundChanger.class);
                    startActivity(intent);
                    // Zero for both animations shows the next screen with no transition.
                    overridePendingTransition(0, 0);
                    return false;
                }
            });

            //ライセンス情報
            Preference prefLicense = findPreference("prefLicense");
            prefLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // 選択画面へ遷移させる。
                    Intent intent = new Intent(getBaseContext(), LicenseActivity.class);

                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    return false;
                }
            });

            //レビューと評価
            Preference prefRateAndReview = findPreference("prefRateAndReview");
            prefRateAndReview.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final String appPackageName = getApplicationContext().getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market: scheme is only handled when a store app is installed. Otherwise
                    // startActivity throws ActivityNotFoundException, which is turned into a long
                    // toast.
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getBaseContext(), R.string.msg_notfound_market, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });

            //アプリのアップグレード
            Preference prefUpgrade = findPreference("prefUpgrade");
            // Non-premium users open the upgrade screen for a result with request code 1000, which
            // onActivityResult reads.
            if (!MyAppApplication.isPremium()) {
                prefUpgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // 選択画面へ遷移させる。
                        Intent intent = new Intent(getBaseContext(), PremiumUpgradeActivity.class);
                        startActivityForResult(intent, 1000);

                        overridePendingTransition(0, 0);
                        return false;
                    }
                });
            }else{
                //アップグレードのpreferenceを削除。
                PreferenceCategory category = ((PreferenceCategory)findPreference("category_info"));
                // Premium users never see the upgrade entry, so it is removed from its category.
                category.removePreference(prefUpgrade);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked. Any RESULT_OK whose extra flag is true removes the
        // entry, and a missing flag counts as false.
        if (resultCode == Activity.RESULT_OK) {
            //課金フラグの更新結果を取得
            boolean isUpgradeComplete = data.getExtras().getBoolean("com.renravo.sweetsleep.premium_upgrade_complete",false);
            if (isUpgradeComplete){
                //アップグレードのpreferenceを削除。
                Preference prefUpgrade = findPreference("prefUpgrade");
                // The entry may already be gone from onCreate or onResume. findPreference then
                // returns null, and a second removal is skipped.
                if (prefUpgrade != null) {
                    PreferenceCategory category = ((PreferenceCategory) findPreference("category_info"));
                    category.removePreference(prefUpgrade);
                }
            }
        }
    }

    @Override
    protected void onResume() {

        //アプリのアップグレード
        Preference prefUpgrade = findPreference("prefUpgrade");
        // Checked again on every resume, so premium status gained elsewhere hides the entry on
        // return. The non-premium listener set here replaces the one from onCreate and uses plain
        // startActivity, so that launch never reaches onActivityResult and relies on this check
        // instead.
        if (!MyAppApplication.isPremium()){
            prefUpgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // 選択画面へ遷移させる。
                    Intent intent = new Intent(getBaseContext(), PremiumUpgradeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    return false;
                }
            });
        }else{
            if (prefUpgrade != null){
                //アップグレードのpreferenceを削除。
                PreferenceCategory category = ((PreferenceCategory)findPreference("category_info"));
                category.removePreference(prefUpgrade);
            }
        }

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean result = true;
        switch(item.getItemId()){
            // The action bar's up button just closes settings and returns to the previous screen.
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
