package com.quamelia;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start here (README): Robolectric hosts HomeActivity against the stub servers and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = JobsTest.list(home);
		JobsTest.waitFor(() -> list.getCount() > 0);
		System.out.println(home.getSupportActionBar().getTitle() + " " + home.getSupportActionBar().getSubtitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("- " + list.getItemAtPosition(i));
		}
	}
}
