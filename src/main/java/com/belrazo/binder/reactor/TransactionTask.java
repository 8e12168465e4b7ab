/*
 * Reactor event that sends its transaction when dispatched, as posted by
 * ConnectionManager.doTransaction.
 */
package com.belrazo.binder.reactor;

class TransactionTask extends NamedTask
{
	final ConnectionManager manager;
	final Transaction transaction;
 
	TransactionTask(ConnectionManager manager,String name, Transaction transaction)
	{
		super(name);
		this.manager = manager;
		this.transaction = transaction;
	}

	@Override
	public void dispatch()
	{
		this.transaction.send();
	}
}
