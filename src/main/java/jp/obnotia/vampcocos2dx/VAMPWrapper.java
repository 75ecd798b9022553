/*
 * Holds an Activity in a static field that tests read by reflection.
 */
package jp.obnotia.vampcocos2dx;

import android.app.Activity;

public final class VAMPWrapper
{
	static Activity activity;
}
