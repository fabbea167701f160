/*
 * Tests the screen's action bar menu, namely share, refresh, go to current track and the home
 * button, and the text shared for each kind of track from the context menu and the options menu.
 * start() builds the activity, runs the ServiceHost and finds the first ActionMenuView in the
 * window, whose children and menu the tests act on.
 */
package com.bridalia.surahmaryamyusuf.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
	private final ServiceHost host = new ServiceHost();
	private Audio113911 activity;
	private ActionMenuView bar;

	private void start() {
		activity = Robolectric.buildActivity(Audio113911.class).setup().get();
		host.run();
		bar = find(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first search returning the first ActionMenuView found, or null.
	 */
	private static ActionMenuView find(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		ActionMenuView found = null;
		for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i));
		}
		return found;
	}

	private static Object call(Object target, String name) throws Exception {
		Method method = target.getClass().getMethod(name);
		// getMethod finds only public methods; setAccessible lets the call through when the
		// declaring class itself is not public.
		method.setAccessible(true);
		return method.invoke(target);
	}

	/** Shares from a fresh options menu; the share provider in the action bar carries the same text. */
	private String share() throws Exception {
		// The menu is rebuilt and the looper idled first so the share text follows the current
		// state.
		activity.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		bar.getMenu().performIdentifierAction(R.id.share, 0);
		String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The share item's view, child 0 of the bar, holds a data model whose intent must carry
		// the same text as the one started.
		Object model = call(bar.getChildAt(0), "getDataModel");
		assertEquals(text, ((Intent) call(model, "getIntent")).getStringExtra(Intent.EXTRA_TEXT));
		return text;
	}

	@Test
	public void optionsMenuSharesRefreshesAndGoesHome() throws Exception {
		start();
		assertEquals("ActivityChooserView", bar.getChildAt(0).getClass().getSimpleName());
		assertEquals("Refresh", bar.getChildAt(1).getContentDescription());
		assertEquals("Listening to Surah Maryam & Yusuf", share());

		Playlist before = activity.playlist;
		Menu menu = bar.getMenu();
		// While refreshing, the item shows a ProgressBar; once the host has run it is gone and the
		// screen holds a new playlist that its adapter also serves.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		host.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertNotSame(before, activity.playlist);
		assertSame(activity.playlist.getItem(1), activity.getListAdapter().getItem(1));

		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		((View) activity.findViewById(android.R.id.home).getParent().getParent()).performClick();
		assertEquals("Surah Maryam & Yusuf", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void shareTextsDescribeTheTrack() throws Exception {
		String item = "{'type':'ASSET','uri':'surah_maryam.wav','title':'A','artist':'B','duration':'1:00'},"
				+ "{'type':'STREAM','uri':'http://s/c','title':'C','rating':'5'},"
				+ "{'type':'STREAM','uri':'http://s/d','title':'D','duration':'2:00'},"
				+ "{'type':'LIVE_STREAM','uri':'http://s/l'},{'type':'ASSET','uri':'e','title':'E'},"
				+ "{'type':'ASSET','uri':''}";
		FileOutputStream out = host.app.openFileOutput("Audio113911_playlist.json", 0);
		// The playlist file is written before start so the screen opens with these six items.
		out.write(("{'timestamp':" + System.currentTimeMillis() + ",'createdTime':0,'currentIndex':-1,"
				+ "'repeatMode':'OFF','playlistMode':'SEQUENTIAL','items':[" + item + "]}").getBytes("UTF-8"));
		out.close();
		start();

		// Title with artist and duration in parentheses, stream rating or duration followed by the
		// uri, the bare uri for an untitled live stream, the title alone for an asset, and an
		// empty text for the last item.
		String[] expected = {"A (B, 1:00)", "C (5) http://s/c", "D (2:00) http://s/d", "http://s/l", "E", ""};
		ListView list = activity.getListView();
		for (int i = 0; i < expected.length; i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Each row is scrolled into view and laid out before its context menu opens; the child
			// index is relative to the first visible row, and the menu's last entry shares.
			list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition()));
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			items.performItemClick(null, items.getCount() - 1, 0);
			assertEquals("Listening to " + expected[i],
					shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}

		activity.playlist.setCurrentIndex(0);
		assertEquals("Listening to A (B, 1:00)", share());

		// Playing row 1 makes it current; the options menu then shares its title and uri without
		// the rating the context menu showed.
		shadowOf(list).performItemClick(1);
		host.run();
		assertEquals("Listening to C http://s/c", share());
	}
}
