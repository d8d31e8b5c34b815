/*
 * Checks positionX and positionY against anchorX and anchorY using four 3-bit groups in
 * anchorFlags, one group for each position and anchor pairing. Within a group, value 1 accepts
 * greater, 2 accepts equal and 4 accepts less. isAligned fails as soon as an enabled group rejects
 * its comparison, and groups set to 0 are skipped.
 */
package unnamed;

public final class AnchorAlignment {
    public int anchorFlags;
    public int anchorX;
    public int anchorY;
    public int positionX;
    public int positionY;

    public final boolean isAligned() {
        int flags = this.anchorFlags;
        // With flags 3, positionX must be at least anchorX: when both are 5 the result 2 matches,
        // and when positionX is 4 the result 4 fails.
        if ((flags & 7) != 0) {
            int position = this.positionX;
            int anchor = this.anchorX;
            if (((position > anchor ? 1 : position == anchor ? 2 : 4) & flags) == 0) {
                return false;
            }
        }
        // Masks 112, 1792 and 28672 select the same three bits shifted by 4, 8 and 12; this group
        // compares positionX with anchorY.
        if ((flags & 112) != 0) {
            int position = this.positionX;
            int anchor = this.anchorY;
            if (((position > anchor ? 1 : position == anchor ? 2 : 4) << 4 & flags) == 0) {
                return false;
            }
        }
        if ((flags & 1792) != 0) {
            int position = this.positionY;
            int anchor = this.anchorX;
            if (((position > anchor ? 1 : position == anchor ? 2 : 4) << 8 & flags) == 0) {
                return false;
            }
        }
        if ((flags & 28672) != 0) {
            int position = this.positionY;
            int anchor = this.anchorY;
            if (((position > anchor ? 1 : position == anchor ? 2 : 4) << 12 & flags) == 0) {
                return false;
            }
        }
        return true;
    }
}
