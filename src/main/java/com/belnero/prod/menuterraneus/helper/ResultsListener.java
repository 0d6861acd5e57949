/*
 * Callback that hands a finished result over as an untyped Object.
 */
package com.belnero.prod.menuterraneus.helper;

public interface ResultsListener {

  void onResultsSucceeded(Object result);
}
