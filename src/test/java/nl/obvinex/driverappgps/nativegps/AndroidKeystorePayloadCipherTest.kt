package nl.obvinex.driverappgps.nativegps

import javax.crypto.BadPaddingException
import nl.obvinex.driverappgps.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidKeystorePayloadCipherTest {
    @Before
    fun installKeystore() = AndroidKeyStoreStub.install()

    @Test
    fun roundTripsWithAFreshIvEachTime() {
        val plain = "{\"event_id\":\"e1\"}".toByteArray()
        val first = AndroidKeystorePayloadCipher().encrypt(plain)
        val second = AndroidKeystorePayloadCipher().encrypt(plain)
        assertFalse(first.contentEquals(second))
        assertArrayEquals(plain, AndroidKeystorePayloadCipher().decrypt(first))
        assertArrayEquals(plain, AndroidKeystorePayloadCipher().decrypt(second))
    }

    @Test
    fun refusesAnAlteredOrTruncatedCipherText() {
        val sealed = AndroidKeystorePayloadCipher().encrypt("secret".toByteArray())
        val altered = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(BadPaddingException::class.java) { AndroidKeystorePayloadCipher().decrypt(altered) }
        assertThrows(Exception::class.java) { AndroidKeystorePayloadCipher().decrypt(sealed.copyOf(12)) }
    }
}
