// Stand-in for Google Play services' AdRequest (com.google.android.gms.ads.AdRequest) and its Builder:
// an empty request for the stand-in AdView.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
