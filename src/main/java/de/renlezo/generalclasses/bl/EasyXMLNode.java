/*
 * Holds an XML element as a small mutable tree and converts it to and from XML text. Reading
 * parses through EasyXML into a DOM, and fromDOM copies each element into a node, children in
 * order. Writing walks the tree in append, indenting each level by two spaces and escaping text.
 * Content is null when a node has no text, which decides between a self-closing tag and an open
 * and close pair.
 */
package de.renlezo.generalclasses.bl;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of an XML tree: a name, attributes in their order, a text content and child nodes.
 * Not namespace-aware: "xmlns" and prefixed names such as "r:id" are plain attributes and names.
 */
public class EasyXMLNode {

    private final String name;
    /**
     * LinkedHashMap keeps attributes in the order first set; setting one again changes its value
     * but not its place, so output order is stable.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<EasyXMLNode> children = new ArrayList<>();
    /**
     * Null means no text; an empty string still counts as content and is written as an open and
     * close tag pair.
     */
    private String content;

    public EasyXMLNode(String name) {
        this.name = name;
    }

    /**
     * @param attributeNamesAndValues name, value, name, value, ...
     */
    public EasyXMLNode(String name, String content, String... attributeNamesAndValues) {
        this.name = name;
        this.content = content;
        // Pairs are read two at a time; an odd last name without a value is dropped, and a
        // repeated name keeps its last value.
        for (int i = 0; i + 1 < attributeNamesAndValues.length; i += 2) {
            attributes.put(attributeNamesAndValues[i], attributeNamesAndValues[i + 1]);
        }
    }

    public EasyXMLNode addNode(String childName) {
        return addNode(new EasyXMLNode(childName));
    }

    public EasyXMLNode addNode(String childName, String childContent, String... attributeNamesAndValues) {
        return addNode(new EasyXMLNode(childName, childContent, attributeNamesAndValues));
    }

    /**
     * Returns the new child rather than this node, so callers can go on filling the child.
     */
    private EasyXMLNode addNode(EasyXMLNode child) {
        children.add(child);
        return child;
    }

    public String getName() {
        return name;
    }

    public void assertName(String expectedName) throws Exception {
        if (!name.equals(expectedName)) {
            throw new Exception("Expected node '" + expectedName + "', found '" + name + "'");
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    public void setAttribute(String attributeName, long value) {
        setAttribute(attributeName, Long.toString(value));
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String attributeName, Long value) {
        // Removing on null means a later write leaves the attribute out instead of writing an
        // empty value.
        if (value == null) {
            attributes.remove(attributeName);
        } else {
            setAttribute(attributeName, value.longValue());
        }
    }

    public String getAttribute(String attributeName, String valueIfMissing) {
        String value = attributes.get(attributeName);
        return value == null ? valueIfMissing : value;
    }

    public String getAttribute(String attributeName, String valueIfMissing, String valueIfEmpty) {
        String value = attributes.get(attributeName);
        if (value == null) {
            return valueIfMissing;
        }
        // An attribute present with an empty value is told apart from a missing one.
        return value.isEmpty() ? valueIfEmpty : value;
    }

    public String getAttributeAsStringOrException(String attributeName) throws Exception {
        String value = attributes.get(attributeName);
        if (value == null) {
            throw new Exception("Node '" + name + "' has no attribute '" + attributeName + "'");
        }
        return value;
    }

    public long getAttributeAsLong(String attributeName) throws Exception {
        String value = getAttributeAsStringOrException(attributeName);
        try {
            // Trimming lets " 42 " parse. The NumberFormatException is kept as the cause of an
            // exception naming the node and attribute.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Exception("Attribute '" + attributeName + "' of node '" + name + "' is not a number: '" + value + "'", e);
        }
    }

    public long getAttributeAsLong(String attributeName, long valueIfMissing, long valueIfEmpty) throws Exception {
        String value = attributes.get(attributeName);
        if (value == null) {
            return valueIfMissing;
        }
        // A value of only spaces counts as empty, matching the trim in getAttributeAsLong.
        if (value.trim().isEmpty()) {
            return valueIfEmpty;
        }
        // Non-blank text goes to the throwing parse, so a bad number raises an exception rather
        // than falling back to a default.
        return getAttributeAsLong(attributeName);
    }

    public int getAttributeAsInt(String attributeName) throws Exception {
        long value = getAttributeAsLong(attributeName);
        // Parsing as long first lets out-of-range values be reported instead of wrapping, e.g.
        // 2147483648 fails here.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new Exception("Attribute '" + attributeName + "' of node '" + name + "' is out of the int range: " + value);
        }
        return (int) value;
    }

    /**
     * Only "true" and "false" are accepted, in any case.
     */
    public boolean getAttributeAsBoolean(String attributeName) throws Exception {
        // The check is trimmed and ignores case, so " TRUE " is true, while "1" or "yes" throw.
        String value = getAttributeAsStringOrException(attributeName).trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new Exception("Attribute '" + attributeName + "' of node '" + name + "' is not a boolean: '" + value + "'");
    }

    /**
     * The direct children with the given name, in document order.
     */
    public List<EasyXMLNode> getChildren(String childName) {
        List<EasyXMLNode> result = new ArrayList<>();
        for (EasyXMLNode child : children) {
            // Names compare exactly, including case and any prefix.
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }

    public EasyXMLNode getFirstChildOrNull(String childName) {
        for (EasyXMLNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public EasyXMLNode getFirstChildOrThrowException(String childName) throws Exception {
        EasyXMLNode child = getFirstChildOrNull(childName);
        if (child == null) {
            throw new Exception("Node '" + name + "' has no child '" + childName + "'");
        }
        return child;
    }

    public static EasyXMLNode read(String xml) throws Exception {
        // The string becomes UTF-8 bytes, matching the encoding that createString declares.
        return read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static EasyXMLNode read(File file) throws Exception {
        // The file stream is closed here, because read(InputStream) leaves streams open.
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    /**
     * Reads the whole document; the stream stays open.
     */
    public static EasyXMLNode read(InputStream inputStream) throws Exception {
        // The empty close keeps any close by the parser from reaching the caller's stream.
        InputStream unclosable = new java.io.FilterInputStream(inputStream) {
            @Override
            public void close() {
            }
        };
        return fromDOM(EasyXML.getXMLDocument(unclosable).getDocumentElement());
    }

    private static EasyXMLNode fromDOM(Node element) {
        EasyXMLNode result = new EasyXMLNode(element.getNodeName());
        // Attributes come from the DOM NamedNodeMap, so after reading, their order is the one the
        // parser reports.
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            result.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                result.children.add(fromDOM(child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        // Line breaks and indentation between child nodes are no content.
        if (result.children.isEmpty() || !text.toString().trim().isEmpty()) {
            // A leaf always gets content, possibly "", so <a/> reads back with content "". A
            // parent gets content only when its text is more than whitespace, so <a><b/></a>
            // leaves a's content null.
            result.content = text.toString();
        }
        return result;
    }

    public void write(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            write(out);
        }
    }

    public void write(OutputStream outputStream) throws Exception {
        // The whole document is built as one string and written in one call; the stream is flushed
        // but not closed.
        outputStream.write(createString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    /**
     * The XML document of this node and its children, which read(String) reads back.
     */
    public String createString() {
        // The declaration states UTF-8, matching the bytes that write produces.
        StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        append(result, "");
        return result.toString();
    }

    private void append(StringBuilder out, String indent) {
        out.append(indent).append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        // The tag self-closes only when there is neither content nor a child; empty content still
        // gives <a></a>.
        if (content == null && children.isEmpty()) {
            out.append("/>\n");
            return;
        }
        out.append('>');
        if (content != null) {
            // Content follows the opening tag directly, so a leaf's text gets no added whitespace.
            out.append(escape(content));
        }
        if (!children.isEmpty()) {
            // Children go on their own lines, each level two spaces deeper, and the closing tag is
            // then indented like the opening one.
            out.append('\n');
            for (EasyXMLNode child : children) {
                child.append(out, indent + "  ");
            }
            out.append(indent);
        }
        out.append("</").append(name).append(">\n");
    }

    private static String escape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                // Line breaks and tabs are written as character references so that attribute
                // values keep them; XML attribute normalization would otherwise turn them into
                // spaces.
                case '\n': result.append("&#10;"); break;
                case '\r': result.append("&#13;"); break;
                case '\t': result.append("&#9;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    @Override
    public String toString() {
        // Gives the full document with its declaration, not a short label.
        return createString();
    }
}
