/*
 * Supplies Dagger with the Context given to the constructor and, from it, the system
 * FingerprintManager; the manager provider receives its Context parameter from providesContext.
 */
package com.zaltevel.activenotifications.keyguard.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module for the fingerprint keyguard (API 23+): provides the application context and the
 * system FingerprintManager to classes injected through ActiveNotificationsApplication.inject.
 */
@TargetApi(Build.VERSION_CODES.M)
@Module(library = true)
public class FingerprintModule {
	private final Context mContext;

	public FingerprintModule(Context context) {
		mContext = context;
	}

	@Provides
	public Context providesContext() {
		return mContext;
	}

	@Provides
	public FingerprintManager providesFingerprintManager(Context context) {
		// The manager is looked up on every injection and is not cached here.
		return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
	}
}
