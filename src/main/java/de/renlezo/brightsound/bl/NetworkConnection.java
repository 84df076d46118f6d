/*
 * Holds the settings for one network connection (SFTP or SMB server, port, credentials and a
 * free-form options string) and converts them to and from attributes of an XML node.
 * writeToXMLNode adds one child node under a given parent, and readFromXMLNode builds a fresh
 * instance from such a node, so both must use the same attribute names. Server, username, password
 * and options are passed through EasyUtil.nullValue with an empty default before writing, while
 * the reader falls back to null only for username, password and options.
 */
package de.renlezo.brightsound.bl;

import android.util.Pair;

import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;

public class NetworkConnection {

    /**
     * Attribute names shared by the writer and the reader; renaming one makes previously stored
     * nodes unreadable by readFromXMLNode.
     */
    private static final String XML_ATTRIBUTE_NAME_ID = "id";
    private static final String XML_ATTRIBUTE_NAME_NAME = "name";
    private static final String XML_ATTRIBUTE_NAME_TYPE = "type";
    private static final String XML_ATTRIBUTE_NAME_SERVER = "server";
    private static final String XML_ATTRIBUTE_NAME_PORT = "port";
    private static final String XML_ATTRIBUTE_NAME_USERNAME = "username";
    private static final String XML_ATTRIBUTE_NAME_PASSWORD = "password";
    private static final String XML_ATTRIBUTE_NAME_OPTIONS = "options";

    /**
     * The constant names are what gets stored in the type attribute, so renaming a constant breaks
     * reading of stored connections.
     */
    public enum NetworkConnectionType{SFTP, SMB};
    
    private long id;
    private String name;
    
    private NetworkConnectionType type;
    private String serverName;
    private int port;
    private String username;
    private String password;
    private String options;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public NetworkConnectionType getType() {
        return type;
    }
    public void setType(NetworkConnectionType type) {
        this.type = type;
    }
    public String getServerName() {
        return serverName;
    }
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getOptions() {
        return options;
    }
    public void setOptions(String options) {
        this.options = options;
    }

    public void writeToXMLNode(EasyXMLNode parent, String itemNodeName) throws Exception {
        EasyXMLNode node = parent.addNode(itemNodeName);
        node.setAttribute(XML_ATTRIBUTE_NAME_ID, id);
        node.setAttribute(XML_ATTRIBUTE_NAME_NAME, name);
        // String concatenation stores the enum constant name, e.g. "SFTP", or "null" when no type
        // was set; parseType cannot turn "null" back into a constant, so such a node fails on
        // reading.
        node.setAttribute(XML_ATTRIBUTE_NAME_TYPE, "" + type);
        node.setAttribute(XML_ATTRIBUTE_NAME_SERVER, EasyUtil.nullValue(serverName, ""));
        node.setAttribute(XML_ATTRIBUTE_NAME_PORT, port);
        node.setAttribute(XML_ATTRIBUTE_NAME_USERNAME, EasyUtil.nullValue(username, ""));
        node.setAttribute(XML_ATTRIBUTE_NAME_PASSWORD, EasyUtil.nullValue(password, ""));
        node.setAttribute(XML_ATTRIBUTE_NAME_OPTIONS, EasyUtil.nullValue(options, ""));
    }

    /**
     * Id, name, type, server and port are read with the strict getters, while username, password
     * and options come back as null when the attribute is absent.
     */
    public static NetworkConnection readFromXMLNode(EasyXMLNode node) throws Exception {
        NetworkConnection ret = new NetworkConnection();
        ret.setId(node.getAttributeAsLong(XML_ATTRIBUTE_NAME_ID));
        ret.setName(node.getAttributeAsStringOrException(XML_ATTRIBUTE_NAME_NAME));
        ret.setType(parseType(node.getAttributeAsStringOrException(XML_ATTRIBUTE_NAME_TYPE)));
        ret.setServerName(node.getAttributeAsStringOrException(XML_ATTRIBUTE_NAME_SERVER));
        ret.setPort(node.getAttributeAsInt(XML_ATTRIBUTE_NAME_PORT));
        ret.setUsername(node.getAttribute(XML_ATTRIBUTE_NAME_USERNAME, null));
        ret.setPassword(node.getAttribute(XML_ATTRIBUTE_NAME_PASSWORD, null));
        ret.setOptions(node.getAttribute(XML_ATTRIBUTE_NAME_OPTIONS, null));
        return ret;
    }

    /**
     * Matches the exact, case-sensitive constant name written by writeToXMLNode: "SMB" gives SMB,
     * while "smb" makes valueOf throw IllegalArgumentException.
     */
    private static NetworkConnectionType parseType(String string) throws Exception {
        NetworkConnectionType ret = NetworkConnectionType.valueOf(string);
        if (ret == null){
            throw new Exception("Unknown NetworkConnectionType: '" + string + "'");
        }
        return ret;
    }
    
    /**
     * Built from the current fields on each call; first is the username and second the password,
     * which is the order SFTPVirtualFile reads them in.
     */
    public Pair<String, String> getUsernameAndPassword(){
        return new Pair<String, String>(username, password);
    }

}
