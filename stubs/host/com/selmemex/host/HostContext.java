/*
 * Host behaviour that Robolectric leaves out: Android's activity manager keeps one registration
 * of a receiver per equal filter (registering it again only logs a warning), so a receiver that a
 * screen registers in several lifecycle steps gets each broadcast once. Robolectric would deliver
 * it once per registration. Listed in src/test/resources/robolectric.properties.
 */
package com.selmemex.host;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {

	private static Set<String> actions(IntentFilter filter) {
		Set<String> set = new HashSet<String>();
		for (Iterator<String> it = filter.actionsIterator(); it != null && it.hasNext();) {
			set.add(it.next());
		}
		return set;
	}

	private static boolean registered(BroadcastReceiver receiver, IntentFilter filter) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Only the receiver and the actions are compared, so a filter with the same actions
			// but other categories or data counts as registered, while Android compares those too.
			if (w.getBroadcastReceiver() == receiver && actions(w.getIntentFilter()).equals(actions(filter))) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter);
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, flags);
	}

	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
			Handler scheduler) {
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, scheduler);
	}
}
