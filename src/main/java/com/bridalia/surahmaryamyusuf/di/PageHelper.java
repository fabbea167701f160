package com.bridalia.surahmaryamyusuf.di;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The page's theme, title and action bar, and the home item, which shows the app info dialog
 * (dialog 0).
 */
public class PageHelper {
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * themeId is not read; every page shows the app name.
	 */
	public static String getPageTitle(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Shows the drawable as the home icon and enables the home button, so a tap on it reaches
	 * onOptionsItemSelected as android.R.id.home.
	 */
	public static void setHomeIcon(ActionBar actionBar, boolean homeAsUp, int drawableId) {
		actionBar.setIcon(drawableId);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * Only the title is set. The activity serves only as the Context for the string.
	 */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		actionBar.setTitle(getPageTitle(activity, themeId));
	}

	public static void styleActionBar(ActionBar actionBar, int themeId) {
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Only the home item is handled. Returning false leaves every other item to the activity.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			activity.showDialog(0);
			handled = true;
		}
		return handled;
	}
}
