/*
 * Walks the launcher activities the package manager reports, builds each with setup(), settles
 * AppHost, prints the toolbar title, the text of each recycler row and of the music controls, and
 * saves a PNG of the decor view under target/screens. The services are registered once before the
 * loop, so every screen shares the same service instances.
 */
package com.brameno.mobilelegendsoundboard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here (not a test; left out of the normal test run):
 * every launcher screen of the manifest, or only the one named with -Dscreen=NAME. AppHost does the
 * host's part: the bound services are created and answer bindService, started services get their
 * intents, MediaPlayer gets media info. Prints what each screen shows and writes its screenshot.
 *
 *     mvn -B -q test -Dtest=AppStart [-Dscreen=Audio421979]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The empty default means every launcher screen.
		String only = System.getProperty("screen", "");
		File dir = new File("target/screens");
		// The mkdirs result is ignored; an existing folder is fine.
		dir.mkdirs();

		// the screens bind the player with START (or PLAY, after starting it) and the cache with no action
		AppHost.media(3000);
		AppHost.serve(AudioService.class);
		// This second call keeps the first one's any-bind answer and adds START as bind-only, so
		// START intents are not delivered as starts.
		AppHost.serve(AudioService.class, "com.brameno.mobilelegendsoundboard.audio.action.START");
		// The (String) null cast passes one null action, not an empty array, so only the cache's
		// action-less intent is answered and kept bind-only.
		AppHost.serve(AudioCacheService.class, (String) null);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo screen : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// The simple class name, e.g. a.b.Audio421979 gives Audio421979, is what -Dscreen
			// matches and what names the PNG.
			String name = screen.activityInfo.name.substring(screen.activityInfo.name.lastIndexOf('.') + 1);
			if (!only.isEmpty() && !only.equals(name))
				continue;
			Class<? extends Activity> cls = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
			// setup() takes the activity through create, start, resume and visible, so it is laid
			// out before drawing.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
			// Lets the bind and start work the screen set off finish before anything is read.
			AppHost.settle();
			Activity activity = controller.get();

			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			System.out.println(name + ": " + ((toolbar != null) ? toolbar.getTitle() : activity.getTitle()));
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// Only rows attached as children are printed, i.e. those laid out on screen, not every
			// adapter item.
			for (int i = 0; (list != null) && (i < list.getChildCount()); i++)
				System.out.println("  row " + (i + 1) + ": " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
			View controls = activity.findViewById(R.id.music_controls);
			if (controls != null)
				System.out.println("  status: " + String.join(" | ", texts(controls, new ArrayList<>())));

			View window = activity.getWindow().getDecorView();
			// The bitmap has the decor view's laid-out size; a zero size would make createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File png = new File(dir, name + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  screenshot: " + png.getAbsolutePath());
			// Tears each screen down before the next one is built.
			controller.pause().stop().destroy();
		}
	}

	/** The texts of the visible TextViews under view, in layout order. */
	private static List<String> texts(View view, List<String> out) {
		// An invisible or gone view hides its whole subtree, so nothing under it is listed.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Empty texts are skipped; a TextView subclass such as a Button counts too.
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
			out.add(((TextView) view).getText().toString());
		// Depth-first, children in index order, which gives the order of the texts.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
