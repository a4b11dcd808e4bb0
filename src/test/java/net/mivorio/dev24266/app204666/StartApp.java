/*
 * Launches the launcher page with an ACTION_MAIN intent and prints its title, the navigation
 * titles with the selected one, every visible non-empty text in the view tree, and the web view's
 * URL. Then it draws the decor view into an ARGB bitmap and writes it as a PNG. NATIVE graphics
 * mode makes the drawing produce real pixels, and the test asserts nothing, so its output is for a
 * person to read.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the launcher page as Android would, prints what its screen shows and saves
 * a picture of it as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(Custompage77828.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		View decor = activity.getWindow().getDecorView();
		com.actionbarsherlock.app.ActionBar actionBar = ((SherlockActivity) activity).getSupportActionBar();
		System.out.println("Page: " + activity.getTitle());
		String[] titles = activity.getResources().getStringArray(R.array.activity_titles);
		System.out.println("Navigation: " + String.join(" | ", titles)
				+ " (selected: " + titles[actionBar.getSelectedNavigationIndex()] + ")");
		printTexts(decor);
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		System.out.println("Web page: " + shadowOf(webView).getLastLoadedUrl());

		// The bitmap takes the decor view's laid-out size; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target must already exist; PNG is
		// lossless, so the quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/launcher.png");
	}

	/**
	 * A depth-first walk that prints parents before children; isShown leaves out views that are
	 * hidden themselves or by an ancestor.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
