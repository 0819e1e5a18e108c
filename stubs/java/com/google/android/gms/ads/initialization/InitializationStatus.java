// Stand-in for the Google Mobile Ads SDK initialization status: holds nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
