package com.dravaren.timemysteries2.gp.free;

import static com.dravaren.timemysteries2.gp.free.GameFixture.engineHeard;
import static com.dravaren.timemysteries2.gp.free.GameFixture.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TM2ActivityTest
{
	@Test
	public void lifecycleReachesEngineAndBackKeyIsIgnored()
	{
		ActivityController<TM2Activity> controller = game();
		TM2Activity game = controller.get();

		// Back is swallowed; the activity does not finish.
		game.onBackPressed();
		assertFalse(game.isFinishing());

		controller.pause().stop().destroy();
		List<String> heard = engineHeard();
		// onCreate logs the activity's toString, which ends in a hash that changes each run, so
		// only the prefix is compared.
		assertTrue(heard.get(0).startsWith("Kernel.onCreate(com.dravaren.timemysteries2.gp.free.TM2Activity@"));
		// The store reports itself ready after onResume and before onPause.
		assertEquals(List.of("Kernel.onStart()", "Kernel.onResume()", "notifyServiceReady()", "Kernel.onPause()",
			"Kernel.onStop()", "Kernel.onDestroy()"), heard.subList(1, heard.size()));
	}
}
