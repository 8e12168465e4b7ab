/*
 * Provides a cleanup hook that only writes a debug log line; GroupManagerBase inherits it and
 * subclasses may override it.
 */
package com.belrazo.binder.board;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseGroupHelper
{
  private static final Logger LOG = LoggerFactory.getLogger(BaseGroupHelper.class);

  public void cleanup()
  {
    LOG.debug("cleanup");
  }
}
