/*
 * Whether synchronization runs automatically or only on demand.
 */
package com.e1c.langtool.sync;

public enum SyncStrategy {

	AUTO,
	ON_DEMAND;

}
