/*
 * A field-name leaf of the expression tree; accept dispatches to visitSimpleName, and toString
 * gives the bare name without the quotes that StringExpression adds.
 */
package com.ralnoro.commons.expr;

/**
 * A field name.
 */
public class SimpleName extends Expression {
    private final String name;

    public SimpleName(String name) {
        this.name = name;
    }

    @Override
    public Expression accept(BaseVisitor visitor) {
        return visitor.visitSimpleName(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
