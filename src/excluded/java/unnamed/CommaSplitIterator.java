/*
 * Splits a string lazily at each comma and yields the pieces in order, empty pieces included.
 * hasNext computes the next piece into current and records its progress in state. next hands that
 * piece out and resets state so the following hasNext computes again. position holds where the
 * next piece starts, or -1 once the last piece has been taken.
 */
package unnamed;

import java.util.Iterator;

public final class CommaSplitIterator implements Iterator {
    public String current;
    public final String source;
    /**
     * 2 means the next piece still has to be computed, 1 that current holds it, 3 that the input
     * is used up and 4 that a computation is under way; hasNext rejects 0.
     */
    public int state = 2;
    public int position = 0;
    /**
     * Counts the pieces left before the rest of the string is taken whole; at Integer.MAX_VALUE
     * only that many splits would cut the input short.
     */
    public int remaining = Integer.MAX_VALUE;

    public CommaSplitIterator(String string) {
        this.source = string;
    }

    @Override
    public final boolean hasNext() {
        int state = this.state;
        if (state != 4) {
            int n = state - 1;
            String object = null;
            if (state == 0) {
                throw null;
            }
            if (n != 0) {
                if (n != 2) {
                    // Marking the computation as under way makes a reentrant call from inside it
                    // reach signalIllegalState instead of recursing.
                    this.state = 4;
                    int n2 = this.position;
                    while (true) {
                        int n4 = this.position;
                        if (n4 == -1) {
                            this.state = 3;
                            break;
                        }
                        String source = this.source;
                        int length = source.length();
                        PositionChecks.checkPositionIndex(n4, length);
                        // find the next comma at or after the current position
                        while (true) {
                            if (n4 >= length) {
                                n4 = -1;
                                break;
                            }
                            if (source.charAt(n4) == ',') {
                                break;
                            }
                            n4++;
                        }
                        int n3;
                        // With no comma left, the piece runs to the string's end and position -1
                        // ends iteration on the next call; e.g. "a,,b" yields "a", "" and "b", and
                        // "" yields one empty piece.
                        if (n4 == -1) {
                            n4 = source.length();
                            this.position = -1;
                            n3 = -1;
                        } else {
                            n3 = n4 + 1;
                            this.position = n3;
                        }
                        if (n3 == n2) {
                            n3++;
                            this.position = n3;
                            if (n3 > source.length()) {
                                this.position = -1;
                            }
                            continue;
                        }
                        if (n2 < n4) {
                            source.charAt(n2);
                        }
                        if (n2 < n4) {
                            source.charAt(n4 - 1);
                        }
                        // On the last allowed piece the end moves to the string's end, so any
                        // commas still ahead stay inside that piece.
                        if (this.remaining == 1) {
                            n4 = source.length();
                            this.position = -1;
                            if (n4 > n2) {
                                source.charAt(n4 - 1);
                            }
                        } else {
                            --this.remaining;
                        }
                        object = source.subSequence(n2, n4).toString();
                        break;
                    }
                    this.current = object;
                    // When the loop met position -1, state is already 3 and current is null, so
                    // false is returned.
                    if (this.state != 3) {
                        this.state = 1;
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }
        AnimatedDrawables.signalIllegalState();
        return false;
    }

    @Override
    public final Object next() {
        if (this.hasNext()) {
            // Resetting to 2 makes the following hasNext compute a fresh piece, and clearing
            // current drops the reference held for this one.
            this.state = 2;
            Object object = this.current;
            this.current = null;
            return object;
        }
        IteratorErrors.noSuchElement();
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
