/*
 * Represents a billing requester tied to an Activity and identified by a process-wide counter
 * rather than by object identity. Request ids can be bound to a token and later matched against
 * it, and one separate request id can be stored and read back.
 */
package net.robotmedia.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class Token {
	/**
	 * AtomicLong, so tokens built on different threads still get distinct ids, starting from 1.
	 */
	private static AtomicLong nextUniqueId = new AtomicLong(1);

	private static long getNewUniqueId() {
		return nextUniqueId.getAndIncrement();
	}

	private final long uniqueId;
	private final Activity activity;
	private final Set<Long> requestIds = new HashSet<Long>();
	/**
	 * Stays -1 until setRequestId is called.
	 */
	private long requestId = -1;

	public Token(Activity context) {
		this.uniqueId = getNewUniqueId();
		this.activity = context;
	}

	public void bindRequestId(Long requestId) {
		requestIds.add(requestId);
	}

	@Override
	public boolean equals(Object object) {
		// Tokens compare by unique id; for null or a non-Token argument this falls back to
		// Object's identity check, which returns false.
		boolean equals;
		if(object != null) {
			equals = object instanceof Token ? ((Token)object).uniqueId == uniqueId : super.equals(object);
		} else {
			equals = super.equals(object);
		}
		return equals;
	}

	public Activity getContext() {
		return activity;
	}
	
	public long getRequestId() {
		return requestId;
	}

	public long getUniqueId() {
		return uniqueId;
	}
	
	public boolean matchRequestId(Long requestId) {
		return requestIds.contains(requestId);
	}
	
	public void setRequestId(long requestId){
		this.requestId = requestId;
	}
}
