/*
 * Adapts Play Billing's connection listener to a single OnStateUpdate call. Both listener methods
 * go through notifyStateUpdate, which checks and sets mUpdated under the object's lock, so a setup
 * result and a disconnect racing on different threads still reach the callback once. A disconnect
 * is given a built SERVICE_DISCONNECTED result, so the receiver gets a result object in that case
 * too.
 */
package com.renrovan.framework.channel.global.googlepay;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Turns the two BillingClientStateListener events into one callback: a setup result of OK gives
 * connected true, any other setup result or a disconnect gives false. Only the first event is
 * passed on, so a connection started for one request answers that request once.
 */
public class OnBillingClientStateUpdate implements BillingClientStateListener {

	public interface OnStateUpdate {
		void onStateUpdate(boolean connected, BillingResult result);
	}

	private final OnStateUpdate mOnStateUpdate;
	private boolean mUpdated;

	public OnBillingClientStateUpdate(OnStateUpdate onStateUpdate) {
		mOnStateUpdate = onStateUpdate;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// A null setup result counts as not connected and is passed on as null.
		notifyStateUpdate(billingResult != null && billingResult.getResponseCode() == BillingResponseCode.OK, billingResult);
	}

	@Override
	public void onBillingServiceDisconnected() {
		notifyStateUpdate(false, BillingResult.newBuilder()
				.setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
				.setDebugMessage("Billing service disconnected.")
				.build());
	}

	private void notifyStateUpdate(boolean connected, BillingResult result) {
		// Only the check and set are locked; the callback runs outside the lock, so a slow
		// receiver does not block a second event.
		synchronized (this) {
			if (mUpdated) {
				return;
			}
			mUpdated = true;
		}
		// A null receiver still marks the event as taken, so later events stay dropped.
		if (mOnStateUpdate != null) {
			mOnStateUpdate.onStateUpdate(connected, result);
		}
	}
}
