// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.ListTag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A list of tags that all have the same type (fixed by the first element; 0 while empty). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {}

    /** getCompound; an empty compound when out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        return inRange(index) && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getDouble; 0.0 when out of range or not a DoubleTag. */
    public double m_128772_(int index) {
        return inRange(index) && list.get(index) instanceof DoubleTag d ? d.value() : 0.0;
    }

    public int getElementType() { return type; }

    private boolean inRange(int index) { return index >= 0 && index < list.size(); }

    /** Checks the element type; the first element (or replacing the only one) sets it. */
    private void accept(Tag t, boolean replacingOnly) {
        Objects.requireNonNull(t, "tag");
        if (type == 0 || replacingOnly) type = t.getId();
        else if (t.getId() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    // ---- List ----
    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag t) {
        Objects.checkIndex(index, list.size());
        accept(t, list.size() == 1);
        return list.set(index, t);
    }

    @Override
    public void add(int index, Tag t) {
        Objects.checkIndex(index, list.size() + 1);
        accept(t, false);
        list.add(index, t);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = 0;
        return old;
    }

    // ---- Tag ----
    @Override public byte getId() { return 9; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public ListTag copy() {
        ListTag c = new ListTag();
        c.type = type;
        for (Tag t : list) c.list.add(t.copy());
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Tag t : list) sb.append(sb.length() > 1 ? "," : "").append(t);
        return sb.append(']').toString();
    }
}
