package com.datastax.studio.security;

/**
 * The mode: encrypt or decrypt
 *
 */
public enum CryptMode 
{
  /**
   * Crypter.crypt decrypts for any value other than ENCRYPT, null included.
   */
  ENCRYPT, DECRYPT
}
