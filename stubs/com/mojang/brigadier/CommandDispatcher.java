// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Returns the builder, not a built node; trees sharing a literal are not merged as in
     * Brigadier, so the first one wins.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** Runs a line without its leading slash; literal words win over arguments, as in Brigadier. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Words are split at spaces, so quoted or greedy strings are not read as one argument as
        // in Brigadier.
        String[] words = input.trim().split(" +");
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> option : options) {
                if (option instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                        && option.getRequirement().test(source)) { next = option; break; }
            }
            if (next == null) {
                for (ArgumentBuilder<S, ?> option : options) {
                    if (option instanceof RequiredArgumentBuilder<?, ?> argument && option.getRequirement().test(source)) {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = option;
                        break;
                    }
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error: /" + input);
            node = next;
            options = next.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: /" + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
