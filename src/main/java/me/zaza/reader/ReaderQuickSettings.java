/*
 * Each show builds a new settings sheet over a fresh HubReaderScreenHost for the same activity.
 */
package me.zaza.reader;

/** Opens the reader settings sheet after pausing auto reading. */
final class ReaderQuickSettings {
  private final MainActivity activity;

  ReaderQuickSettings(MainActivity activity) {
    this.activity = activity;
  }

  void show() {
    activity.autoReading.pause();
    new ReaderSettingsSheet(new HubReaderScreenHost(activity)).show();
  }
}
