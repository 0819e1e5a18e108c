/*
 * Abstract base for app items that expose a readable, settable name.
 */
package com.zalbelor.calisthenicstrainer;

public abstract class AppElement
{
	private static final long serialVersionUID = 1L;

	public abstract String getName();
	public abstract void setName(String name);

}
