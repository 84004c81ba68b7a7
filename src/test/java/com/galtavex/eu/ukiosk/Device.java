package com.galtavex.eu.ukiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/*
 * The device that the app runs on, played by Robolectric: its launcher, its installed apps and its installer.
 */
final class Device {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/* Starts the activity that the app's MAIN/LAUNCHER intent resolves to, as a launcher does. */
	static InstallActivity launch() throws Exception {
		// Null, and so a NullPointerException on the next line, unless the manifest declares a
		// MAIN/LAUNCHER activity. The class is read from the manifest, not named here.
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Fails with ClassCastException if the launcher activity is not InstallActivity.
		return (InstallActivity) Robolectric.buildActivity(activity, intent).setup().get();
	}

	/* Presses the wizard's button and waits until the task it starts is done and the button shows again. */
	static void press(InstallActivity activity) throws InterruptedException {
		View button = activity.findViewById(R.id.Button01);
		button.performClick();
		// Polls for at most 1000 × 10 ms, about 10 s, and then returns without failing, so a hung
		// task only shows in the caller's asserts. Idling runs the UI updates that the task posts
		// to the main looper.
		for (int i = 0; i < 1000 && button.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs whatever was posted after the button became visible.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void install(String label, String packageName, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager packages = shadowOf(context().getPackageManager());
		packages.installPackage(info);
		// The ".Main" name must match setDefault. The MAIN/LAUNCHER filter makes the app count as
		// a launcher app.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, filter);
	}

	/* Android's installer: installs the APK that an install intent hands on (the stand-in's APKs hold label and version). */
	static void installFrom(Intent intent) throws Exception {
		File apk = new File(intent.getData().getPath());
		// The file holds "label version", e.g. "USettings 2.1", and its name is the package. A
		// label containing a space splits wrongly, and a single word throws
		// ArrayIndexOutOfBoundsException.
		String[] labelAndVersion = new String(Files.readAllBytes(apk.toPath())).trim().split(" ");
		install(labelAndVersion[0], apk.getName(), labelAndVersion[1]);
	}

	/* The user picks a default app for what filter matches. */
	static void setDefault(IntentFilter filter, String packageName) {
		context().getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
				new ComponentName(packageName, packageName + ".Main"));
	}

	static boolean isInstall(Intent intent) {
		return "application/vnd.android.package-archive".equals(intent.getType());
	}
}
