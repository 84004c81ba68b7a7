/*
 * Covers the wizard from step 4 onward on a device that already has the kiosk apps at the served
 * versions, so a single Start press lands on step 4. Tests set defaults in Robolectric's package
 * manager to get past steps 4 and 5, read and tap the launcher list on step 6, and check the files
 * the app writes to the public downloads folder: the saved selection and the pincode. Helpers
 * build on each other, stepSix starting from stepFour, so each test begins at a known step.
 */
package com.galtavex.eu.ukiosk;

import static com.galtavex.eu.ukiosk.InstallStepsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/* Default apps, ULock, launcher apps, wallpaper and pincode, finish and back. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetupStepsTest {

	/**
	 * The app reads and writes its 12Monitor.txt selection and pincodeV1.txt here, as the tests
	 * check.
	 */
	private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	/**
	 * The kiosk app versions match what the served folder offers, so no install or update is asked
	 * for; Maps, camera and Browser are ordinary launcher apps that fill the step 6 list.
	 */
	@Before
	public void deviceWithTheKioskApps() throws Exception {
		PortalServer.serve(PortalServer.FILES);
		Device.install("USettings", "com.galtavex.eu.USettings", "2.1");
		Device.install("ULauncher", "com.galtavex.eu.ULauncher", "1.4");
		Device.install("ULock", "com.galtavex.eu.ULock", "1.0.2");
		// 12Manage is installed too, but like USettings and ULock it is not expected in the step 6
		// list.
		Device.install("12Manage", "com.galtavex.eu.U12Manage", "3.0");
		Device.install("Maps", "com.example.maps", "1.0");
		Device.install("camera", "com.example.camera", "1.0");
		Device.install("Browser", "com.example.browser", "1.0");
	}

	/**
	 * Makes USettings' Main component the preferred activity for the settings action with the
	 * default category, which step 4 waits for.
	 */
	private static void setDefaultSettings() {
		IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Device.setDefault(filter, "com.galtavex.eu.USettings");
	}

	/**
	 * Makes ULauncher's Main component the preferred activity for MAIN with the home category,
	 * which step 5 waits for.
	 */
	private static void setDefaultHome() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		Device.setDefault(filter, "com.galtavex.eu.ULauncher");
	}

	/* Launches the app and goes through Start to the step that asks for the default settings app. */
	private static InstallActivity stepFour() throws Exception {
		InstallActivity activity = Device.launch();
		// One press goes from step 1 straight to 4 here, since nothing needs installing.
		Device.press(activity);
		assertEquals("4", text(activity, R.id.TextViewStepNr));
		return activity;
	}

	private static InstallActivity stepSix() throws Exception {
		InstallActivity activity = stepFour();
		setDefaultSettings();
		setDefaultHome();
		// With both defaults already set, one press passes steps 4 and 5 and lands on 6; this
		// press also starts ULock unless a ULock process is reported as running.
		Device.press(activity);
		assertEquals("6", text(activity, R.id.TextViewStepNr));
		return activity;
	}

	/* The labels that the list shows, and whether each is marked as selected. */
	private static String[] shown(InstallActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		String[] labels = new String[list.getCount()];
		for (int i = 0; i < labels.length; i++) {
			View item = list.getAdapter().getView(i, null, list);
			// A zero colour (transparent) means not selected; any other background colour counts
			// as selected and adds " *" to the label.
			boolean selected = ((ColorDrawable) item.getBackground()).getColor() != 0;
			labels[i] = ((TextView) item.findViewById(R.id.text)).getText() + (selected ? " *" : "");
		}
		return labels;
	}

	/* Taps the list item with that label. */
	private static void tap(InstallActivity activity, String label) {
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		for (int i = 0; i < list.getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) item.findViewById(R.id.text)).getText().toString())) {
				// Clicks the row freshly built from the adapter, with position and id both set to
				// i; an unknown label falls through to the AssertionError so the test fails.
				list.performItemClick(item, i, i);
				return;
			}
		}
		throw new AssertionError(label + " is not listed");
	}

	@Test
	public void stepFourStaysUntilUSettingsIsTheDefaultSettingsApp() throws Exception {
		InstallActivity activity = stepFour();
		// Without a default settings app, pressing keeps the wizard on step 4.
		Device.press(activity);
		assertEquals("4", text(activity, R.id.TextViewStepNr));
		setDefaultSettings();
		Device.press(activity);
		assertEquals("5", text(activity, R.id.TextViewStepNr));
	}

	@Test
	public void stepFiveStaysUntilULauncherIsTheDefaultHomeAppThenStartsULock() throws Exception {
		InstallActivity activity = stepFour();
		setDefaultSettings();
		Device.press(activity);
		// A second press on step 5 without the home default keeps the step and starts nothing, as
		// the next two asserts check.
		Device.press(activity);
		assertEquals("5", text(activity, R.id.TextViewStepNr));
		assertNull(shadowOf(activity).getNextStartedActivity());
		setDefaultHome();
		Device.press(activity);
		assertEquals("6", text(activity, R.id.TextViewStepNr));
		// Once ULauncher is home, moving to step 6 starts ULock's activity.
		assertEquals("com.galtavex.eu.ULock.ULockActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void uLockIsNotStartedWhenItIsRunning() throws Exception {
		// A running process named after ULock's package, with pid 2, is reported by
		// ActivityManager's shadow, and the app is then expected to start nothing on reaching step
		// 6.
		RunningAppProcessInfo uLock = new RunningAppProcessInfo("com.galtavex.eu.ULock", 2, null);
		ActivityManager manager = (ActivityManager) Device.context().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(Arrays.asList(uLock));
		InstallActivity activity = stepSix();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void stepSixListsLauncherAppsInAbcOrderAndSelectsUpToFour() throws Exception {
		InstallActivity activity = stepSix();
		// Sorted without regard to case, so camera falls between Browser and Maps; ULauncher is
		// the only kiosk app listed.
		assertArrayEquals(new String[] { "12Kiosk", "Browser", "camera", "Maps", "ULauncher" }, shown(activity));
		// Taps go in non-alphabetical order; the fifth tap, on 12Kiosk, is refused with a toast
		// because four are already selected, so 12Kiosk stays unmarked.
		for (String label : new String[] { "Maps", "Browser", "camera", "ULauncher", "12Kiosk" }) {
			tap(activity, label);
		}
		assertEquals("Already 4 items selected!", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] { "12Kiosk", "Browser *", "camera *", "Maps *", "ULauncher *" }, shown(activity));
	}

	@Test
	public void stepSixPreselectsTheSavedApps() throws Exception {
		// Written before launch, with labels separated by \n\r; only camera and ULauncher are
		// expected to be marked.
		Files.write(new File(downloads, "12Monitor.txt").toPath(), "// saved\n\rcamera\n\rULauncher\n\r".getBytes());
		InstallActivity activity = stepSix();
		assertArrayEquals(new String[] { "12Kiosk", "Browser", "camera *", "Maps", "ULauncher *" }, shown(activity));
	}

	@Test
	public void continueOnStepSixSavesTheSelection() throws Exception {
		InstallActivity activity = stepSix();
		tap(activity, "Maps");
		tap(activity, "Browser");
		Device.press(activity);
		// Saved in tap order, Maps before Browser, each followed by \n\r, with nothing else in the
		// file.
		assertEquals("Maps\n\rBrowser\n\r", new String(Files.readAllBytes(new File(downloads, "12Monitor.txt").toPath())));
		assertEquals("7", text(activity, R.id.TextViewStepNr));
	}

	@Test
	public void stepSevenShowsTheFreeDefaults() throws Exception {
		InstallActivity activity = stepSix();
		Device.press(activity);
		EditText wallpaper = (EditText) activity.findViewById(R.id.EditText01);
		EditText pincode = (EditText) activity.findViewById(R.id.EditText02);
		assertEquals("Default wallpaper", wallpaper.getText().toString());
		// With the free defaults both fields are filled in and disabled, the second button is
		// hidden and the note about the full version is shown.
		assertFalse(wallpaper.isEnabled());
		assertEquals("1234", pincode.getText().toString());
		assertFalse(pincode.isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.Button02).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TextView03).getVisibility());
		assertTrue(text(activity, R.id.TextView03).contains("In the full version of Acme's 12Kiosk, you can"));
	}

	@Test
	public void continueOnStepSevenSetsWallpaperAndSavesPincode() throws Exception {
		InstallActivity activity = stepSix();
		Device.press(activity);
		Device.press(activity);
		WallpaperManager wallpaper = WallpaperManager.getInstance(activity);
		// The wallpaper bitmap set by the app is 480 pixels wide; the pincode file holds 1234 plus
		// \n\r, and no background picture file is written.
		assertEquals(480, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		assertEquals("1234\n\r", new String(Files.readAllBytes(new File(downloads, "pincodeV1.txt").toPath())));
		assertFalse(new File(downloads, "backgroundV1.png").exists());
		assertEquals("8", text(activity, R.id.TextViewStepNr));
		assertTrue(text(activity, R.id.TextView01).contains("your pincode is:     1234"));
		assertEquals("Finish", text(activity, R.id.Button01));
	}

	@Test
	public void finishEndsAndBackReturnsStepByStep() throws Exception {
		InstallActivity activity = stepSix();
		Device.press(activity);
		Device.press(activity);
		// Back steps one screen at a time, from 8 to 7 and then to 6.
		activity.onBackPressed();
		assertEquals("7", text(activity, R.id.TextViewStepNr));
		activity.onBackPressed();
		assertEquals("6", text(activity, R.id.TextViewStepNr));
		// From step 6, three presses go to 7, then 8, then Finish, which finishes the activity.
		Device.press(activity);
		Device.press(activity);
		Device.press(activity);
		assertTrue(activity.isFinishing());
	}
}
