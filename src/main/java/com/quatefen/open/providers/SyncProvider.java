/*
 * Variant of the SDK content provider with sync switched off and its authority taken from
 * BuildConfigReader.providerAuthority. It has a static matcher and initialized flag shared by all
 * instances, and both access-check hooks are overridden as empty.
 */
package com.quatefen.open.providers;

import android.content.UriMatcher;
import android.net.Uri;

import com.quatefen.sdk_provider.QuatefenContentProvider;

import app.util.BuildConfigReader;

public class SyncProvider extends QuatefenContentProvider {
	/** URIマッチャー */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/** 初期化済みフラグ */
	private static boolean initialized;
    /** 認証文字列 */
	protected static final String authority = BuildConfigReader.providerAuthority;


	@Override
	protected boolean isSyncDisabled() {
		return true;
	}
	
	@Override
	protected String getAuthority() {
		return authority;
	}

	@Override
	protected void markInitialized() {
		if(!initialized) {
			synchronized (this) {
				initialized = true;
			}
		}
	}

	@Override
	protected boolean isInitialized() {
		return initialized;
	}

	/**
	 * Both access hooks do nothing here, so this class rejects no caller on its own.
	 */
	@Override
	protected void onAccessChecked(Uri uri, int pid, int matchedId) {}

	@Override
	protected void checkAccess(Uri uri, int pid) {}

	@Override
	protected UriMatcher getUriMatcher() {
		return uriMatcher;
	}
}
