/*
 * Holds the key, value and extra that pick what a loader fetches. Equality and hashing use all
 * three fields with null-safe checks.
 */
package com.dorlero.farfaria.loader;

public class Params {
    protected Object key;
    protected Object value;
    protected Object extra;

    /**
     * All three fields are null.
     */
    public static final Params EMPTY = new Params(null, null, null);

    /**
     * Sets only the key, so value and extra stay null.
     */
    public Params(Object key) {
        this.key = key;
    }

    Params(Object key, Object value, Object extra) {
        this.key = key;
        this.value = value;
        this.extra = extra;
    }

    public Object getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Params)) return false;

        Params params = (Params) o;

        if (key != null ? !key.equals(params.key) : params.key != null) return false;
        if (extra != null ? !extra.equals(params.extra) : params.extra != null) return false;
        if (value != null ? !value.equals(params.value) : params.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        // With value and extra null, the hash of new Params(k) is 31*31*k.hashCode(), or 961 times
        // the key's hash.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }
}
