/*
 * Encrypts bytes written to it with a password-derived PBEWithMD5AndDES cipher and passes them to
 * a base stream or file, or passes them through unchanged when the password is null. The
 * constructor sets up a CipherOutputStream over the base stream, and every write and flush goes to
 * it if present, else to the base stream. close() must be called, because only then does the
 * cipher emit its final padded block. EasyCryptInputStream reads the result back with matching
 * parameters.
 */
package de.renlezo.generalclasses.bl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EasyCryptOutputStream extends OutputStream{
	
	private OutputStream baseOutputStream;
	/**
	 * Null exactly when no password was given; the write and flush overrides branch on it.
	 */
	private CipherOutputStream cipherOutputStream;

    /**
     * Convenience method to write bytes into a file encrypted by the given password.<br>
     * The data gets overwritten
     */
    public static void writeFile(byte[] password, File file, byte[] data) throws Exception {
        if (password == null){
            EasyFile.writeFile(file.getAbsolutePath(), data);
        }
        EasyCryptOutputStream outputStream = new EasyCryptOutputStream(password, file);
        try {
            // The whole array goes through the cipher; bytes that do not fill a cipher block stay
            // buffered until close.
            outputStream.write(data);

        } catch (Exception ex) {
            try {
                outputStream.close();
            } catch (Exception ex2) {
            }
            // The stream is closed before the original exception is rethrown, so the file handle
            // is released; errors from that close are dropped.
            throw ex;
        }
        // Without this close the final encrypted block and its padding would be missing, and the
        // file could not be decrypted.
        outputStream.close();
        
    }
	
	
    /**
     * creates an outputStream that encrypts data that is written to it<br>
     * The file gets overwritten
     * 
     * @param password is optional - can be null
     * @param file
     */
	public EasyCryptOutputStream(byte[] password, File file) throws Exception {
		// FileOutputStream truncates an existing file, so its old contents are replaced.
		this(password, new FileOutputStream(file));
	}
	
	public EasyCryptOutputStream(byte[] password, OutputStream baseOutputStream) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		this.baseOutputStream = baseOutputStream;
		if (password == null){
			cipherOutputStream = null;
			return;
		}
		
		// salt shared with EasyCryptInputStream
		byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		// Must match EasyCryptInputStream, or the reader derives a different key.
		int iterationCount = 12;

		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
		// Uses the same password-to-text conversion as the reader; both sides must agree for the
		// keys to match.
		PBEKeySpec pbeKeySpec = new PBEKeySpec(DataConversion.convertToHexString(password).toCharArray());
		
    	SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	    SecretKey secretKey = keyFac.generateSecret(pbeKeySpec);
	    Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
		
		this.cipherOutputStream = new CipherOutputStream(baseOutputStream, cipher);
		
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		if (cipherOutputStream != null){
			cipherOutputStream.write(oneByte);
		}else{
			baseOutputStream.write(oneByte);
		}
	}

	@Override
	public void close() throws IOException {
		IOException exToThrow=null;
		if (cipherOutputStream != null){
		    // Pushes bytes the cipher has already processed to the base stream before the final
		    // block is produced.
		    cipherOutputStream.flush();
		}
		try{
			if (cipherOutputStream != null){
				// Closing the cipher stream finishes encryption, writes the last padded block and
				// closes the base stream.
				cipherOutputStream.close();
			}
		}catch(IOException ex){
			exToThrow = ex;
		}
		
		try{
			// Runs even when there is no cipher stream or its close failed; the first exception is
			// the one rethrown.
			baseOutputStream.flush();
			baseOutputStream.close();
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
	public void flush() throws IOException {
		if (cipherOutputStream != null){
			// Only whole processed blocks are written out; a partial block stays in the cipher
			// until close.
			cipherOutputStream.flush();
		}
		baseOutputStream.flush();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if (cipherOutputStream != null){
			cipherOutputStream.write(buffer);
		}else{
			baseOutputStream.write(buffer);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (cipherOutputStream != null){
			cipherOutputStream.write(buffer, offset, count);
		}else{
			baseOutputStream.write(buffer, offset, count);
		}
	}
	
	
}
