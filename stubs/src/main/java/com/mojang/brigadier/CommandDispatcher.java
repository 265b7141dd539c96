// Stand-in for Brigadier com.mojang.brigadier.CommandDispatcher: only the members TelreTro calls, plus execute and tab completion for the host.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Holds the command tree. Input lines (without a leading slash) are split into words at single
 * spaces; each word must be matched by one child of the current node. Literal children are tried
 * before argument children, and a child whose requirement rejects the source is ignored.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private static final String INCORRECT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the whole line and runs the command it ends at; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        Match<S> match = parse(root, words, 0, source, new LinkedHashMap<>());
        return match.node().getCommand().run(new CommandContext<>(source, input, match.arguments()));
    }

    /** Tab completion for the last (possibly empty) word of a partly typed line; sorted, no duplicates. */
    public List<String> getCompletionSuggestions(String input, S source) {
        String[] words = input.split(" ", -1);
        TreeSet<String> result = new TreeSet<>();
        suggest(root, words, 0, source, new LinkedHashMap<>(), input, result);
        return new ArrayList<>(result);
    }

    /** The node the input ends at, and the arguments parsed on the way there. */
    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** Matches words[index..] below node; returns the first full match (one ending at a node with a command). */
    private Match<S> parse(CommandNode<S> node, String[] words, int index, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (index == words.length) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException(UNKNOWN);
            }
            return new Match<>(node, arguments);
        }
        String word = words[index];
        if (!word.isEmpty()) {
            for (CommandNode<S> child : visibleChildren(node, source, LiteralCommandNode.class)) {
                if (child.getName().equals(word)) {
                    return parse(child, words, index + 1, source, arguments);
                }
            }
            CommandSyntaxException firstError = null;
            for (CommandNode<S> child : visibleChildren(node, source, ArgumentCommandNode.class)) {
                try {
                    Object value = parseWord((ArgumentCommandNode<S, ?>) child, word);
                    Map<String, Object> withValue = new LinkedHashMap<>(arguments);
                    withValue.put(child.getName(), value);
                    return parse(child, words, index + 1, source, withValue);
                } catch (CommandSyntaxException e) {
                    if (firstError == null) {
                        firstError = e;
                    }
                }
            }
            if (firstError != null) {
                throw firstError;
            }
        }
        throw new CommandSyntaxException(node == root ? UNKNOWN : INCORRECT);
    }

    /** Collects suggestions for the last word; follows every child that matches a complete word. */
    private void suggest(CommandNode<S> node, String[] words, int index, S source, Map<String, Object> arguments,
                         String input, TreeSet<String> result) {
        String word = words[index];
        if (index == words.length - 1) {
            for (CommandNode<S> child : visibleChildren(node, source, LiteralCommandNode.class)) {
                if (child.getName().startsWith(word)) {
                    result.add(child.getName());
                }
            }
            for (CommandNode<S> child : visibleChildren(node, source, ArgumentCommandNode.class)) {
                ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
                if (argument.getCustomSuggestions() == null) {
                    continue;
                }
                try {
                    Suggestions suggestions = argument.getCustomSuggestions()
                            .getSuggestions(new CommandContext<>(source, input, arguments), new SuggestionsBuilder(word))
                            .join();
                    result.addAll(suggestions.getList());
                } catch (CommandSyntaxException e) {
                    // a provider that fails simply suggests nothing
                }
            }
            return;
        }
        if (word.isEmpty()) {
            return;
        }
        for (CommandNode<S> child : visibleChildren(node, source, LiteralCommandNode.class)) {
            if (child.getName().equals(word)) {
                suggest(child, words, index + 1, source, arguments, input, result);
                return;
            }
        }
        for (CommandNode<S> child : visibleChildren(node, source, ArgumentCommandNode.class)) {
            try {
                Object value = parseWord((ArgumentCommandNode<S, ?>) child, word);
                Map<String, Object> withValue = new LinkedHashMap<>(arguments);
                withValue.put(child.getName(), value);
                suggest(child, words, index + 1, source, withValue, input, result);
            } catch (CommandSyntaxException e) {
                // this argument does not match the word; try the next one
            }
        }
    }

    /** Parses one whole word with the node's argument type; leftover characters are an error. */
    private static Object parseWord(ArgumentCommandNode<?, ?> node, String word) throws CommandSyntaxException {
        StringReader reader = new StringReader(word);
        Object value = node.getType().parse(reader);
        if (reader.canRead()) {
            throw new CommandSyntaxException(INCORRECT);
        }
        return value;
    }

    /** The children of the given kind (literal or argument) that the source may use, in registration order. */
    private List<CommandNode<S>> visibleChildren(CommandNode<S> node, S source, Class<?> kind) {
        List<CommandNode<S>> visible = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (kind.isInstance(child) && child.canUse(source)) {
                visible.add(child);
            }
        }
        return visible;
    }
}
