package com.ralnoro.commons.expr;

/**
 * Visits the nodes of an expression tree.
 */
public abstract class BaseVisitor {
    /**
     * Visits return an Expression, so a visitor can hand back a replacement node.
     */
    public abstract Expression visitFunction(Function function);

    public abstract Expression visitSimpleName(SimpleName name);

    public abstract Expression visitString(StringExpression string);
}
