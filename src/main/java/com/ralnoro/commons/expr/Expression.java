package com.ralnoro.commons.expr;

/**
 * A node of a filter's expression tree.
 */
public abstract class Expression {
    /**
     * Hands this node to the matching visit method of the visitor.
     */
    public abstract Expression accept(BaseVisitor visitor);
}
