/*
 * Reads a stream or file that EasyCryptOutputStream encrypted with a password, or reads it
 * unchanged when the password is null. The constructor derives a PBEWithMD5AndDES key from the
 * password and wraps the base stream in a CipherInputStream. Every read, skip, mark and close call
 * then goes to that cipher stream if it exists, else to the base stream. The two static helpers
 * open such a stream over a file and turn its decrypted bytes into text. Key derivation must use
 * the same salt, iteration count and password text as the writer, or the decrypted bytes come out
 * wrong.
 */
package de.renlezo.generalclasses.bl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class  EasyCryptInputStream extends InputStream{
	
	/**
	 * Source of the ciphertext, or of plain bytes when there is no password; close() always closes
	 * it.
	 */
	private InputStream baseInputStream;
	/**
	 * Null exactly when no password was given, which is the flag every override checks.
	 */
	private CipherInputStream cipherInputStream;

    /**
     * convenience method: reads a text file (with any kind of line-separator) and delivers a List of String lines<br>
     * 
     * This method opens an EasyCryptInputStream.
     * 
     * @param password is optional - can be null
     * @param file
     * @throws Exception
     */
    public static List<String> readLineFileToStringList(byte[] password, File file) throws Exception {
        // Without a password the file is plain text, so the plain line reader in EasyFile is used
        // instead of this class.
        if (password == null){
            return EasyFile.readLineFileToStringList(file.getAbsolutePath());
        }
        EasyCryptInputStream inputStream;
        try {
            inputStream = new EasyCryptInputStream(password, file);
        } catch (Exception e) {
            // Wraps any key or cipher setup failure, or a missing file, with the file path so the
            // caller sees which file failed.
            throw new Exception("Could not open crypted input stream for file '"+file.getAbsolutePath()+"'", e);
        }
        
        // InputStreamReader uses the platform default charset, and readLine accepts \n, \r and
        // \r\n as line ends.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        List<String> lines = new ArrayList<String>();
        try {
            while (true) {
                String line = reader.readLine();

                if (line == null) {
                    break;
                }
                lines.add(line);
            }
        } finally {
            // Closing the reader also closes this stream, which closes both the cipher stream and
            // the file stream.
            reader.close();
        }
        return lines;
    }
	
	
	public EasyCryptInputStream(byte[] password, File file) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, FileNotFoundException {
		this(password, new FileInputStream(file));
	}
	
	public EasyCryptInputStream(byte[] password, InputStream baseInputStream) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		this.baseInputStream = baseInputStream;
		if (password == null){
			cipherInputStream = null;
			return;
		}
		
		// salt shared with EasyCryptOutputStream
		byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		// Must equal the iteration count in EasyCryptOutputStream; with a different count the
		// derived key differs and the decrypted bytes are wrong.
		int iterationCount = 12;

		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
		// The key is built from the text that DataConversion.convertToHexString makes of the
		// password bytes, not from the raw bytes, so the writer has to convert the password the
		// same way.
		PBEKeySpec pbeKeySpec = new PBEKeySpec(DataConversion.convertToHexString(password).toCharArray());
		
    	SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	    SecretKey secretKey = keyFac.generateSecret(pbeKeySpec);
	    Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		// Decrypt mode with the same salt and count as the writer's encrypt mode is what lets the
		// two classes round-trip.
		cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
		
		// CipherInputStream pulls ciphertext from the base stream on demand and hands out
		// decrypted bytes.
		this.cipherInputStream = new CipherInputStream(baseInputStream, cipher);
		
	}
	
	@Override
	public int read() throws IOException {
		if (cipherInputStream != null){
			return cipherInputStream.read();
		}else{
			return baseInputStream.read();
		}
	}

	@Override
	public int available() throws IOException {
		if (cipherInputStream != null){
			return cipherInputStream.available();
		}else{
			return baseInputStream.available();
		}
	}

	@Override
	public void close() throws IOException {
		// Holds the first failure so that the base stream is still closed when the cipher stream's
		// close throws.
		IOException exToThrow=null;
		try{
			if (cipherInputStream != null){
				cipherInputStream.close();
			}
		}catch(IOException ex){
			exToThrow = ex;
		}
		
		try{
			// Closed explicitly because cipherInputStream is null when there is no password, and
			// so that it is closed even if the cipher close failed.
			baseInputStream.close();
		}catch(IOException ex){
			if (exToThrow == null){
				exToThrow = ex;
			}
		}
		
		if (exToThrow != null){
			throw exToThrow;
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		if (cipherInputStream != null){
			cipherInputStream.mark(readlimit);
		}else{
			baseInputStream.mark(readlimit);
		}
	}

	@Override
	public boolean markSupported() {
		// CipherInputStream does not support mark, so with a password this returns false and
		// mark/reset cannot be relied on.
		if (cipherInputStream != null){
			return cipherInputStream.markSupported();
		}else{
			return baseInputStream.markSupported();
		}
	}


	@Override
	public int read(byte[] buffer) throws IOException {
		if (cipherInputStream != null){
			return cipherInputStream.read(buffer);
		}else{
			return baseInputStream.read(buffer);
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (cipherInputStream != null){
			return cipherInputStream.read(buffer, offset, length);
		}else{
			return baseInputStream.read(buffer, offset, length);
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		if (cipherInputStream != null){
			cipherInputStream.reset();
		}else{
			baseInputStream.reset();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if (cipherInputStream != null){
			return cipherInputStream.skip(byteCount);
		}else{
			return baseInputStream.skip(byteCount);
		}
	}

	public static String readFirstLineFromFileToString(byte[] password, File file) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
    InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		// A null password is accepted here too and yields the plain first line.
		EasyCryptInputStream inputStream = new EasyCryptInputStream(password, file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
		String line = reader.readLine();
		reader.close();
		// An empty file gives an empty string rather than null.
		if (line == null){
			return "";
		}
		try{
			// The reader close above already closed this stream, so errors from this second close
			// are ignored.
			inputStream.close();
		}catch(Exception ex){}
		return line;
    }
	
}
