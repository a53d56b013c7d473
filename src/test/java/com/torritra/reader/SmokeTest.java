package com.torritra.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void unknownIssueFinishes() {
		MazReader reader = Robolectric.buildActivity(MazReader.class).setup().get();
		assertTrue(reader.isFinishing());
	}
}
