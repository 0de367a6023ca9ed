/*
 * Describes one purchasable product: its id, storage size in gigabytes, a price string that can be
 * replaced later, and a fixed numeric default price.
 */
package com.altarel.rpplayer.http.pojo.billing;

public class Offer {

	private String mProductId;
	private int mStorageInGb;
	/**
	 * Volatile so a price written by setPrice on one thread is seen by later getPrice calls on
	 * other threads.
	 */
	private volatile String mPrice;
	private double mDefaultPrice;

	public Offer(String productId, int storageInGb, String price, double defaultPrice) {
		mProductId = productId;
		mStorageInGb = storageInGb;
		mPrice = price;
		mDefaultPrice = defaultPrice;
	}

	public String getProductId() {
		return mProductId;
	}

	public int getStorageInGb() {
		return mStorageInGb;
	}
	
	public String getPrice() {
		return mPrice;
	}
	
	public void setPrice(String price) {
		mPrice = price;
	}

	public double getDefaultPrice() {
		return mDefaultPrice;
	}
}
