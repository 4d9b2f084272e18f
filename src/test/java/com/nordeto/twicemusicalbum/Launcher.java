package com.nordeto.twicemusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import audioserver.AudioServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: opens one album screen under Robolectric, which plays the phone, with the stub audio
 * server serving stubs/audio, and prints what the screen shows. Then it reads commands, one a
 * line: "tap N" taps track N, "hold N" long-presses it, "quit" ends. After each one it runs what
 * Android would run and prints the screen again, with what the audio output plays.
 * <pre>mvn -q test-compile exec:java -Dexec.args=Audio471013</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		System.setProperty("launcher.screen", args.length > 0 ? args[0] : "Audio471013");
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private int toasts;

	@Test
	public void session() throws Exception {
		AudioServer server = new AudioServer(new File("stubs/audio"));
		AndroidHost host = new AndroidHost();
		host.setServerUrl(server.url());
		ChoiceHost screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "."
				+ System.getProperty("launcher.screen")).asSubclass(ChoiceHost.class)).setup().get();
		host.run();
		print(screen, host);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			// A tap or a long press first closes the track info, as its OK button would.
			Dialog info = shadowOf(screen).getDialogById(2);
			if (info != null && info.isShowing())
				info.dismiss();
			String[] command = line.trim().split("\\s+");
			int position = command.length == 2 && command[1].matches("\\d+") ? Integer.parseInt(command[1]) - 1 : -1;
			if (position < 0 || screen.trackList.getAdapter() == null || position >= screen.trackList.getCount())
				System.out.println("commands: tap N, hold N (N a track number), quit");
			else if (command[0].equals("tap"))
				screen.trackList.performItemClick(null, position, position);
			else if (command[0].equals("hold"))
				screen.trackList.getOnItemLongClickListener().onItemLongClick(screen.trackList, null, position, position);
			else
				System.out.println("commands: tap N, hold N (N a track number), quit");
			host.run();
			print(screen, host);
		}
		server.stop();
	}

	private void print(ChoiceHost screen, AndroidHost host) {
		System.out.println("== " + screen.getTitle() + " ==");
		ListAdapter tracks = screen.trackList.getAdapter();
		for (int i = 0; tracks != null && i < tracks.getCount(); i++)
			System.out.println((screen.trackList.isItemChecked(i) ? " * " : "   ") + (i + 1) + ". " + tracks.getItem(i));
		CharSequence info = ((TextView) screen.findViewById(R.id.track_info)).getText();
		if (info.length() > 0)
			System.out.println("info: " + info);
		for (int id = 2; id <= 3; id++) {
			Dialog dialog = shadowOf(screen).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				ShadowAlertDialog shadow = Shadow.extract(dialog);
				System.out.println("dialog " + id + ": " + (shadow.getTitle() != null ? "[" + shadow.getTitle() + "] " : "")
						+ String.valueOf(shadow.getMessage()).replace("\n", " | "));
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("audio: " + host.audio());
	}
}
