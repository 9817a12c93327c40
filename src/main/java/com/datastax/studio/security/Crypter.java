package com.datastax.studio.security;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.AEADCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

/**
 * A class providing method to encrypt/decrypt passwords.
 *
 */
@Named
public class Crypter {
  private final SecurityProperties securityProperties;
  /**
   * Current version of encryptor. It is added to encrypted text so we know how it was encrypted.
   */
  private static final short CURRENT_VERSION = 2;
  /**
   * The first version: AES/CBC with a PKCS12 key of few iterations. Its texts are still decrypted.
   */
  private static final short CBC_VERSION = 1;
  /**
   * The version is a big-endian short in the first two bytes. Layout: 2 version bytes, 16 salt
   * bytes, then the cipher text.
   */
  private static final short VERSION_LENGTH = 2;
  /**
   * Also serves as the GCM nonce, so it must stay a fresh random value for every text.
   */
  private static final short SALT_LENGTH = 16;
  /**
   * Used only to read CBC_VERSION texts. Changing it makes existing version 1 texts undecryptable.
   */
  private static final short ITERATION_COUNT = 100;
  /**
   * Part of the key derivation. Changing it makes every existing version 2 text undecryptable.
   */
  private static final int PBKDF2_ITERATION_COUNT = 100000;
  /**
   * Tag length in bits: 16 bytes appended to the cipher text. Example: a 5 byte password gives
   * 2+16+21 = 39 bytes, which is 52 Base64 characters.
   */
  private static final int MAC_SIZE = 128;

  @Inject
  public Crypter(SecurityProperties securityProperties) {
    this.securityProperties = securityProperties;
  }
  /**
   * Encrypts or decrypts text depending on the mode.
   * @param cryptMode encrypt or decrypt
   * @param text the text to process
   * @return encrypted or decrypted text
   */
  public String crypt(CryptMode cryptMode, String text) {
    // Null and empty text are returned unchanged in both modes, so they are never encrypted.
    if (StringUtils.isEmpty(text)) {
      return text;
    }
    if (CryptMode.ENCRYPT.equals(cryptMode)) {
      return encrypt(text);
    }
    else {
      return decrypt(text);
    }
  }

  /**
   * Encrypt plain text with AES/GCM, which authenticates it, using the Bouncy Castle API.
   * The result is the version bytes, the salt and the cipher text, Base64 encoded.
   * @param plainText The text to process
   * @return encrypted text.
   */
  private String encrypt(final String plainText)
  {
    if (StringUtils.isEmpty(plainText)) {
      return plainText;
    }
    byte[] ptBytes = plainText.getBytes();
    try {
      byte[] salt = generateSalt();
      //security for the password
      AEADCipher cipher = buildAuthenticatedCipher(true,salt);
      byte[] outputBuffer = getOutputBytes(ptBytes,cipher);
      byte[] versionBytes = getVersionBytes();
      // The order must match decrypt: version, then salt, then cipher text with its tag.
      return new String(Base64.encode(ArrayUtils.addAll(ArrayUtils.addAll(versionBytes,salt),outputBuffer)));
    } 
    catch (Exception ex) {
      // Every failure is rethrown unchecked, so callers see no checked exceptions.
      throw new RuntimeException("Exception encrypting password: ", ex);
    }

  }

  /**
   * Decrypt encrypted text.
   * @param encryptedText The text to decrypt.
   * @return Decrypted text
   */
  private String decrypt(String encryptedText) {
    try {
      byte[] encryptedTextBytes = Base64.decode(encryptedText.getBytes());
      // Fewer than 18 decoded bytes make copyOfRange throw, and the exception is rethrown below.
      byte[] versionBytes = Arrays.copyOfRange(encryptedTextBytes,0,VERSION_LENGTH);
      short version = bytesToShort(versionBytes);
      byte[] salt = extractSalt(encryptedTextBytes);
      byte[] bytes = getUnsaltedBytes(encryptedTextBytes);
      // Only version 1 takes the CBC path. Every other version, unknown ones included, is tried as
      // GCM.
      byte[] outputBuffer = version == CBC_VERSION
          ? getOutputBytes(bytes, buildCipher(false,salt))
          : getOutputBytes(bytes, buildAuthenticatedCipher(false,salt));
      return new String(outputBuffer);
    } catch (Exception ex) {
      throw new RuntimeException("Exception decrypting encryptedText: ", ex);
    }
  }

  /**
   * Extract the encrypted text, without version and salt, from the whole string.
   * @param bytes The version+salt+encrypted text
   * @return Encrypted text byte array
   */
  private byte[] getUnsaltedBytes(byte[] bytes) {
    return Arrays.copyOfRange(bytes, VERSION_LENGTH + SALT_LENGTH, bytes.length);
  }

  /**
   * Extract the salt from the whole string.
   * @param bytes The version+salt+encrypted text
   * @return The salt
   */
  private byte[] extractSalt(byte[] bytes) {
    return Arrays.copyOfRange(bytes, VERSION_LENGTH, VERSION_LENGTH + SALT_LENGTH);
  }

  /**
   * Utility method to process the input text.
   * @param inputBytes The byte array of input text
   * @param cipher The cipher to process text with
   * @return resulting encrypted/decrypted text
   * @throws InvalidCipherTextException if the padding of the input is invalid
   */
  private byte[] getOutputBytes(byte[] inputBytes, PaddedBufferedBlockCipher cipher)throws InvalidCipherTextException {
    // getOutputSize is an upper bound. Decryption strips the padding, so the output is trimmed to
    // the bytes actually written.
    byte[] tempBuffer = new byte[cipher.getOutputSize(inputBytes.length)];
    int bytesProcessed = cipher.processBytes(inputBytes, 0, inputBytes.length, tempBuffer, 0);
    int finalBytesProcessed = cipher.doFinal(tempBuffer, bytesProcessed);
    byte[] outputBuffer = new byte[bytesProcessed + finalBytesProcessed];
    System.arraycopy(tempBuffer, 0, outputBuffer, 0, outputBuffer.length);
    return outputBuffer;
  }

  /**
   * Utility method to process the input text with an authenticated cipher.
   * @param inputBytes The byte array of input text
   * @param cipher The cipher to process text with
   * @return resulting encrypted/decrypted text
   * @throws InvalidCipherTextException if the input was altered
   */
  private byte[] getOutputBytes(byte[] inputBytes, AEADCipher cipher) throws InvalidCipherTextException {
    // doFinal checks the GCM tag and throws InvalidCipherTextException if the text, salt or
    // version-derived path does not match.
    byte[] tempBuffer = new byte[cipher.getOutputSize(inputBytes.length)];
    int bytesProcessed = cipher.processBytes(inputBytes, 0, inputBytes.length, tempBuffer, 0);
    int finalBytesProcessed = cipher.doFinal(tempBuffer, bytesProcessed);
    return Arrays.copyOf(tempBuffer, bytesProcessed + finalBytesProcessed);
  }

  /**
   * Build the AES/GCM cipher. Its key is derived from the password and salt with PBKDF2; as the
   * salt is new for each text, so is the key, and the salt serves as the nonce too.
   * @param isEncryption Are we encrypting or decrypting?
   * @param salt The salt to use.
   * @return The initialised cipher
   */
  private AEADCipher buildAuthenticatedCipher(boolean isEncryption, byte[] salt) {
    PKCS5S2ParametersGenerator pbeGenerator = new PKCS5S2ParametersGenerator(new SHA256Digest());
    char[] encryptionPasswordChars = securityProperties.getEncryptionPassword().toCharArray();
    // PBKDF2 with HMAC-SHA256 gives a 256 bit AES key. The password is read on every call, so
    // changing it stops older texts from decrypting.
    pbeGenerator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(encryptionPasswordChars), salt, PBKDF2_ITERATION_COUNT);
    KeyParameter key = (KeyParameter) pbeGenerator.generateDerivedParameters(256);
    AEADCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
    // The same salt is the key-derivation salt and the nonce. The key differs per salt, so no key
    // and nonce pair repeats unless a salt repeats.
    cipher.init(isEncryption, new AEADParameters(key, MAC_SIZE, salt));
    return cipher;
  }



  /**
   * Build the cipher of the first version, AES/CBC, which only decrypts now.
   * @param isEncryption Are we encrypting or decrypting?
   * @param salt The salt to use.
   * @return The initialised cipher
   */
  private PaddedBufferedBlockCipher buildCipher(boolean isEncryption, byte[] salt) {
    // PKCS12 derives both a 256 bit key and a 128 bit IV from password and salt. These parameters
    // must stay fixed to read version 1 texts.
    PKCS12ParametersGenerator pbeGenerator = new PKCS12ParametersGenerator(new SHA256Digest());
    char[] encryptionPasswordChars = securityProperties.getEncryptionPassword().toCharArray(); 
    byte[] encryptionPasswordBytes = PBEParametersGenerator.PKCS12PasswordToBytes(encryptionPasswordChars);
    pbeGenerator.init(encryptionPasswordBytes, salt, ITERATION_COUNT);
    ParametersWithIV aesCBCParams = (ParametersWithIV)  pbeGenerator.generateDerivedParameters(256, 128);
    //now you have the keys, create your cipher
    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
    //initialise it with a cipher and a key
    cipher.init(isEncryption, aesCBCParams);
    return cipher;
  }

  /**
   * Generate the salt random array byte array for cryptography routines.
   * @return The byte array of the salt
   */
  private byte[] generateSalt() {
    byte[] salt = new byte[SALT_LENGTH];
    SecureRandom random = new SecureRandom();
    //generate some salt
    random.nextBytes(salt);
    return salt;

  }
  /**
   * Return the byte representation of the current version of encryptor. It will be added to encrypted text.
   * @return the byte representation of the current version of encryptor
   */
  public byte[] getVersionBytes() {
    // Version 2 encodes as the two bytes 0x00, 0x02.
    return ByteBuffer.allocate(VERSION_LENGTH).putShort(CURRENT_VERSION).array();  
  }
  /**
   * Return the current version of encryptor. It will be added to encrypted text.
   * @return  the current version of encryptor
   */
  public short getVersion() {
    return CURRENT_VERSION;
  }
  /**
   * Return the short version of the bytes.
   * @param bytes to represent as version number
   * @return the user version number.
   */
  public short bytesToShort(byte[] bytes) {
    // Expects exactly two bytes. More overflow the buffer and fewer underflow it on getShort. The
    // cast is needed where flip() returns Buffer.
    return ((ByteBuffer)ByteBuffer.allocate(VERSION_LENGTH).put(bytes).flip()).getShort();
  }
}
