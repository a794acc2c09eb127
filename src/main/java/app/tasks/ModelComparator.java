/*
 * Picks one of several orderings by kind: raw byte arrays, Firestore documents, keys, indexes,
 * mutable documents, filters, delayed tasks, plain Comparables, and Util.b for any other kind.
 */
package app.tasks;

import com.google.firebase.firestore.core.FieldFilter;
import com.google.firebase.firestore.model.Document;
import com.google.firebase.firestore.model.DocumentKey;
import com.google.firebase.firestore.model.FieldIndex;
import com.google.firebase.firestore.model.MutableDocument;
import com.google.firebase.firestore.model.TargetIndexMatcher;
import com.google.firebase.firestore.util.AsyncQueue;
import com.google.firebase.firestore.util.Util;

import java.util.Comparator;

public final class ModelComparator implements Comparator {
    public final int kind;

    public ModelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.kind) {
            case 0:
                byte[] byteList = (byte[]) o1;
                byte[] b1 = (byte[]) o2;
                // Arrays are ordered by length first, so a shorter array sorts before any longer
                // one whatever its content: {9} comes before {1, 2}.
                if (byteList.length != b1.length) {
                    return byteList.length - b1.length;
                }

                for (int i = 0; i < byteList.length; i++) {

                    if (byteList[i] != b1[i]) {

                        // Equal-length arrays are ordered at the first unequal byte, compared as
                        // signed Java bytes, so 0x80 (-128) sorts before 0x01; the int subtraction
                        // cannot overflow.
                        return byteList[i] - b1[i];
                    }
                }
                return 0;
            case 1:
                return Document.a((Document) o1, (Document) o2);
            case 2:
                return ((DocumentKey) o1).compareTo((DocumentKey) o2);
            case 3:
                return FieldIndex.a((FieldIndex) o1, (FieldIndex) o2);
            case 4:
                return FieldIndex.IndexOffset.a((MutableDocument) o1, (MutableDocument) o2);
            case 5:
                return TargetIndexMatcher.a((FieldFilter) o1, (FieldFilter) o2);
            case 6:
                return AsyncQueue.c((AsyncQueue.DelayedTask) o1, (AsyncQueue.DelayedTask) o2);
            case 7:
                // Kind 7 uses natural order directly, while any kind outside 0 to 7 goes through
                // Util.b.
                return ((Comparable) o1).compareTo((Comparable) o2);
        }
        return Util.b((Comparable) o1, (Comparable) o2);
    }

}
