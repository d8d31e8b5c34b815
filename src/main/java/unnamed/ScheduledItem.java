/*
 * Holds a list of items and a sort key; ordering compares only sortKey, whose large negative
 * default sorts before any higher key.
 */
package unnamed;

import java.util.ArrayList;

public final class ScheduledItem implements Comparable {
  public final ArrayList itemList = new ArrayList();
  public long sortKey = -9223372036854775807L;

  @Override
  public final int compareTo(Object o) {
    ScheduledItem other = (ScheduledItem) o;
    return Long.compare(this.sortKey, other.sortKey);
  }
}
