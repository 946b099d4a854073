/*
 * Terminal outcome that both worker adapters map to their own result types.
 */
package com.talnotia.skazka.download.android.runtime;

/** Backend-neutral terminal outcome from the composition layer. */
public enum AndroidRuntimeResult {
	SUCCESS,
	RETRY,
	FAILURE
}
