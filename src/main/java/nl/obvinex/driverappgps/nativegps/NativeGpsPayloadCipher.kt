/*
 * Declares a byte-array cipher whose implementations supply encrypt and decrypt, with decrypt
 * taking the cipher bytes and returning the plain bytes.
 */
package nl.obvinex.driverappgps.nativegps

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface NativeGpsPayloadCipher {
    fun encrypt(plainText: ByteArray): ByteArray

    /**
     * These checked keystore, key, padding and block-size exceptions are declared so Java callers
     * must catch or rethrow them; encrypt declares none, so Java callers are not forced to handle
     * any.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(cipherText: ByteArray): ByteArray
}
