package com.VallaNia.suratalkhafiterlengkap;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toolbar;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar with the theme's colour and an up arrow when a
 * parent screen can be reached, and hands the toolbar colour to the screen once its views exist.
 */
public abstract class AndromoActivity extends FragmentActivity {
	/** The theme's colorPrimary, read in onCreate */
	private int toolbarColor;

	/**
	 * Tells whether a screen can go up to a parent screen.
	 */
	public static class ParentHelper {
		/**
		 * @param activity Screen to check
		 * @param theme    Theme family of the screen; every family shows the same up arrow
		 * @return true when the screen names at least one parent class that exists in this app
		 */
		boolean canReachParent(Activity activity, String theme) {
			if (activity instanceof AndromoActivity) {
				String[] names = ((AndromoActivity)activity).getParentClassNamesArray();

				if (names != null) {
					for (String name : names) {
						try {
							Class.forName(name, false, activity.getClassLoader());
							return true;

						} catch (ClassNotFoundException e) {
							// Not part of this app; try the next name.
						}
					}
				}
			}

			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);

			if (toolbar != null) {
				toolbar.setBackgroundColor(toolbarColor);
				// The theme has no action bar of its own, so the toolbar can take its place.
				setActionBar(toolbar);

				if (getActionBar() != null) {
					getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}

		if (getHandleCustomWindowColor()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(toolbarColor);
		}
	}

	/**
	 * Runs after the subclass's onCreate, so its own views (the inflated ViewStubs) exist when it gets the colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		onToolbarSwatchReady(toolbarColor, -1);
	}

	/**
	 * Show a title in the toolbar.
	 *
	 * @param resId String resource of the title
	 */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getActionBar();

		setTitle(resId);

		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Finish the options menu of a screen that has inflated its own items.
	 *
	 * @param inflater        Inflater the screen used
	 * @param menu            The options menu
	 * @param addDefaultItems Whether to add the base's own items; this base has none
	 * @return Whether the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/** Up arrow goes back to the parent */
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** Set the screen's layout */
	protected abstract void setContentView();

	/**
	 * @param toolbarColor Toolbar colour
	 * @param pageColor    Control colour, or -1 to take it from the toolbar theme
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int pageColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether the status bar takes the toolbar colour */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens this one can go up to */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** Whether the up arrow is shown */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
