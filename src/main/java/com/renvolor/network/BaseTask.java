/*
 * Declares a task started either plainly or with one untyped parameter.
 */
package com.renvolor.network;

public abstract class BaseTask {

	public abstract void start();
	
	public abstract void startWith(Object param);
	
}
