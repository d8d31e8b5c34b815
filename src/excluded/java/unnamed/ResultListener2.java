/*
 * Two callbacks: report a value's change or deletion, and test whether one is handled.
 */
package unnamed;

public interface ResultListener2 {
  void onItemChanged(PreferenceValue ringtone, boolean deleted);

  boolean canHandle(PreferenceValue ringtone);
}
