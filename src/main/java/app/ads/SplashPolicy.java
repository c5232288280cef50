/*
 * Immutable pair of an on/off flag and an int cooldownSec, with value-based equals, hashCode and
 * toString over both fields.
 */
package app.ads;

public final class SplashPolicy {
    public final boolean enabled;
    public final int cooldownSec;

    public SplashPolicy(boolean enabled, int cooldownSec) {
        this.enabled = enabled;
        this.cooldownSec = cooldownSec;
    }

    public final int getCooldownSec() {
        return cooldownSec;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SplashPolicy)) return false;
        var other = (SplashPolicy) o;
        // Both fields must match, and no other state takes part.
        if (enabled != other.enabled) return false;
        return cooldownSec == other.cooldownSec;
    }

    @Override
    public int hashCode() {
        // Example: enabled true and cooldownSec 30 give 1231 * 31 + 30 = 38191.
        return Boolean.hashCode(enabled) * 31 + Integer.hashCode(cooldownSec);
    }

    @Override
    public String toString() {
        return "SplashPolicy(enabled=" + enabled + ", cooldownSec=" + cooldownSec + ")";
    }
}
