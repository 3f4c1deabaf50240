/*
 * Checks that getUniqueDeviceId is derived from the secure ANDROID_ID setting and Build.SERIAL.
 */
package net.robotmedia.billing.security;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest
{
	@Test
	public void uniqueDeviceIdIsMd5OfDeviceIdAndSerial()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric keeps secure settings in memory, so this value is what the ID code reads.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// SERIAL is static final, so it is set by reflection.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "S123");

		// md5("a1b2c3.S123"), each byte in hex without its leading zero
		assertEquals("5202d725b77d475447019b5a6d8788", Security.getUniqueDeviceId(context));
	}
}
