/*
 * Stand-in for the ad request of Google's ad SDK, which can't be had: its
 * chained setters, for GoogleAdView, which shows no ad.
 */
package com.google.ads;

public class AdSenseSpec {
	public enum AdType {
		TEXT_IMAGE
	}
	
	public AdSenseSpec(String publisherId) {
	}
	
	public AdSenseSpec setCompanyName(String name) {
		return this;
	}
	
	public AdSenseSpec setAppName(String name) {
		return this;
	}
	
	public AdSenseSpec setKeywords(String keywords) {
		return this;
	}
	
	public AdSenseSpec setChannel(String channel) {
		return this;
	}
	
	public AdSenseSpec setAdType(AdType type) {
		return this;
	}
	
	public AdSenseSpec setColorBackground(String color) {
		return this;
	}
	
	public AdSenseSpec setAdTestEnabled(boolean enabled) {
		return this;
	}
}
