/*
 * Parses a stream into a W3C DOM Document with the platform DocumentBuilderFactory. It then reads
 * the root element, attributes and named child elements from that tree. EasyXMLNode.read builds
 * its own tree from the Document this returns.
 */
package de.renlezo.generalclasses.bl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Helpers on a W3C DOM tree. Parsing is not namespace-aware: names are read as written.
 */
public class EasyXML {

    public static Document getXMLDocument(InputStream inputStream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // Entity references stay in the tree as reference nodes instead of being replaced by their
        // text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(inputStream);
    }

    /**
     * The document's root element, which must have the given name.
     */
    public static Node getSingleNode(Document document, String name) throws Exception {
        Node root = document.getDocumentElement();
        // A missing root and a wrongly named root raise the same exception.
        if (root == null || !name.equals(root.getNodeName())) {
            throw new Exception("The root node is not named '" + name + "'");
        }
        return root;
    }

    /**
     * Null when the node has no such attribute.
     */
    public static String getAttribute(Node node, String name) {
        // Only element nodes carry an attribute map; other node kinds give null here.
        if (node.getAttributes() == null) {
            return null;
        }
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * The direct child elements with the given name, in document order.
     */
    public static List<Node> getAllNodes(Node parent, String name) {
        List<Node> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // The type test skips text, comments and the other node kinds that share the child
            // list.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                result.add(child);
            }
        }
        return result;
    }
}
