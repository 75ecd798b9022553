/*
 * Stores the given Activity in VAMPWrapper's shared static field, then clears it again.
 */
package jp.obnotia.vampcocos2dx;

import android.app.Activity;

public final class VAMPCocos2dx
{
	public static void init(final Activity activity)
	{
		VAMPWrapper.activity = activity;
	}

	public static void fin()
	{
		VAMPWrapper.activity = null;
	}
}
