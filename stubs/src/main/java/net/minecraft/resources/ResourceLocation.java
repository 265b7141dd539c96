// Stand-in for Minecraft 1.20.1 net.minecraft.resources.ResourceLocation: only the members TelreTro calls.
package net.minecraft.resources;

/** A "namespace:path" id; the namespace defaults to "minecraft". Invalid characters throw IllegalArgumentException. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /** "minecraft:diamond"; without ':' (or with nothing before it) the namespace is "minecraft". */
    public ResourceLocation(String id) {
        this(namespaceOf(id), id.substring(id.indexOf(':') + 1));
    }

    public ResourceLocation(String namespace, String path) {
        if (namespace == null || path == null) throw new IllegalArgumentException("null in resource location");
        // Minecraft throws ResourceLocationException for these; this stub throws
        // IllegalArgumentException.
        if (!namespace.chars().allMatch(c -> valid(c, false)))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!path.chars().allMatch(c -> valid(c, true)))
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    private static String namespaceOf(String id) {
        if (id == null) throw new IllegalArgumentException("null resource location");
        int colon = id.indexOf(':');
        return colon >= 1 ? id.substring(0, colon) : "minecraft";
    }

    private static boolean valid(int c, boolean slashAllowed) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-'
                || (slashAllowed && c == '/');
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    /**
     * Minecraft orders by path, then namespace; this orders by the whole "namespace:path" text.
     */
    @Override public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
