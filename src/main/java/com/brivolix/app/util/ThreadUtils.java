/*
 * Runs a task on a Handler's thread and blocks the caller until the task finishes, using the
 * handler object as the lock and wait/notifyAll for the handshake.
 */
package com.brivolix.app.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	// Runs the task on the handler's thread and blocks until it has finished
	public static void postAndWait(Handler handler, Runnable task) {
	    // The caller is already on the handler's thread, so waiting would deadlock; the task runs
	    // inline instead.
	    if(handler.getLooper() == Looper.myLooper()) {
	        task.run();
	    } 
	    else {
	    	synchronized (handler) {
				SyncRunnable sr = new SyncRunnable(handler, task);
				handler.post(sr);
				// The loop absorbs spurious wakeups and interrupts. wait releases the lock, so
				// SyncRunnable can enter the lock and set done.
				while(!sr.isDone()) {
					try {
						handler.wait();
					} catch (InterruptedException e) {

					}
				}
			}
	    }
	}

	private static class SyncRunnable implements Runnable {
	    private final Runnable task;
	    private final Handler handler;
	    private boolean done = false;

	    public SyncRunnable(Handler handler, Runnable task) {
	        this.task = task;
	        this.handler = handler;
	    }

	    public boolean isDone() {
	        return done;
	    }

	    @Override
	    public void run() {
	    	synchronized(handler) {
	    		task.run();
	    		// done is set under the same lock the waiter reads it with, so the change is
	    		// visible before notifyAll wakes the waiter.
	    		done = true;
	    		handler.notifyAll();
	    	}
	    }
	
	}
}
