package de.renlezo.generalclasses.bl;

import java.io.Serializable;

/**
 * Pairs order by first, then by second, and null sorts before any value.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>>, Serializable{
	

	private static final long serialVersionUID = 2219073441191554909L;
	private A first;
    private B second;

    public Pair(A first, B second) {
        super();
        this.first = first;
        this.second = second;
    }

    /**
     * Comparable values use their own compareTo, which can throw ClassCastException for mixed
     * types. Anything else is compared by its string form.
     */
    private <K> int compareTo(K o1, K o2) {
        if (o1 != null) {
            if (o2 == null) {
                return 1;
            } else {
                if (o1 instanceof Comparable) {
                    return ((Comparable)o1).compareTo(o2);
                } else {
                    // Two different values with the same string form compare as 0.
                    return ("" + o1).compareTo("" + o2);
                }
            }
        } else {
            if (o2 != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
	@SuppressWarnings({"rawtypes"})
    public int compareTo(Pair<A, B> other) {
        // A null other sorts before this pair.
        if (other == null) {
            return 1;
        } else {
            int outValue = compareTo(this.first, other.first);
            if (outValue != 0) {
                return outValue;
            } else {
                return compareTo(this.second, other.second);
            }
        }
    }
    
    /**
     * This is the first value of the pair.
     */
    public A getFirst() {
        return first;
    }

    /**
     * This is the second value of the pair.
     */
    public B getSecond() {
        return second;
    }
    
    @Override
    public String toString(){
        return "Pair" + "{" + first + ", " + second + "}";
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})//because of the cast to Pair<A, B>
    public boolean equals(Object obj) {
        boolean outValue = false;
        if (obj == null) {
            outValue = false;
        } else {
            if (obj instanceof Pair) {
                Pair<A, B> other;
                try {
                    // The cast is unchecked, so pairs with other type arguments pass it and are
                    // compared by compareTo; values of types that do not compare are not equal.
                    other = (Pair<A, B>)obj;
                    if (this.compareTo(other) == 0) {
                        outValue = true;
                    }
                } catch (Exception e) {
                    return outValue;
                }
            }
        }
        return outValue;
    }

    /**
     * From the string forms, as equals compares values that are not Comparable by them.
     */
    @Override
    public int hashCode() {
        return ("" + first).hashCode() * 31 + ("" + second).hashCode();
    }

}
