package com.dravaren.timemysteries2.gp.free;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game activity as the launcher starts it, and its features reached as the native engine reaches them: through
 * the fields of the activity and its FeaturePack.
 */
public class GameFixture
{
	public static ActivityController<TM2Activity> game()
	{
		Intent intent = new Intent().setClassName("com.dravaren.timemysteries2.gp.free", TM2Activity.class.getName());
		return Robolectric.buildActivity(TM2Activity.class, intent).setup();
	}

	public static <T> T feature(TM2Activity game, String field)
	{
		return ReflectionHelpers.getField(ReflectionHelpers.getField(game, "m_FeaturePack"), field);
	}

	/** Each call that the engine stand-in heard, in order. */
	public static List<String> engineHeard()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TM2Engine"))
			calls.add(item.msg);
		return calls;
	}
}
