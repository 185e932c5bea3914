/* Stand-in for the host's value holder returned by MboValue.getInitialValue()/getCurrentValue(): a typed value read as text or number. */
package psdi.mbo;

public class MaxType {
    private final MboValueInfo info;
    private final Object value;

    MaxType(MboValueInfo info, Object value) {
        this.info = info;
        this.value = value;
    }

    public String asString() { return MboValue.format(info, value); }

    public int asInt() { return (int) MboValue.toLong(value); }
}
