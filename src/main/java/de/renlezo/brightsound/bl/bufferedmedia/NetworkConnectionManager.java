/*
 * Looks up stored SFTP and SMB logins, and exports or imports them as XML. getUsernameAndPassword
 * maps the source URI's scheme to a connection type and returns the first stored connection of
 * that type whose server name equals the URI host.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.net.Uri;
import android.util.Pair;

import de.renlezo.brightsound.bl.NetworkConnection;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.bl.EasyXMLNode;

import java.util.List;

public class NetworkConnectionManager {
    private static final String XML_NODE_NAME = "NetworkConnection";

    public static List<NetworkConnection> getNetworkConnections(BrightSoundDA da) throws Exception {
        return da.getAllNetworkConnections(null);
    }

    /**
     * Server name and host are compared with exact, case-sensitive String.equals. When nothing
     * matches, including a URI without a host, the method returns null so getFileBuffererForUri
     * can report the missing login.
     */
    public Pair<String, String> getUsernameAndPassword(BrightSoundDA da, Uri sourceUri) throws Exception {
        List<NetworkConnection> networkConnections;
        try {
            networkConnections = getNetworkConnections(da);
        } catch (Exception e) {
            throw new Exception("Could not get defined network connections", e);
        }

        NetworkConnection.NetworkConnectionType type = getNetworkConnectionType(sourceUri);

        for(NetworkConnection oneNetworkConnection : networkConnections) {
            if (oneNetworkConnection.getType() == type) {
                if (oneNetworkConnection.getServerName().equals(sourceUri.getHost())) {
                    return new Pair<>(oneNetworkConnection.getUsername(), oneNetworkConnection.getPassword());
                }
            }
        }
        return null;
    }

    /**
     * Only the two schemes that have stored logins are accepted, and any other scheme throws. A
     * "file" URI must therefore never reach getUsernameAndPassword.
     */
    private NetworkConnection.NetworkConnectionType getNetworkConnectionType(Uri sourceUri) throws Exception {
        String scheme = sourceUri.getScheme();
        if (scheme == null) {
            throw new Exception("URI has no scheme: '" + sourceUri + "'");
        }

        if (scheme.equals(BufferedFilesManager.SFTP_SCHEME)) {
            return NetworkConnection.NetworkConnectionType.SFTP;
        } else if (scheme.equals(BufferedFilesManager.SMB_SCHEME)) {
            return NetworkConnection.NetworkConnectionType.SMB;
        } else {
            throw new Exception("Unknown scheme: '" + scheme + "'");
        }
    }

    public static void writeToXMLNode(EasyXMLNode parentNode, BrightSoundDA da) throws Exception {
        for(NetworkConnection item : getNetworkConnections(da)) {
            item.writeToXMLNode(parentNode, XML_NODE_NAME);
        }

    }

    /**
     * Replaces all stored connections with the XML children named "NetworkConnection". With a null
     * da nothing is deleted or stored, but each node is still parsed, so malformed input still
     * throws.
     */
    public static void setAllFromXMLNode(EasyXMLNode parentNode, BrightSoundDA da) throws Exception {
        if (da != null) {
            da.deleteAllNetworkConnections();
        }
        for(EasyXMLNode oneNode : parentNode.getChildren(XML_NODE_NAME)) {
            NetworkConnection newItem = NetworkConnection.readFromXMLNode(oneNode);
            if (da != null) {
                da.addNetworkConnection(newItem);
            }
        }
    }
}
