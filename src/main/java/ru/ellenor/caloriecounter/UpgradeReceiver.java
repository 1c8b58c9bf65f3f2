/*
 * When the receiver fires, History is initialized, the stored newVersion moves into oldVersion,
 * the current versionCode becomes newVersion, and the upgraded flag is set.
 */
package ru.ellenor.caloriecounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import ru.ellenor.caloriecounter.model.SettingsRecord;

public class UpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		History.init(context.getApplicationContext(), null);

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Defaults to 0 when nothing was stored before, so the first upgrade records
			// oldVersion 0.
			int oldVersion = SettingsRecord.getIntValue("newVersion", 0);

			SettingsRecord.setIntValue("oldVersion", oldVersion);
			SettingsRecord.setIntValue("newVersion", pInfo.versionCode);

			SettingsRecord.setBoolValue("upgraded", true);
		} catch (Exception e) {}
	}
}
