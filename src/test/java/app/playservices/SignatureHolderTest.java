/*
 * Checks that StaticSignatureHolder hashes a certificate by its first 25 bytes but compares all
 * bytes for equality, so two certificates that differ only at byte 29 share a hash and are still
 * unequal.
 */
package app.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class SignatureHolderTest {

    @Test
    public void certificatesMatchOnTheHashOfTheFirst25BytesAndThenOnAllBytes() {
        byte[] cert = new byte[30];
        Arrays.fill(cert, (byte) 7);
        byte[] sameStart = cert.clone();
        sameStart[29] = 8;

        StaticSignatureHolder holder = new StaticSignatureHolder(cert);
        StaticSignatureHolder collision = new StaticSignatureHolder(sameStart);

        assertEquals(holder.hashCode(), collision.hashCode());
        assertNotEquals(holder, collision);
        assertEquals(holder, new StaticSignatureHolder(cert.clone()));
    }
}
