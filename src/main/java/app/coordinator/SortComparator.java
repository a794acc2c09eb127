package app.coordinator;

import android.view.View;

import androidx.core.view.a1_2;
import androidx.core.view.q0_2;
import androidx.recyclerview.widget.RecyclerView;

import com.google.protobuf.ByteString;
import com.google.protobuf.n_2;
import com.zenrorio.model.CallLogEntry;
import com.zenrorio.model.MissedCall;

import java.util.Comparator;
import java.util.WeakHashMap;

import kotlin.Pair;
import kotlin.reflect.w_2;

import recycler.PrefetchTask;

/**
 * Comparator for several element types; the mode selects the ordering.
 */
public final class SortComparator implements Comparator {
    public final int mode;

    /**
     * Modes 0 and 2 sort views, 1 prefetch tasks, 3 ByteStrings, 4-6 call records and 7-8 pairs;
     * the rest sort strings.
     */
    public SortComparator(int mode) {
        this.mode = mode;
    }

    public int compareViews(View a, View b) {
        switch (mode) {
            case 0: {
                WeakHashMap wm = a1_2.a;
                float za = q0_2.m(a);
                float zb = q0_2.m(b);
                // A higher q0_2.m value sorts first, giving descending order.
                if (za > zb) return -1;
                if (za < zb) return 1;
                return 0;
            }
            default:
                // Modes other than 0, including 2, order views by top edge, smallest first.
                return a.getTop() - b.getTop();
        }
    }

    public int compareStrings(String a, String b) {
        switch (mode) {
            case 9: {
                // Compares character by character, skipping the first four characters.
                int max = Math.min(a.length(), b.length());
                // Example: "abcdX" against "wxyzY" compares X with Y; the first four positions
                // never decide.
                for (int i = 4; i < max; i = i + 1) {
                    char cmp = a.charAt(i);
                    char cmp2 = b.charAt(i);
                    if (cmp != cmp2) {
                        return cmp >= cmp2 ? 1 : -1;
                    }
                }
                int l1 = a.length();
                int l2 = b.length();
                // When the compared characters match, the shorter string sorts first.
                if (l1 == l2) return 0;
                return l1 >= l2 ? 1 : -1;
            }
            default:
                return a.compareTo(b);
        }
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 0: {
                return compareViews((View) a, (View) b);
            }
            case 1: {
                PrefetchTask obj = (PrefetchTask) a;
                PrefetchTask other = (PrefetchTask) b;
                RecyclerView rv = obj.recyclerView;
                // Tasks with a RecyclerView come before those without one.
                if ((rv == null) != (other.recyclerView == null)) {
                    return rv == null ? 1 : -1;
                }
                if (obj.urgent != other.urgent) {
                    // Ties go to urgent tasks, then higher priority, then smaller distance.
                    return obj.urgent ? -1 : 1;
                }
                int result = other.priority - obj.priority;
                if (result != 0) {
                    return result;
                }
                return obj.distance - other.distance;
            }
            case 2: {
                return compareViews((View) a, (View) b);
            }
            case 3: {
                ByteString obj = (ByteString) a;
                ByteString other = (ByteString) b;
                n_2 localIterator = obj.iterator();
                n_2 otherIterator = other.iterator();
                while (localIterator.hasNext() && otherIterator.hasNext()) {
                    // The first differing ByteString.toInt value decides; on a shared prefix the
                    // smaller size sorts first.
                    int cmp = Integer.valueOf(ByteString.toInt(localIterator.a())).compareTo(Integer.valueOf(ByteString.toInt(otherIterator.a())));
                    if (cmp != 0) {
                        return cmp;
                    }
                }
                int obj_size = obj.size();
                int other_size = other.size();
                return Integer.valueOf(obj_size).compareTo(Integer.valueOf(other_size));
            }
            case 4: {
                // Modes 4 and 6 pass b before a, the reverse of mode 5's argument order.
                return w_2.e(((CallLogEntry) b).getTimestamp(), ((CallLogEntry) a).getTimestamp());
            }
            case 5: {
                return w_2.e(((MissedCall) a).getTimestamp(), ((MissedCall) b).getTimestamp());
            }
            case 6: {
                return w_2.e(((CallLogEntry) b).getTimestamp(), ((CallLogEntry) a).getTimestamp());
            }
            case 7: {
                String other = (String) ((Pair) a).getSecond();
                String obj = (String) ((Pair) b).getSecond();
                return w_2.e(other, obj);
            }
            case 8: {
                // Compares the Long second values of pairs; SmsSentRegistry sorts its
                // key/timestamp pairs with this mode.
                Long other = (Long) ((Pair) a).getSecond();
                Long obj = (Long) ((Pair) b).getSecond();
                return w_2.e(other, obj);
            }
            case 9: {
                return compareStrings((String) a, (String) b);
            }
            // Unknown modes fall back to string comparison, so their elements must be Strings.
            default:
                return compareStrings((String) a, (String) b);
        }
    }
}
