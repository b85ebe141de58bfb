/*
 * Callback contract through which an alert-sending task asks its receiver to reload alerts and to
 * show or hide progress.
 */
package pl.tormedor.myfrap2.common;

public interface AlertSendToServerTaskReceiverInterface {
  void reloadMyAlerts();
  void showProgress(boolean bShow);
}
