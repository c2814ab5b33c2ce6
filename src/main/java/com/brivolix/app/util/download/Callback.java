/*
 * Single-method hook through which a finished operation hands back its results.
 */
package com.brivolix.app.util.download;

public interface Callback
{
	public void onComplete(Object... results);
}
