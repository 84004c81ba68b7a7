/*
 * Drives the first wizard steps through Robolectric against a local HTTPS file server. Each test
 * launches the app and presses the wizard's button through Device. It then checks the step number,
 * texts and button label, the APKs left in the public downloads folder and the install intents the
 * activity started. The served folder is static state shared by all tests, so tests that serve
 * another folder rely on the @Before step to restore the full one. As the tests expect, Start only
 * moves on once the served folder holds the config file.
 */
package com.galtavex.eu.ukiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import portal.PortalServer;

/* Launch, Start, Download and install, Check installation, against the portal's stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InstallStepsTest {

	/**
	 * Public downloads folder under Robolectric; the tests expect the app to save each fetched APK
	 * here, named by its package name.
	 */
	private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	/**
	 * Needed before each test because serve only swaps the folder of the already running server,
	 * so a test that served an empty or partial folder would otherwise leave it for the next one.
	 */
	@Before
	public void servePortal() throws Exception {
		PortalServer.serve(PortalServer.FILES);
	}

	/**
	 * Also used by SetupStepsTest through a static import; the view with that id must be a
	 * TextView or the cast fails.
	 */
	static String text(InstallActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Drains Robolectric's queue of activities the app started, so a later call sees only intents
	 * started after this one; intents that are not APK installs are dropped.
	 */
	private static List<Intent> startedInstalls(InstallActivity activity) {
		List<Intent> installs = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			if (Device.isInstall(intent)) {
				installs.add(intent);
			}
		}
		return installs;
	}

	/**
	 * File.list gives no fixed order, so the names are sorted before arrays are compared.
	 */
	private String[] downloaded() {
		String[] names = downloads.list();
		Arrays.sort(names);
		return names;
	}

	/* Launches the app on a device that lacks the kiosk apps and presses Start, then Download and install. */
	private static InstallActivity stepThree() throws Exception {
		InstallActivity activity = Device.launch();
		Device.press(activity);
		Device.press(activity);
		return activity;
	}

	@Test
	public void launchShowsStepOne() throws Exception {
		InstallActivity activity = Device.launch();
		assertEquals("1", text(activity, R.id.TextViewStepNr));
		assertTrue(text(activity, R.id.TextView01).startsWith("This application will download, install and configure the free version of 12Kiosk"));
		ImageView picture = (ImageView) activity.findViewById(R.id.Image01);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// getCreatedFromResId tells which drawable resource the picture was loaded from.
		assertEquals(R.drawable.homescreenbar2, shadowOf(picture.getDrawable()).getCreatedFromResId());
		assertEquals("Start", text(activity, R.id.Button01));
	}

	@Test
	public void startNamesTheAppsToInstall() throws Exception {
		InstallActivity activity = Device.launch();
		Device.press(activity);
		assertEquals("2", text(activity, R.id.TextViewStepNr));
		// With none of the apps installed, all three are named; the text goes on after the \n\r
		// break that the app uses between lines.
		assertTrue(text(activity, R.id.TextView01).startsWith("USettings, ULauncher and ULock need to be downloaded and installed.\n\r"));
		assertEquals("Download and install", text(activity, R.id.Button01));
	}

	@Test
	public void downloadAndInstallFetchesEachMissingApk() throws Exception {
		InstallActivity activity = stepThree();
		// 12Manage and UStartup are never downloaded in the standalone build
		assertArrayEquals(new String[] { "com.galtavex.eu.ULauncher", "com.galtavex.eu.ULock", "com.galtavex.eu.USettings" }, downloaded());
		// A served APK holds only a label and a version, here "USettings 2.1", which
		// Device.installFrom reads back.
		assertEquals("USettings 2.1", new String(Files.readAllBytes(new File(downloads, "com.galtavex.eu.USettings").toPath())).trim());
		List<String> installed = new ArrayList<String>();
		for (Intent install : startedInstalls(activity)) {
			// The APK's file name is its package name, so it compares directly with the downloaded
			// names.
			installed.add(new File(install.getData().getPath()).getName());
		}
		// The order in which installs were started is not fixed by the test, so it is sorted away.
		Collections.sort(installed);
		// One install intent per downloaded APK, and none for anything else.
		assertEquals(Arrays.asList(downloaded()), installed);
		assertEquals("3", text(activity, R.id.TextViewStepNr));
		assertEquals("Check installation", text(activity, R.id.Button01));
	}

	@Test
	public void checkInstallationGoesOnOnceAllIsInstalled() throws Exception {
		InstallActivity activity = stepThree();
		for (Intent install : startedInstalls(activity)) {
			// Plays the user accepting Android's installer for every APK, so all kiosk apps are
			// installed before Check installation is pressed.
			Device.installFrom(install);
		}
		Device.press(activity);
		// Once everything is installed, the check is expected to remove the downloaded APKs.
		assertEquals(0, downloaded().length);
		assertEquals("4", text(activity, R.id.TextViewStepNr));
	}

	@Test
	public void checkInstallationReturnsToStepTwoWhileAnAppIsMissing() throws Exception {
		InstallActivity activity = stepThree();
		// Only USettings is installed by hand, so the check finds the other two missing, goes back
		// to step 2 and names just those.
		Device.install("USettings", "com.galtavex.eu.USettings", "2.1");
		Device.press(activity);
		assertEquals("2", text(activity, R.id.TextViewStepNr));
		assertTrue(text(activity, R.id.TextView01).startsWith("ULauncher and ULock need to be downloaded and installed.\n\r"));
		assertEquals("Download and install", text(activity, R.id.Button01));
	}

	@Test
	public void olderAndShorterVersionsAreUpdatedEqualOnesNot() throws Exception {
		// USettings 2.0 is below the served 2.1 and ULock's 1.0 is expected to need an update,
		// while ULauncher 1.4 counts as current, so the text names only USettings and ULock.
		Device.install("USettings", "com.galtavex.eu.USettings", "2.0");
		Device.install("ULauncher", "com.galtavex.eu.ULauncher", "1.4");
		Device.install("ULock", "com.galtavex.eu.ULock", "1.0");
		InstallActivity activity = Device.launch();
		Device.press(activity);
		assertEquals("2", text(activity, R.id.TextViewStepNr));
		assertTrue(text(activity, R.id.TextView01).startsWith("An update is available for USettings and ULock.\n\r\n\rAndroid will ask"));
	}

	@Test
	public void startStaysUntilThePortalGivesTheConfig() throws Exception {
		// An empty folder makes every request answer 404, so Start is expected to leave the step
		// number blank and keep its label.
		PortalServer.serve(Files.createTempDirectory("empty-portal"));
		InstallActivity activity = Device.launch();
		Device.press(activity);
		assertEquals("", text(activity, R.id.TextViewStepNr));
		assertEquals("Start", text(activity, R.id.Button01));
		// Serving the full folder again lets the same activity reach step 2 on the next press
		// without a relaunch.
		PortalServer.serve(PortalServer.FILES);
		Device.press(activity);
		assertEquals("2", text(activity, R.id.TextViewStepNr));
	}

	@Test
	public void failedDownloadsStartNoInstall() throws Exception {
		// A folder holding only the config file: Start gets past step 2, but every APK request
		// answers 404.
		Path portal = Files.createTempDirectory("portal-without-apks");
		Path config = Paths.get("Files/Technical/UMonitor.txt");
		Files.createDirectories(portal.resolve(config).getParent());
		Files.copy(PortalServer.FILES.resolve(config), portal.resolve(config));
		PortalServer.serve(portal);
		InstallActivity activity = stepThree();
		assertEquals("3", text(activity, R.id.TextViewStepNr));
		assertEquals(0, downloaded().length);
		// A failed download leaves no file behind and starts no installer, though the wizard still
		// moves to step 3.
		assertTrue(startedInstalls(activity).isEmpty());
	}
}
