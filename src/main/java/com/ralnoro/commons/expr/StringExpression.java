package com.ralnoro.commons.expr;

/**
 * A string value; toString gives it in single quotes.
 */
public class StringExpression extends Expression {
    private final String value;

    public StringExpression(String value) {
        this.value = value;
    }

    @Override
    public Expression accept(BaseVisitor visitor) {
        return visitor.visitString(this);
    }

    /**
     * A null value gives 'null'; the value ab gives 'ab'.
     */
    @Override
    public String toString() {
        return "'" + value + "'";
    }
}
