/*
 * Gives every sound screen the same onCreate. The subclass supplies its view, then the base
 * installs the toolbar as the action bar and turns Up on only when NavigationHelper finds a parent
 * activity that the manifest declares. Pressing Up starts that same parent with CLEAR_TOP and
 * finishes the current screen. The abstract methods are per-screen answers that the base and the
 * screens ask for, and the other hooks have empty bodies for subclasses to fill.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the sound screens. onCreate lets the screen set its content view, then installs the
 * layout's Toolbar (R.id.toolbar) as the support action bar and shows Up only when a parent screen
 * can be reached. Ads, analytics and toolbar colours taken from artwork are not part of this app:
 * their hooks stay for the screens to override, and the base never calls onDelayedAdLoad or
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether the parent screen named by R.array.activity_000_classes (or by the
	 * activity's getParentClassNamesArray) is one this app holds. Shared by all screens of a kind
	 * through a static field.
	 */
	public static class NavigationHelper {

		/**
		 * True when a parent screen can be reached. The style name ("material" at every call) does
		 * not change the answer.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			// The full lookup, package-manager queries included, runs on every call, so the answer
			// follows the manifest rather than a cached value.
			return findParent(activity) != null;
		}

		/**
		 * The first listed class that the manifest declares as an activity of this app, or null.
		 */
		static ComponentName findParent(Activity activity) {
			// A screen built on this base names its own candidates. Any other activity falls back
			// to the shared string array, so the helper also serves plain activities.
			String[] names = (activity instanceof AndromoActivity)
					? ((AndromoActivity) activity).getParentClassNamesArray()
					: activity.getResources().getStringArray(R.array.activity_000_classes);
			if (names == null)
				return null;
			for (String name : names) {
				// Blank entries are skipped without asking the package manager.
				if ((name == null) || (name.length() == 0))
					continue;
				ComponentName parent = new ComponentName(activity, name);
				try {
					// getActivityInfo throws NameNotFoundException for a class the manifest does
					// not declare. Reaching the return means the entry is an activity of this
					// package, so the order of the list sets the preference.
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				}
				catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app: try the next name
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass must set its view first, because the toolbar lookup below searches that
		// view.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		// The support action bar can be null when no toolbar was installed and the theme provides
		// none, so Up is set only when one exists.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/**
	 * Sets the screen's content view; called by onCreate before the toolbar is installed.
	 */
	protected abstract void setContentView();

	/**
	 * Sets the screen title. AppCompat passes it on to the support action bar, so the toolbar
	 * shows it.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** True when onCreate installs the layout's Toolbar as the support action bar. */
	protected abstract boolean isToolbarEnabled();

	/** Whether the screen shows one item in detail. The base styles nothing from it. */
	protected abstract boolean isDetailActivity();

	/** Whether the screen colours its window itself. The base colours no window from it. */
	protected abstract boolean getHandleCustomWindowColor();

	/** True when Up is shown and leads to a parent screen. */
	protected abstract boolean isParentReachable();

	/** Class names of the possible parent screens, in order of preference. */
	public abstract String[] getParentClassNamesArray();

	/** The screen's title for analytics. No analytics library is present, so nothing sends it. */
	protected abstract String getActivityTitleForAnalytics();

	/** The screen's kind for analytics. No analytics library is present, so nothing sends it. */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called after the screen has inflated its options menu. Returns true so the menu is shown.
	 * The flag is passed by the screens (always false) and changes nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Hook for a delayed ad load. Ads are not part of this app (see AdHelper): nothing calls it. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Hook for toolbar colours taken from artwork (background, foreground; -1 means none). No
	 * palette library is present, so the base never calls it.
	 */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	/**
	 * Up (android.R.id.home) goes back to the first parent screen this app holds and closes this
	 * one. Other items, and Up without a parent, go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled only when the screen reports a reachable parent. findParent is asked again
		// to get the concrete component, and a null result falls through to super.
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			ComponentName parent = NavigationHelper.findParent(this);
			if (parent != null) {
				// CLEAR_TOP reuses a running instance of the parent and removes the screens above
				// it. finish closes this screen even when the parent was not in the stack.
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
