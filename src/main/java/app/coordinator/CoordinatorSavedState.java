/*
 * Carries a CoordinatorLayout's per-child behavior states through a Parcel as a sparse map from id
 * to Parcelable. writeToParcel writes the super state, then the entry count, an id array and a
 * state array in the same index order. The Parcel constructor reads the count, ids and states back
 * in that order and pairs them by index.
 */
package app.coordinator;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import creators.SavedStateCreator;
import savedstate.BaseSavedState;

/**
 * Saved view state for {@link androidx.coordinatorlayout.widget.CoordinatorLayout}.
 */
public final class CoordinatorSavedState extends BaseSavedState {

    public static final Parcelable.Creator<CoordinatorSavedState> CREATOR = new SavedStateCreator(2);
    public SparseArray behaviorStates;

    public CoordinatorSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        int size = source.readInt();
        int[] ids = new int[size];
        // Sizing the array from the count read first matches the length that writeIntArray stored.
        source.readIntArray(ids);
        Parcelable[] states = source.readParcelableArray(loader);
        this.behaviorStates = new SparseArray<>(size);
        int i = 0;
        do {
            if (i >= size) break;
            this.behaviorStates.append(ids[i], states[i]);
            ++i;
        } while (true);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(superState, flags);
        // A null map is written as zero entries with empty arrays, so reading it back yields an
        // empty map rather than null.
        int size = this.behaviorStates != null ? this.behaviorStates.size() : 0;
        dest.writeInt(size);
        int[] ids = new int[size];
        Parcelable[] states = new Parcelable[size];
        int i = 0;
        while (true) {
            if (i >= size) {
                dest.writeIntArray(ids);
                dest.writeParcelableArray(states, flags);
                return;
            }
            ids[i] = this.behaviorStates.keyAt(i);
            states[i] = (Parcelable) this.behaviorStates.valueAt(i);
            ++i;
        }
    }

    public CoordinatorSavedState(Parcelable superState) {
        super(superState);
    }
}
