/* Stand-in for the host's snapshot of one field returned by Mbo.getMboValueData(attr): null state and maximum length. */
package psdi.mbo;

public class MboValueData {
    private final boolean isNull;
    private final int length;

    MboValueData(boolean isNull, int length) {
        this.isNull = isNull;
        this.length = length;
    }

    public boolean isNull() { return isNull; }
    public int getLength() { return length; }
}
