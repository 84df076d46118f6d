/*
 * Holds one value that set replaces and get returns; it is null until the first set.
 */
package de.renlezo.generalclasses.bl;

/**
 * A holder through which a method hands back a second result.
 */
public class ReturnableObject<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
