// Stand-in for Minecraft 1.20.1 net.minecraft.locale.Language: the en_us lang files of the loaded mods.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Language {
    private static final Language INSTANCE = new Language();
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern VANILLA_KEY = Pattern.compile("(?:item|block)\\.minecraft\\.([a-z0-9_]+)");

    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() { return INSTANCE; }

    /** Reads assets/NAMESPACE/lang/en_us.json from the classpath, if present. */
    public void load(String namespace) {
        try (InputStream in = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            Matcher m = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) entries.put(unescape(m.group(1)), unescape(m.group(2)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the lang file of " + namespace, e);
        }
    }

    /** The translation; vanilla item names (not shipped here) are their title-cased path. */
    public String getOrDefault(String key) {
        String value = entries.get(key);
        if (value != null) return value;
        Matcher m = VANILLA_KEY.matcher(key);
        if (!m.matches()) return key;
        StringBuilder sb = new StringBuilder();
        for (String word : m.group(1).split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * Only escaped quotes and backslashes are decoded here, while Minecraft parses lang files as
     * full JSON, so other escapes such as \n stay as typed.
     */
    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
