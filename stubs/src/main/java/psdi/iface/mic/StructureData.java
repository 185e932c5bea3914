/*
 * Stand-in for the host's psdi.iface.mic.StructureData: an integration message (JDOM 1 document) whose
 * content element holds one element per object. Not the host's integration framework.
 */
package psdi.iface.mic;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class StructureData {
    private final Document document;
    private final List<StructureObject> objects = new ArrayList<>();

    public StructureData(Document document) { this.document = document; }

    /** The element under which the objects stand: the root's single "...Set" child, else the root. */
    private Element content() {
        Element root = document.getRootElement();
        List<?> children = root.getChildren();
        if (children.size() == 1 && ((Element) children.get(0)).getName().endsWith("Set")) {
            return (Element) children.get(0);
        }
        return root;
    }

    /** Splits the message into its objects, each the element of one record. */
    public void breakData() {
        objects.clear();
        for (Object o : content().getChildren()) objects.add(new StructureObject((Element) o));
    }

    public int getSize() { return objects.size(); }

    public StructureObject getStructureObject(int i) { return objects.get(i); }

    /** A message that holds more than one object, of which one may be dropped. */
    public boolean isMultiObjectStructure() {
        return content().getChildren().size() > 1;
    }
}
