/*
 * Immutable link saying the work spec in workSpecId depends on prerequisiteId; the constructor
 * takes the dependent id first.
 */
package androidx.work.impl.model;

public final class Dependency {
    public final String prerequisiteId;
    public final String workSpecId;

    public Dependency(String workSpecId, String prerequisiteId) {
        kotlin.collections.builders.c_2.l(prerequisiteId, "prerequisiteId");
        this.workSpecId = workSpecId;
        this.prerequisiteId = prerequisiteId;
    }
}
