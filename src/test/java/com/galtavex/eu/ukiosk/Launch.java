/*
 * Prints the wizard's screens instead of checking them. It launches the app against the full
 * served folder and prints the first screen. For each press set by the press system property, it
 * drains the started intents: APK ones are installed through Device so the next Check installation
 * finds the apps, and the others are only printed. It then prints the screen again. Printing walks
 * the views that share a parent with the main text, skips hidden ones and recurses into nested
 * LinearLayouts.
 */
package com.galtavex.eu.ukiosk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import portal.PortalServer;

/*
 * README's start: launches 12Kiosk on Robolectric as a launcher does and prints what the screen shows.
 * With -Dpress=N it then presses the wizard's button N times, printing each screen; the APKs that the app hands
 * to Android's installer are installed. Not a test of the default run.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Launch {

	@Test
	public void launch() throws Exception {
		PortalServer.serve(PortalServer.FILES);
		InstallActivity activity = Device.launch();
		print(activity);
		// Integer.getInteger reads the system property; with none set the loop runs zero times and
		// only the first screen is printed.
		for (int i = Integer.getInteger("press", 0); i > 0; i--) {
			Device.press(activity);
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (Device.isInstall(intent)) {
					System.out.println("Installing " + intent.getData().getPath());
					Device.installFrom(intent);
				} else {
					System.out.println("Started " + intent.getComponent().flattenToShortString());
				}
			}
			print(activity);
		}
	}

	private static void print(InstallActivity activity) {
		System.out.println("======== " + activity.getTitle());
		// The main text's parent is the root of everything printed.
		print(activity, (ViewGroup) activity.findViewById(R.id.TextView01).getParent());
	}

	private static void print(InstallActivity activity, ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			}
			// Each printed line starts with the view's resource entry name in brackets.
			String name = "[" + activity.getResources().getResourceEntryName(view.getId()) + "] ";
			if (view instanceof TextView) {
				// Carriage returns are stripped because the app's texts break lines with \n\r.
				System.out.println(name + ((TextView) view).getText().toString().replace("\r", ""));
			} else if (view instanceof ImageView) {
				int picture = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
				System.out.println(name + "picture " + activity.getResources().getResourceEntryName(picture));
			} else if (view instanceof ListView) {
				ListView list = (ListView) view;
				for (int item = 0; item < list.getCount(); item++) {
					// Each row is built from the adapter with no recycled view, and its R.id.text
					// label is printed once per item.
					View row = list.getAdapter().getView(item, null, list);
					System.out.println(name + ((TextView) row.findViewById(R.id.text)).getText());
				}
			} else if (view instanceof LinearLayout) {
				print(activity, (ViewGroup) view);
			}
		}
	}
}
