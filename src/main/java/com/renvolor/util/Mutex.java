/*
 * Non-reentrant lock on a flag: acquire waits until unlocked and ignores interrupts; release from
 * any thread unlocks and wakes all waiters.
 */
package com.renvolor.util;

import java.io.Serializable;

public class Mutex implements Serializable {
	
	private static final long serialVersionUID = -4308285612025380929L;
	
	private boolean locked = false;
	
	public synchronized void acquire(){
		while(locked){
			try{
				wait();
			} catch(Exception e){
				
			}
		}
		locked = true;
	}
	
	public synchronized void release(){
		locked = false;
		notifyAll();
	}

}
