/*
 * Launching the app opens MainActivity with its home tab, an IndexActivity, listing goods from the
 * server.
 */
package com.example.mfg98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void launcherOpensHomeTab() {
		Activity main = launch();
		assertTrue(main instanceof MainActivity);
		Activity index = ((ActivityGroup) main).getLocalActivityManager().getActivity("index");
		waitFor(() -> screen(main).contains("儿童益智积木"));
		assertEquals(IndexActivity.class, index.getClass());
	}
}
