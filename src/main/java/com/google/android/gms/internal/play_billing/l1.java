/*
 * Holds a value either as a delegate in a or as a cached result in b, which b() fills on first
 * demand, from the delegate's b() when a delegate is set and with c0_2.c otherwise. Both fields
 * are volatile and b() and c() use double-checked locking, so a value set by one thread is seen by
 * others without always taking the lock.
 */
package com.google.android.gms.internal.play_billing;

public class l1
{
    private static final p0_2 c = p0_2.c;

    protected volatile g2 a;
    private volatile c0_2 b;

    /**
     * Prefers the cached b's f array length, then the delegate's own a(), and gives 0 when both
     * are null.
     */
    public final int a() {
        if (this.b != null) {
            return ((y_2) this.b).f.length;
        }
        if (this.a != null) {
            return this.a.a();
        }
        return 0;
    }

    public final c0_2 b() {
        if (this.b != null) {
            return this.b;
        }
        synchronized (this) {
            if (this.b != null) {
                return this.b;
            }
            if (this.a == null) {
                this.b = c0_2.c;
            }
            else {
                this.b = this.a.b();
            }
            return this.b;
        }
    }

    protected final void c(final g2 delegate) {
        if (this.a != null) {
            return;
        }
        synchronized (this) {
            if (this.a != null) {
                return;
            }
            try {
                if (false) {
                    throw (j1) null;
                }
                this.a = delegate;
                this.b = c0_2.c;
            }
            catch (j1 e) {
                this.a = delegate;
                this.b = c0_2.c;
            }
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof l1)) {
            return false;
        }
        final l1 other = (l1)o;
        final h2 delegate = this.a;
        final h2 otherDelegate = other.a;
        if (delegate == null && otherDelegate == null) {
            return this.b().equals(other.b());
        }
        if (delegate != null && otherDelegate != null) {
            return delegate.equals(otherDelegate);
        }
        // With a delegate on one side only, the other side gets one built by that delegate's c(),
        // so equals can change its argument or this object.
        if (delegate != null) {
            other.c(delegate.c());
            return delegate.equals(other.a);
        }
        this.c(otherDelegate.c());
        return this.a.equals(otherDelegate);
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, whatever delegates or cached values it
        // ends up comparing.
        return 1;
    }
}
