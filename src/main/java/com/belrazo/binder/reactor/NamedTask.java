/*
 * Base for reactor events that carry a name, returned by getName, and a completion flag that can
 * be set and read.
 */
package com.belrazo.binder.reactor;

public abstract class NamedTask implements ReactorEvent
{
	protected String name = null;

	protected boolean completed = false;

	public NamedTask(String name)
	{
		this.name = name;
	}
 
	@Override
	public String getName()
	{
		return this.name;
	}

	public void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	public boolean isCompleted()
	{
		return this.completed;
	}
}
