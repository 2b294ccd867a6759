package com.obvovio.exception;

/**
 * Checked exception for a failure to encrypt or decrypt a setting.
 */
public class EncryptionException extends Exception {
}
