/*
 * When its interval elapses, it completes the transaction as TIMEOUT with no response, so
 * Transaction.complete builds the timeout response.
 */
package com.belrazo.binder.reactor;

class TransactionTimeoutTask extends ScheduledTask {

    final Transaction transaction;

    TransactionTimeoutTask(Transaction transaction, String name, long interval, int runs) {
        super(name, interval, runs);
        this.transaction = transaction;
    }

    @Override
    public void run() {
        transaction.complete(Transaction.AckState.TIMEOUT, null);
    }
}
