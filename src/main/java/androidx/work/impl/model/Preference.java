/*
 * Immutable key with an optional Long value, compared and hashed on both fields.
 */
package androidx.work.impl.model;

public final class Preference {
    public final String key;
    public final Long value;

    public Preference(String key, Long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Preference)) {
            return false;
        }
        Preference preference = (Preference) obj;
        return kotlin.collections.builders.c_2.b(this.key, preference.key) && kotlin.collections.builders.c_2.b(this.value, preference.value);
    }

    @Override
    public final int hashCode() {
        // Key is dereferenced, so a null key throws here; a null value adds 0, e.g. key "a" (hash
        // 97) with value 5 gives 97*31+5 = 3012.
        int hashCode = this.key.hashCode() * 31;
        Long value = this.value;
        return hashCode + (value == null ? 0 : value.hashCode());
    }

    @Override
    public final String toString() {
        return "Preference(key=" + this.key + ", value=" + this.value + ")";
    }
}
