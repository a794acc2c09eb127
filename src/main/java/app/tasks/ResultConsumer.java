/*
 * Adapts a LoadResult for one of two receivers: kind 0 passes it to a single target in arg0, and
 * any other kind treats arg0 as a key into LoadWorker.pendingReplies.
 */
package app.tasks;

import java.util.ArrayList;

import collection.SimpleMap;

public final class ResultConsumer implements androidx.core.util.a {

    public final int kind;
    public final Object arg0;

    public ResultConsumer(Object arg0, int kind) {

        this.kind = kind;
        this.arg0 = arg0;

    }
    public final void deliver(LoadResult bakedData) {

        ArrayList arrayList;

        int i;
        switch (kind) {

            case 0:

                LoadResult tfAssetData;
                // A null result becomes a LoadResult with code -3, so h on the target never
                // receives null from this branch.
                if (bakedData != null) tfAssetData = bakedData;
                else tfAssetData = new LoadResult(-3);
                ((androidx.work.impl.model.e_2) arg0).h(tfAssetData);
                return;

            default:

                // Hands the result to every reply queued under this key
                synchronized (LoadWorker.lock) {
                    SimpleMap Uret = LoadWorker.pendingReplies;
                    arrayList = (ArrayList)Uret.getOrDefault((String)this.arg0, null);
                    if (arrayList == null) {
                        return;
                    }
                    else {
                        // The list is taken out of the map under the lock, so a second delivery
                        // for the same key finds nothing and returns; a null result is passed on
                        // unchanged here, unlike kind 0.
                        Uret.remove((String)arg0);
                        i = 0;
                    }
                }
                // The callbacks run after the lock is released, in the order they were queued.
                while (i < arrayList.size()) {
                    ((androidx.core.util.a) arrayList.get(i)).accept(bakedData);
                    i++;
                }
        }
    }
    /**
     * Both kinds cast the value to LoadResult; deliver makes the choice by kind.
     */
    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                deliver((LoadResult) value);
                break;
            }
            default: {
                deliver((LoadResult) value);
                break;
            }
        }
    }
}
