/* Stand-in for Mojang Brigadier's CommandDispatcher: parses input down the command tree, executes it and lists suggestions. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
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
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the tree word by word: a usable literal named like the next word wins, otherwise the first argument that parses. */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source, root);
        Map<CommandNode<S>, CommandSyntaxException> exceptions = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead(node == root ? 1 : 2)) {
            int before = reader.getCursor();
            if (node != root) {
                reader.skip();
            }
            int start = reader.getCursor();
            String rest = reader.getRemaining();
            String word = rest.indexOf(' ') < 0 ? rest : rest.substring(0, rest.indexOf(' '));
            List<CommandNode<S>> candidates = new ArrayList<>();
            // A word naming a literal that the source cannot use falls through to the argument
            // children here. Brigadier instead offers only that literal, which is then skipped, so
            // the parse fails.
            if (node.getChild(word) instanceof LiteralCommandNode<S> literal && literal.canUse(source)) {
                candidates.add(literal);
            } else {
                for (CommandNode<S> child : node.getChildren()) {
                    if (child instanceof ArgumentCommandNode) {
                        candidates.add(child);
                    }
                }
            }
            CommandNode<S> next = null;
            // The first candidate that parses is kept and the rest are not tried. Brigadier
            // instead parses every candidate and prefers one that consumed all the input and
            // raised fewer errors.
            for (CommandNode<S> child : candidates) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    child.parse(reader, context);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw error("Expected whitespace to end one argument, but found trailing data", reader);
                    }
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    exceptions.put(child, e);
                }
            }
            if (next == null) {
                reader.setCursor(before);
                break;
            }
            exceptions.clear();
            context.withNode(next, new StringRange(start, reader.getCursor()));
            node = next;
        }
        return new ParseResults<>(context, reader, exceptions);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw error(parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command", reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) {
            throw error("Unknown or incomplete command", reader);
        }
        return context.getCommand().run(context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /** Suggests children of the node before the word under the cursor, each from a builder starting at that word. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> builder = parse.getContext();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> parsed : builder.getNodes()) {
            if (parsed.getRange().getEnd() >= cursor) {
                start = parsed.getRange().getStart();
                break;
            }
            parent = parsed.getNode();
            start = parsed.getRange().getEnd() + 1;
        }
        String input = parse.getReader().getString().substring(0, cursor);
        int from = Math.min(start, cursor);
        CommandContext<S> context = builder.build(input);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(builder.getSource())) {
                try {
                    futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, from)));
                } catch (CommandSyntaxException ignored) {
                    // a provider that cannot suggest adds nothing
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            SuggestionsBuilder merged = new SuggestionsBuilder(input, from);
            for (CompletableFuture<Suggestions> future : futures) {
                // Only each suggestion's text is carried into the merged result, so any tooltip is
                // dropped; Brigadier's merge keeps each Suggestion together with its tooltip.
                for (Suggestion suggestion : future.join().getList()) {
                    merged.suggest(suggestion.getText());
                }
            }
            return merged.build();
        });
    }

    private static CommandSyntaxException error(String message, ImmutableStringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }
}
