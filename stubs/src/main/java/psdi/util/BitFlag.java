/* Stand-in for the host's psdi.util.BitFlag: tests bits of a flag word. */
package psdi.util;

public class BitFlag {
    private final long flags;

    public BitFlag(long flags) { this.flags = flags; }

    /** True when every bit of f is set. */
    public boolean isFlagSet(long f) { return (flags & f) == f; }
}
