/*
 * A named function node of the expression tree with its argument nodes; accept dispatches to
 * BaseVisitor.visitFunction, and getFunctionName and getName return the same name.
 */
package com.ralnoro.commons.expr;

import java.util.Arrays;
import java.util.List;

/**
 * A function or operator applied to its arguments, for example eq(name, 'a').
 */
public class Function extends Expression {
    private final String name;
    private final List<Expression> arguments;

    public Function(String name, Expression... arguments) {
        this.name = name;
        // Arrays.asList wraps the varargs array as a fixed-size list, which is empty when no
        // arguments are given.
        this.arguments = Arrays.asList(arguments);
    }

    public String getFunctionName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public List<Expression> getArguments() {
        return arguments;
    }

    @Override
    public Expression accept(BaseVisitor visitor) {
        return visitor.visitFunction(this);
    }
}
