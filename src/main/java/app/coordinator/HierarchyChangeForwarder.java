/*
 * Passes child add and remove events of a CoordinatorLayout on to the owner's y listener, read at
 * each event, when that field is non-null; a removal first calls owner.p(2).
 */
package app.coordinator;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class HierarchyChangeForwarder implements ViewGroup.OnHierarchyChangeListener {
    public final CoordinatorLayout owner;

    public HierarchyChangeForwarder(CoordinatorLayout owner) {
        this.owner = owner;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if (this.owner.y != null) {
            this.owner.y.onChildViewAdded(parent, child);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // p(2) runs even when no listener is set.
        this.owner.p(2);
        if (this.owner.y != null) {
            this.owner.y.onChildViewRemoved(parent, child);
        }
    }
}
