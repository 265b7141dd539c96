// Stand-in for Brigadier com.mojang.brigadier.tree.RootCommandNode: only the members TelreTro calls.
package com.mojang.brigadier.tree;

/** The top of the tree; its children are the registered commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
