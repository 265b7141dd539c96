// Stand-in for Brigadier com.mojang.brigadier.suggestion.Suggestions: only the members TelreTro calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The suggested texts, in the order they were added. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
