/*
 * Callback contract for a firmware upgrade, with separate progress reports for the download and
 * flash phases.
 */
package app.feature;

/**
 * Receives firmware download and flash progress, and upgrade failures. indeterminate is passed
 * with each progress value.
 */
public interface FirmwareUpgradeListener {
  void onDownloadProgress(int percentComplete, boolean indeterminate);
  void onUpgradeFailed(int firmwareStatusCode);
  void onFlashProgress(int percentComplete, boolean indeterminate);
}
