/*
 * Builds the Glide singleton for the Robolectric test application and reads back the decode format
 * it settled on, expecting PREFER_ARGB_8888.
 */
package com.VallaNia.suratalkhafiterlengkap;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Glide finds the app's module in the manifest and decodes images as it asks. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideAppliesTheModulesDecodeFormat() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The value is read by reflection, through getDeclaredMethod and setAccessible, so the
		// check works whatever that method's visibility is.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
