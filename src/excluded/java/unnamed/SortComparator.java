// Library modes of unnamed.SortComparator (RecyclerView prefetch and view depth, Media3 track selection, GMA request configuration and others; no app code creates them), moved out of the build unchanged: its constants, its imports, and the lines of compare() that handle these modes, in their original order.
import android.view.View;

import com.google.android.gms.ads.RequestConfiguration;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

    public static final SortComparator BY_LIST_MAX_A = new SortComparator(9);
    public static final SortComparator BY_FIRST_ITEM_M = new SortComparator(10);
    public static final SortComparator BY_BEST_CANDIDATE = new SortComparator(11);
    public static final SortComparator BY_GROUP_SCORE = new SortComparator(12);
    public static final SortComparator BY_INTEGER_VALUE = new SortComparator(13);
    public static final SortComparator BY_NODE_CENTER_X = new SortComparator(14);
    public static final SortComparator BY_NODE_DISTANCE = new SortComparator(15);
    public static final SortComparator BY_NODE_DISTANCE_ALT = new SortComparator(16);
    public static final SortComparator BY_NODE_SPAN = new SortComparator(17);
    public static final SortComparator BY_NODE_CENTER_Y = new SortComparator(18);
    public static final SortComparator BY_FLOAT_VALUE = new SortComparator(19);
    public static final SortComparator BY_INT_VALUE = new SortComparator(20);
    public static final SortComparator BY_SIZE_INDEX = new SortComparator(21);
    public static final SortComparator BY_TIMESTAMP = new SortComparator(22);
    public static final SortComparator BY_DOUBLE_THEN_TIME = new SortComparator(27);
    public static final SortComparator BY_STRING_ORDER = new SortComparator(29);

        // Here obj becomes list2 and obj2 becomes list. Each step takes Collections.max, which
        // throws on an empty list.
        if (mode == 12) {
            List list = (List)obj2;
            List list2 = (List)obj;
            return CompareChain.of(VideoDecoderCandidate.compareCandidates((VideoDecoderCandidate)Collections.max((List<VideoDecoderCandidate>)list2, SortComparator.BY_NODE_CENTER_Y), (VideoDecoderCandidate)Collections.max((List<VideoDecoderCandidate>)list, SortComparator.BY_NODE_CENTER_X))).compareInts(list2.size(), list.size()).compareWith((VideoDecoderCandidate)Collections.max((List<VideoDecoderCandidate>)list2, SortComparator.BY_NODE_DISTANCE), (VideoDecoderCandidate)Collections.max((List<VideoDecoderCandidate>)list, SortComparator.BY_NODE_DISTANCE_ALT), SortComparator.BY_NODE_SPAN).result();
        }
        if (mode == 10) {
            // Orders by the first element's order, so an empty list throws.
            return Integer.compare(((IndexedCandidate)((List)obj).get(0)).order, ((IndexedCandidate)((List)obj2).get(0)).order);
        }

        } else if (mode == 6) {
            return ((View)obj).getTop() - ((View)obj2).getTop();

            if (mode == 5) {
                PositionedItem item = (PositionedItem)obj;
                PositionedItem item2 = (PositionedItem)obj2;
                return item.position - item2.position;
            } else if (mode == 1) {
                View view = (View)obj;
                View view2 = (View)obj2;
                WeakHashMap weakHashMap = ViewRegistry.entries;
                // The greater depth sorts first.
                float m = ViewDepth.depthOf(view);
                float m2 = ViewDepth.depthOf(view2);
                if (m > m2) {
                    return -1;
                }
                return m < m2 ? 1 : 0;
            } else if (mode == 2) {
                PrefetchTask task = (PrefetchTask)obj;
                PrefetchTask task2 = (PrefetchTask)obj2;
                // Tasks that have a recyclerView come first, then urgent ones, then higher weight,
                // then smaller distance.
                if ((task.recyclerView == null) != (task2.recyclerView == null)) {
                    if (task.recyclerView != null) {
                        return -1;
                    }
                } else if (task.urgent == task2.urgent) {
                    int i5 = task2.weight - task.weight;
                    if (i5 != 0) {
                        return i5;
                    }
                    int i6 = task.distance - task2.distance;
                    if (i6 != 0) {
                        return i6;
                    }
                    return 0;
                } else if (task.urgent) {
                    return -1;
                }
                return 1;
            } else if (mode == 15) {
                return VideoDecoderCandidate.compareByPerformance(     (VideoDecoderCandidate)obj, (VideoDecoderCandidate)obj2);
            } else if (mode == 16) {
                return VideoDecoderCandidate.compareByPerformance(     (VideoDecoderCandidate)obj, (VideoDecoderCandidate)obj2);
            } else if (mode == 19) {
                return Float.compare(((WeightedEntry)obj).weight, ((WeightedEntry)obj2).weight);
            } else if (mode == 20) {
                return ((WeightedEntry)obj).index - ((WeightedEntry)obj2).index;
            } else if (mode == 27) {
                // Score descends because obj2 is compared first; ties are broken by ascending
                // order.
                int compare = Double.compare(    ((RankedResult)obj2).score,     ((RankedResult)obj).score);
                return compare == 0 ? Long.compare(    ((RankedResult)obj).order, ((RankedResult)obj2).order) : compare;
            } else if (mode == 28) {
                return ((Comparable)obj).compareTo(obj2);
            } else if (mode == 21) {
                return Integer.compare(    ((SizedEntry)obj).info.value, ((SizedEntry)obj2).info.value);
            } else if (mode == 22) {
                return Long.compare(    ((TimedEntry)obj).timestamp, ((TimedEntry)obj2).timestamp);

            } else if (mode == 11) {
                return ((LeadCandidate)((List)obj).get(0)).compareLead((LeadCandidate)((List)obj2).get(0));
            } else if (mode == 9) {
                // Uses natural ordering through Collections.max, which throws on an empty list.
                return ((ScoredCandidate) Collections.max((List)obj)).compareScore((ScoredCandidate)Collections.max((List)obj2));
            } else if (mode == 25) {
                PriorityEntry entry = (PriorityEntry)obj;
                PriorityEntry entry2 = (PriorityEntry)obj2;
                int i12 = entry.priority - entry2.priority;
                // Lower priority sorts first; ties go by ascending sequence.
                return i12 == 0 ? Long.compare(entry.sequence, entry2.sequence) : i12;
            } else if (mode == 24) {
                // Compares element sort keys in turn, and a shorter key wins when it is a prefix
                // of the other. Example: [a,b] before [a,b,c].
                int min = Math.min(    ((SequenceKey)obj).data.length, ((SequenceKey)obj2).data.length);
                for (int i13 = 0; i13 < min; i13++) {
                    int compare2 = Integer.compare(SequenceKey.sortKey(    ((SequenceKey)obj).elementAt(i13)), SequenceKey.sortKey(((SequenceKey)obj2).elementAt(i13)));
                    if (compare2 != 0) {
                        return compare2;
                    }
                }
                return Integer.compare(    ((SequenceKey)obj).data.length,     ((SequenceKey)obj2).data.length);
            } else if (mode == 26) {
                BoundingBox box = (BoundingBox)obj;
                BoundingBox box2 = (BoundingBox)obj2;
                float f = box.top;
                float f2 = box2.top;
                if (f < f2) {
                    return -1;
                }
                if (f > f2) {
                    return 1;
                }
                float f3 = box.left;
                float f4 = box2.left;
                if (f3 < f4) {
                    return -1;
                }
                if (f3 > f4) {
                    return 1;
                }
                // Boxes order by top, then left, then the larger area first. Example: 10x10
                // against 5x5 at the same corner gives 100-25=75, so -1.
                float f5 = ((box.bottom - f) * (box.right - f3)) - ((box2.bottom - f2) * (box2.right - f4));
                if (f5 > 0.0f) {
                    return -1;
                }
                return f5 < 0.0f ? 1 : 0;

                if (mode == 14) {
                    return VideoDecoderCandidate.compareCandidates(     (VideoDecoderCandidate)obj, (VideoDecoderCandidate)obj2);
                }
                if (mode == 18) {
                    return VideoDecoderCandidate.compareCandidates(     (VideoDecoderCandidate)obj, (VideoDecoderCandidate)obj2);
                }
                if (mode == 17) {
                    return VideoDecoderCandidate.compareByPerformance(     (VideoDecoderCandidate)obj, (VideoDecoderCandidate)obj2);
                }
                if (mode == 13) {
                    int intValue = ((Integer)obj).intValue();
                    int intValue2 = ((Integer)obj2).intValue();
                    // -1 sorts before every other value; the rest sort ascending.
                    if (intValue == -1) {
                        if (intValue2 == -1) {
                            return 0;
                        }
                        return -1;
                    } else if (intValue2 == -1) {
                        return 1;
                    } else {
                        return intValue - intValue2;
                    }
                } else if (mode == 4) {
                    // This mode never returns a result; it always throws.
                    if (obj == null) {
                        throw Failures.forValue(obj2);
                    }
                    throw new ClassCastException();
                } else if (mode == 23) {
                    // Shorter arrays sort first.
                    return ((byte[])obj).length - ((byte[])obj2).length;
                } else if (mode == 0) {
                    // Orders by element 0, so an empty array throws.
                    return ((int[])obj)[0] - ((int[])obj2)[0];
                } else if (mode != 3) {
                    List list3 = RequestConfiguration.zza;
                    return list3.indexOf(obj) - list3.indexOf(obj2);
                } else {
