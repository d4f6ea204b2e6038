/*
 * States reported, old and new, by a StateChangeEvent.
 */
package com.e1c.langtool.sync;

public enum EqualityState {
	NOT_CREATED, NEED_UPDATE, SYNCHRONIZING, SYNCHRONIZED;
}
