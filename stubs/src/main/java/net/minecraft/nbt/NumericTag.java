// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.NumericTag: only the members TelreTro calls (here: shared base of the number tags).
package net.minecraft.nbt;

/** Base of the number tags, so CompoundTag can convert between them. */
abstract class NumericTag implements Tag {
    abstract Number number();

    @Override public Tag copy() { return this; }
    /**
     * Boxed equals, so 0.0d and -0.0d differ and NaN equals NaN; Minecraft's DoubleTag uses ==.
     */
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).number().equals(number());
    }
    @Override public int hashCode() { return number().hashCode(); }
}
