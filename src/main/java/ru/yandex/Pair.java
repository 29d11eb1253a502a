/*
 * Immutable pair of two objects with value equality, usable as a hash key. equals and hashCode
 * both use the two fields with null handled, so equal pairs always hash equally.
 */
package ru.yandex;

public final class Pair
{
    final Object first;
    final Object second;

    public Pair(Object first, Object second)
    {
        this.first = first;
        this.second = second;
    }

    public static Pair of(Object first, Object second)
    {
        return new Pair(first, second);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Pair rhs = (Pair)obj;

        // Each field matches only when both are null or the first field's equals accepts the
        // other's.
        if (first == null) {
            if (rhs.first != null)
                return false;
        }
        else if (!first.equals(rhs.first))
            return false;
        if (second == null) {
            if (rhs.second != null)
                return false;
        }
        else if (!second.equals(rhs.second))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;

        int result = 1;

        // The 31-based combine gives 31*(31*1+h1)+h2, e.g. 961 when both fields are null.
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }
}
