/*
 * Callback receiving each StateChangeEvent about a project's synchronization state.
 */
package com.e1c.langtool.sync;

public interface StateChangeListener {

	void stateChagned(StateChangeEvent event);	

}
