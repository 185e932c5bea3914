/* Stand-in for the host's psdi.iface.mic.StructureObject: one object of an integration message, as its XML element. */
package psdi.iface.mic;

import org.jdom.Element;

public class StructureObject {
    private final Element data;

    public StructureObject(Element data) { this.data = data; }

    public Element getCurrentData() { return data; }
}
