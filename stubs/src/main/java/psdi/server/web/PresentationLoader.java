/*
 * Stand-in for the host's presentation loader: builds the app a UI session opens
 * (psdi.webclient.system.session.WebClientApp) from the add-on's own plain presentation definition, one
 * XML file per app on the class path at presentations/<APPID>.xml (app id in upper case):
 *
 *   <presentation id="NOTIFY" beanclass="com.example.MyAppBean" mboname="ISNOTIFY">
 *     <control id="catalogs" type="table" relationship="CATALOGS" beanclass="com.example.CatalogBean"/>
 *     <control id="import" type="dialog" beanclass="com.example.ImportBean">
 *       <control id="importfile" maxfilesize="10"/>
 *     </control>
 *   </presentation>
 *
 * The root element gives the app: its id (else the file's name), its app bean class (beanclass) and main
 * object (mboname). Each <control> element at any depth is a control: its id, the control it sits in (the
 * enclosing <control>, else the app) and every other attribute as a property (beanclass, relationship,
 * mboname, type "table" or "dialog", a dialog's selectionmethod, maxfilesize, ...). Which controls get
 * beans, and over which set, is WebClientApp's and DataBean's rule. An app without a presentation of its
 * own (e.g. the host's USER, SECURGROUP) opens as a plain app on the main object of its MAXAPPS row, with a
 * table control named after each relationship of that object (e.g. GROUPUSER of MAXUSER). Not rebuilt: the
 * host's presentation XML, its layout, labels, tabs and renderers, and the host's own apps' beans.
 */
package psdi.server.web;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.session.WebClientApp;

public class PresentationLoader {
    /** The app of that id, built from presentations/<APPID>.xml, else from MAXAPPS; IllegalArgumentException when there is none. */
    public static WebClientApp load(String appId) throws Exception {
        String name = appId.toUpperCase(Locale.ROOT);
        Element root;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("presentations/" + name + ".xml")) {
            if (in == null) return plainApp(name);
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(in).getDocumentElement();
        }
        String id = root.hasAttribute("id") ? root.getAttribute("id") : name;
        List<ControlInstance> controls = new ArrayList<>();
        addControls(root, null, controls);
        return new WebClientApp(id, attr(root, "beanclass"), attr(root, "mboname"), controls);
    }

    /** The app on the main object of its MAXAPPS row, a table for each relationship of that object. */
    private static WebClientApp plainApp(String name) throws Exception {
        MXServer server = MXServer.getMXServer();
        SqlFormat f = new SqlFormat("app = :1");
        f.setObject(1, "MAXAPPS", "APP", name);
        MboSetRemote apps = server.getMboSet("MAXAPPS", server.getSystemUserInfo());
        apps.setWhere(f.format());
        MboRemote app = apps.getMbo(0);
        if (app == null || app.isNull("MAINTBNAME")) {
            throw new IllegalArgumentException("No presentation presentations/" + name + ".xml on the class path and no app " + name + " with a main object in MAXAPPS");
        }
        String main = app.getString("MAINTBNAME");
        f = new SqlFormat("parent = :1");
        f.setObject(1, "MAXRELATIONSHIP", "PARENT", main);
        MboSetRemote rels = server.getMboSet("MAXRELATIONSHIP", server.getSystemUserInfo());
        rels.setWhere(f.format());
        List<ControlInstance> controls = new ArrayList<>();
        for (MboRemote r = rels.moveFirst(); r != null; r = rels.moveNext()) {
            Map<String, String> props = new HashMap<>();
            props.put("type", "table");
            props.put("relationship", r.getString("NAME"));
            controls.add(new ControlInstance(r.getString("NAME"), null, props));
        }
        return new WebClientApp(name, null, main, controls);
    }

    private static void addControls(Element parent, String parentId, List<ControlInstance> controls) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"control".equals(n.getNodeName())) continue;
            Element e = (Element) n;
            Map<String, String> props = new HashMap<>();
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) props.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            String id = props.remove("id");
            controls.add(new ControlInstance(id, parentId, props));
            addControls(e, id, controls);
        }
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
