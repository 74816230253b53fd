package nl.obvinex.driverappgps.nativegps

/** Test helper: a reversible stand-in for the keystore cipher (the bytes reversed). */
object PlainTestCipher : NativeGpsPayloadCipher {
    override fun encrypt(plainText: ByteArray): ByteArray = plainText.reversedArray()
    override fun decrypt(cipherText: ByteArray): ByteArray = cipherText.reversedArray()
}
