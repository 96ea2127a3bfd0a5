/*
 * Stand-in for the app store's in-app billing, which the desktop can't reach. It answers every
 * purchase unpaid; only a test's own call to answerPaid makes it answer paid.
 */
package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.Gdx;
import com.valsavex.flippybird.networking.NetworkReceiver.PURCHASE_PRODUCT;

public class BillingStandIn {
	private boolean paid;

	/** For tests only. */
	public void answerPaid(boolean paid) {
		this.paid = paid;
	}

	/** Returns whether the product was paid for. */
	public boolean purchase(PURCHASE_PRODUCT product) {
		Gdx.app.log("Billing", "purchase of " + product + (paid ? " paid" : " not paid"));
		return paid;
	}
}
