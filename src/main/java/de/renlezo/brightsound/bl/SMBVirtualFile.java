/*
 * Represents one directory or file on an SMB host, read through jcifs. The public constructor
 * builds a root directory at "/" and logs on with NTLM credentials straight away. Children are
 * created from a directory's listing and share its host, port, credentials and authentication. The
 * first successful listing is kept in a sorted per-directory cache, and later child lookups are
 * answered from it. A listing refused for authentication reconnects once and retries once. A
 * static method separately lists the servers visible in every domain.
 */
package de.renlezo.brightsound.bl;

import android.net.Uri;
import android.util.Pair;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.exception.BrightSoundNetworkException;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.VirtualFile;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbSession;

/**
 * SMB implementation of VirtualFile.
 * It also allows opening the network folder tree (getAvailableServers()) with the provided credentials.
 */
public class  SMBVirtualFile implements VirtualFile {
	
	private String host;
	private int port;
	private String path;
	private boolean file;
	private String name;
	/**
	 * Null until the first successful listing. After that it maps each child name, without a
	 * trailing slash, to its child, sorted by name, and the shown code never refreshes it.
	 */
	private SortedMap<String, SMBVirtualFile> childrenCache;
	
	/**
	 * Children get this same object by reference; openConnection replaces it only on the instance
	 * it runs on.
	 */
	private NtlmPasswordAuthentication authentication;
	private UniAddress domain;
	private Pair<String, String> usernameAndPassword;
	
	private static String DEFAULT_REMOTE_PATH = "/";
	private static final String FILE_SEPARATOR = "/";
	
	private SMBVirtualFile parent = null;

	/**
	 * Constructor.
	 * @param host Host name of the computer you like to access
	 * @param port Port
	 * @param usernameAndPassword Username and password
	 */
	public SMBVirtualFile(String host, int port, Pair<String, String> usernameAndPassword) throws BrightSoundNetworkException, Exception{
		// A root is always a directory with an empty name at "/"; openConnection runs last so
		// every field it reads is already set.
		childrenCache = null;
		name = "";
		path = DEFAULT_REMOTE_PATH;
		file = false;
		this.host = host;
		this.port = port;
		this.usernameAndPassword = usernameAndPassword;
		
		openConnection();
	}
	
	private void openConnection() throws BrightSoundNetworkException, Exception{
		try{
			String url = "smb://" + host + FILE_SEPARATOR;
			
			domain =  UniAddress.getByName(host);
			authentication = new NtlmPasswordAuthentication(url, usernameAndPassword.first, usernameAndPassword.second);
			SmbSession.logon(domain, authentication);		
			if (BuildConfig.DEBUG){
				EasyAndroidLogger.debug("connection ok");
			}
		}catch(Exception e){
			closeConnection();
			throw new BrightSoundNetworkException("Could not connect to host '" + this.host + "' with username '" + usernameAndPassword.first + "' and given password", e);
		}
	}
	
	@Override
	public int compareTo(VirtualFile another) {
		if (another == null){
			return 1;
		}
		if (!(another instanceof SMBVirtualFile)){
			return another.getClass().getName().compareTo(this.getClass().getName());
		}
		SMBVirtualFile anotherSMB = (SMBVirtualFile)another;
		int result = EasyUtil.compareString(host, anotherSMB.host);
		if (result != 0){
			return result;
		}
		result = EasyUtil.compareInt(port, anotherSMB.port);
		if (result != 0){
			return result;
		}
		result = EasyUtil.compareString(path, anotherSMB.path);
		return result;
	}
	
	@Override
	public boolean isFile() {
		return file;
	}
	
	@Override
	public boolean isDirectory() {
		return !file;
	}
	
	private List<VirtualFile> getChildren(String searchName) throws Exception{
		return getChildren(searchName, false);
	}
	
	/**
	 * hasError is false on the first attempt and true on the retry, so at most one reconnect
	 * happens. A cache hit returns either the single named child or all children in name order. A
	 * listing made for a named search still caches every child, but returns only the match.
	 */
	private List<VirtualFile> getChildren(String searchName, boolean hasError) throws Exception{
		List<VirtualFile> result = new ArrayList<VirtualFile>();
		if (childrenCache != null){
			if (searchName != null){
				SMBVirtualFile cachedChild = childrenCache.get(searchName);
				if (cachedChild != null){
					result.add(cachedChild);
				}
			}else{
				result.addAll(childrenCache.values());
			}
			return result;
		}
		
		SmbFile[] smbFiles = null;
		try{

			String smbPath = "smb://" + host + ensureEndingWithSlash(path);
			if (BuildConfig.DEBUG){
				EasyAndroidLogger.debug("smbPath = '" + smbPath + "'");
			}
			smbFiles = new SmbFile(smbPath, authentication).listFiles();
		}catch(SmbAuthException e){
			if (hasError){
				throw new Exception("Authentication exception for user '" + usernameAndPassword.first + "'", e);
			}else{
				if (BuildConfig.DEBUG){
					EasyAndroidLogger.debug("retrying...");
				}
				//try to close and open the connection again
				boolean reOpenedSuccessfully = false;
				try{
					if (BuildConfig.DEBUG){
						EasyAndroidLogger.debug("retrying: re-opening connnection");
					}
					this.openConnection();
					reOpenedSuccessfully = true;
				}catch(Exception e2){
					
				}
				if (reOpenedSuccessfully){
					if (BuildConfig.DEBUG){
						EasyAndroidLogger.debug("retrying: getChildren");
					}
					return getChildren(searchName, true);
				}else{
					//re-open was not successfull
					throw new Exception("Authentication exception for user '" + usernameAndPassword.first + "' and re-connecting failed", e);
				}				
			}
			
		}catch(Exception e){
			throw new Exception("Could not list files on path '" + path + "'", e);
		}
		
		// The cache is created only after listFiles succeeded, so a failed listing leaves it null
		// and the next call lists again.
		childrenCache = new TreeMap<String, SMBVirtualFile>();
		for (SmbFile actSmbFile: smbFiles){
			// A directory entry such as "Music/" is stored as "Music", so cache keys match the
			// names that getChild receives.
			String actName = removeEndingSlash(actSmbFile.getName());
			if (BuildConfig.DEBUG){
				EasyAndroidLogger.debug("found item '" + actName + "'");
			}
			if (actName.equals(".") || actName.equals("..")){
				continue;
			}
			boolean isFile = !actSmbFile.isDirectory(); 
			SMBVirtualFile actChild = new SMBVirtualFile(this, actName, isFile);
			childrenCache.put(actName, actChild);
			if (searchName == null || searchName.equals(actName)){
				result.add(actChild);
			}
		}
		return result;
	}
	private String ensureEndingWithSlash(String name){
		if (name.endsWith(FILE_SEPARATOR)){
			return name;
		}
		return name + FILE_SEPARATOR;
	}
	
	private String removeEndingSlash(String name){
		if (name.endsWith(FILE_SEPARATOR)){
			return name.substring(0, name.length() - 1);
		}
		return name;
	}
	private String removeLeadingSlash(String name){
		if (name.startsWith(FILE_SEPARATOR)){
			return name.substring(1);
		}
		return name;
	}
	
	/**
	 * Sets defaults and then overwrites them from the parent, without a logon of its own. The path
	 * is joined with one separator: "/" plus "Music" gives "/Music", and "/Music" plus "a.mp3"
	 * gives "/Music/a.mp3".
	 */
	private SMBVirtualFile(SMBVirtualFile parent, String name, boolean file) throws BrightSoundNetworkException, Exception{
		this.path = DEFAULT_REMOTE_PATH;
		this.name = "";
		this.file = false;
		this.childrenCache = null;
		this.host = parent.host;
		this.port = parent.port;
		this.usernameAndPassword = parent.usernameAndPassword;
		
		this.name = name;
		this.domain = parent.domain;
		this.authentication = parent.authentication;
		
		
		this.parent = parent;
		this.file = file;
		if (parent.path.equals(FILE_SEPARATOR)){
			this.path = parent.path + name;
		}else{
			String separator = "";
			if (!parent.path.endsWith(FILE_SEPARATOR)){
				separator = FILE_SEPARATOR;
			}
			this.path = parent.path + separator + name;
		}
		
	}
	
	@Override
	public List<VirtualFile> getChildren() throws Exception {
		return getChildren(null);
	}
	@Override
	public VirtualFile getParent() {
		return parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public VirtualFile getChild(String name) throws Exception {
		// An empty list, whether from the cache or a fresh listing, means no child has that name.
		List<VirtualFile> resultAsList = getChildren(name);
		if (resultAsList.isEmpty()){
			throw new Exception("There is no child with name '" + name + "' in directory '" + path);
		}
		if (resultAsList.size() != 1){
			throw new Exception("Found multiple children with name '" + name + "' in directory '" + path);
		}
		return resultAsList.get(0);
	}

	@Override
	public Uri getUri() {
		return Uri.parse("smb://" + host + "/" + removeLeadingSlash(path));
	}

	@Override
	public List<VirtualFile> getAllSubFilesAndDirs() throws Exception {
		List<VirtualFile> result = new ArrayList<VirtualFile>();
		for (VirtualFile actChild:getChildren()){
			result.add(actChild);
			if (actChild.isDirectory()){
				result.addAll(actChild.getAllSubFilesAndDirs());
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "SMBVirtualFile {host=\"" + host + "\", port=" + port + ", path=\"" + path + "\", file=" + file + ", name=\"" + name + "\"}"; 
	}

	/**
	 * Returns all servers in the network.
	 * @param username user name for the network access
	 * @param password password for the network access
	 * @return names of the servers found in all domains
	 * @throws Exception if the network could not be listed
	 */
	public static List<String> getAvailableServers(String username, String password) throws Exception {
		NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication("", username, password);
		
		List<String> result = new ArrayList<String>();
		SmbFile[] domains = new SmbFile("smb://", authentication).listFiles();
		for (int i = 0; i < domains.length; i++){
			if (BuildConfig.DEBUG){
				EasyAndroidLogger.debug("domain = '" + domains[i].getName() + "'");
			}
			for (SmbFile server: domains[i].listFiles()){
				if (BuildConfig.DEBUG){
					EasyAndroidLogger.debug("item = '" + server.getName() + "'");
				}
				// Server names are added as jcifs returns them, without the trailing-slash
				// stripping that getChildren applies.
				result.add(server.getName());
			}
		}
		return result;
	}	

	@Override
	public void closeConnection() {
		
	}

}
