/*
 * Starts MovingActivity from a launcher intent, as a phone would, and lets its first search
 * finish. It then prints the texts left visible on screen and in each drawer row, and writes the
 * rendered window to a PNG file. Native graphics mode gives drawing real pixels, and the pt-rBR
 * qualifier picks the Portuguese resources.
 */
package br.com.cynorel.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.lib.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the launcher activity in Robolectric (the app's host here) as a phone starts
 * it, lets its first search in the map's area finish, prints the texts on the screen and writes
 * a screenshot to target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "pt-rBR")
public class Start {

	@Test
	public void start() throws Exception {
		// Tries a socket up to 100 times, 200 ms apart, and goes on silently if no attempt
		// connects.
		waitForServer();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() moves the activity through create, start and resume, so its views exist below.
		Activity activity = Robolectric.buildActivity(MovingActivity.class, launch).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Rows beyond the header and footer views mean results arrived: with one header and
			// one footer, the count must reach 3.
			if (list != null && list.getAdapter() != null
					&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()) {
				break;
			}
			// Idling runs what is posted to the main looper, and the sleep gives background work
			// time to post more; after 20 s the test goes on without results.
			Thread.sleep(200);
		}
		// Runs whatever was posted after the last check, before the drawer is closed.
		shadowOf(Looper.getMainLooper()).idle();
		// The first start opens the drawer over the map; the user closes it to see the results.
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
		// The drawer closes with no animation, so a single idle settles the layout.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("---- screen of " + activity.getClass().getSimpleName() + " ----");
		printTexts(root, "");
		View drawer = activity.findViewById(R.id.left_drawer);
		if (drawer instanceof ListView) {
			ListView drawerList = (ListView) drawer;
			System.out.println("---- drawer ----");
			for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
				// Rows are built from the adapter, not taken from the list's children, so every
				// item prints whether or not it is laid out.
				View row = drawerList.getAdapter().getView(i, null, drawerList);
				printTexts(row, "  ");
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-screen.png");
		// The path is relative to the working directory, and mkdirs creates target when it is
		// missing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("---- screenshot: " + file.getAbsolutePath() + " ----");
	}

	/**
	 * Walks the tree depth first and prints each non-empty text; a view that is not visible hides
	 * its whole subtree, and children keep the parent's indent.
	 */
	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println(indent + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}

	private static void waitForServer() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("api.homes.example", 8080).close();
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}
}
