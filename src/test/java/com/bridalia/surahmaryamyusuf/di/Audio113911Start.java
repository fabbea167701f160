/*
 * Drives the screen through a first start and a later start in Robolectric, printing for each the
 * playlist manager's broadcasts, the action bar title, the list rows, the control texts and which
 * of play and pause is shown. The ServiceHost is made before any activity and run after each
 * lifecycle step, so the services the screen starts have done their work before anything is read.
 * Between the two starts the first activity is destroyed and the host run again, so the playlist
 * it saved is there for the later start to load.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): opens the screen in Robolectric through the ServiceHost as a user's first start would,
 * lets it expand and save its playlist, prints what it shows and writes target/audio113911.png; then starts it
 * again, as a later start, which loads the saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio113911Start {

	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost();
		ActivityController<Audio113911> first = Robolectric.buildActivity(Audio113911.class).setup();
		host.run();
		Audio113911 activity = first.get();
		print("first start", activity);
		View decor = activity.getWindow().getDecorView();
		// Measures and lays out the window at exactly 480 by 800 pixels, the size of the bitmap it
		// is then drawn into.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/audio113911.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		// Tearing down the first activity and running the host before building the second lets the
		// later start read what the first one left behind.
		first.pause().stop().destroy();
		host.run();

		ActivityController<Audio113911> later = Robolectric.buildActivity(Audio113911.class).setup();
		host.run();
		print("later start", later.get());
	}

	private static void print(String heading, Audio113911 activity) {
		StringBuilder heard = new StringBuilder();
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			// Only playlist manager broadcasts are kept, each cut by the greedy pattern to the
			// part after its last dot, e.g. an action ending in .PLAYLIST_SAVED prints as
			// PLAYLIST_SAVED.
			if (intent.getAction().contains("PlaylistManager.broadcast.")) {
				heard.append(' ').append(intent.getAction().replaceAll(".*\\.", ""));
			}
		}
		// Clearing them makes the later print show only the broadcasts sent since the first.
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		System.out.println("== " + heading + " (playlist manager:" + heard + ")");
		System.out.println("action bar title: " + activity.getSupportActionBar().getTitle());
		ListView list = activity.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
		}
		System.out.println("controls: " + texts(activity.findViewById(R.id.contentLayout)));
		System.out.println("play button shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
				+ ", pause button shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
	}

	/** The texts of a view and its children, in layout order. */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder builder = new StringBuilder();
		// A ListView is skipped because its rows are printed one by one; a view that is neither a
		// TextView nor a group adds nothing.
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				builder.append(texts(group.getChildAt(i)));
			}
		}
		return builder.toString();
	}
}
