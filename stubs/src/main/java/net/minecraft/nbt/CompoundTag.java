// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.CompoundTag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Named tags, kept in insertion order. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    // ---- put ----
    /** putDouble */ public void m_128347_(String key, double v) { m_128365_(key, new DoubleTag(v)); }
    /** putLong */ public void m_128356_(String key, long v) { m_128365_(key, new LongTag(v)); }
    /** putString */ public void m_128359_(String key, String v) { m_128365_(key, new StringTag(v)); }
    /** putBoolean */ public void m_128379_(String key, boolean v) { m_128365_(key, new ByteTag((byte) (v ? 1 : 0))); }
    /** putInt */ public void m_128405_(String key, int v) { m_128365_(key, new IntTag(v)); }

    /** put; returns the previous tag or null. */
    public Tag m_128365_(String key, Tag v) {
        return tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(v, "value"));
    }

    // ---- get ----
    /** getAllKeys */ public Set<String> m_128431_() { return tags.keySet(); }
    /** contains */ public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** getInt */ public int m_128451_(String key) { return number(key).intValue(); }
    /** getLong */ public long m_128454_(String key) { return number(key).longValue(); }
    /** getDouble */ public double m_128459_(String key) { return number(key).doubleValue(); }
    /** getBoolean */ public boolean m_128471_(String key) { return number(key).byteValue() != 0; }

    /** getString; "" if missing or not a string. */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.value() : "";
    }

    /** getCompound; a new empty compound if missing or not a compound. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList; the stored list if its element type matches (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.number() : 0;
    }

    // ---- host side ----
    public Tag get(String key) { return tags.get(key); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    // ---- Tag ----
    @Override public byte getId() { return TAG_COMPOUND; }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0); // end
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
