/*
 * Runnable that, when run, passes a queued UI update's source, its bounds and its data to the
 * owning task's engine sink, logging an error instead when that sink is null.
 */
package com.belrazo.binder.engineui;

import android.graphics.Rect;
import android.util.Log;

/*package*/ class EngineSinkUpdater implements Runnable {
  final Task owner;
  final UiUpdate item;
  final Rect bounds;

  EngineSinkUpdater(Task owner, UiUpdate item, Rect bounds) {
    this.owner = owner;
    this.item = item;
    this.bounds = bounds;
  }

  @Override
  public void run() {
    if (owner.engineSink != null) {
      owner.engineSink.onUpdateUi(item.source, bounds, item.getData());

    } else {
      Log.e(Task.TAG, "mEngineSink is NULL, fail to update UI");

    }
  }
}
