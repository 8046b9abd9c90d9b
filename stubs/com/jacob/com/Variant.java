package com.jacob.com;

/**
 * Заглушка Variant из моста JACOB к COM: хранит одно значение.
 */
public class Variant {

    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
