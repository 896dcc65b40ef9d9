/*
 * Checks ElecTicketService and SeService against an in-memory applet whose serial and level-3 key
 * are fixed. Each test builds its own service on the shared applet field and works through key
 * derivation, authenticated writes, reads of all five records, channel state and argument checks.
 */
package cn.gov.gallador.mobile.electicket.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.gov.gallador.tsm.client.mobile.android.bank.service.ServiceForBankStandIn;

@RunWith(RobolectricTestRunner.class)
public class ElecTicketServiceTest {
    static final String AID = "F0000000454C5449434B";
    static final String KEY_LEVEL2 = "00112233445566778899AABBCCDDEEFF";
    static final String KEY_LEVEL3 = "4CD648347C7C41F1691C586546C2CBE1";
    /**
     * An unwritten record reads back as 150 zero bytes (300 hex characters) followed by the 9000
     * status word.
     */
    static final String EMPTY = "00".repeat(150) + "9000";
    /**
     * 2 + 298 = 300 hex characters, exactly one 150-byte record.
     */
    static final String TICKET = "31" + "AB".repeat(149);

    /**
     * The applet holds KEY_LEVEL3, so a write authenticates only with a key that derives to
     * exactly this value.
     */
    ServiceForBankStandIn se = new ServiceForBankStandIn(AID, "0123456789ABCDEFFEDCBA9876543210", KEY_LEVEL3);

    @Test
    public void getKeyLevel3DerivesFromSerialAndNeedsTheApplet() throws Exception {
        assertEquals(KEY_LEVEL3, new ElecTicketService(se, AID).getKeyLevel3(KEY_LEVEL2));
        // An AID the applet does not know must make getKeyLevel3 throw rather than return a key.
        assertThrows(Exception.class, () -> new ElecTicketService(se, "F0000000000000").getKeyLevel3(KEY_LEVEL2));
    }

    @Test
    public void insertWritesOnlyWithTheRightKey() throws Exception {
        ElecTicketService service = new ElecTicketService(se, AID);
        String keyLevel3 = service.getKeyLevel3(KEY_LEVEL2);
        assertTrue(service.insert(AID, TICKET, keyLevel3, 2));
        assertEquals(TICKET + "9000", service.readRecord(2));

        // Re-deriving puts the second insert in the same state as the first, so it differs only by
        // passing KEY_LEVEL2 instead of the derived key. It must fail and leave record 2
        // unchanged.
        service.getKeyLevel3(KEY_LEVEL2);
        assertFalse(service.insert(AID, "00".repeat(150), KEY_LEVEL2, 2));
        assertEquals(TICKET + "9000", service.readRecord(2));
        // insertRecord writes the data length into byte 4. The applet refuses a write whose length
        // byte differs from the data length.
        assertEquals(10, ElecTicketApdu.insertRecord(new byte[10], 2)[4]);
    }

    @Test
    public void getRecordReadsAllFiveAndReadRecordKeepsToThem() throws Exception {
        ElecTicketService service = new ElecTicketService(se, AID);
        service.insert(AID, TICKET, service.getKeyLevel3(KEY_LEVEL2), 3);
        // Only record 3 was written, and the array lists records 1 to 5 in order.
        assertArrayEquals(new String[] {EMPTY, EMPTY, TICKET + "9000", EMPTY, EMPTY}, service.getRecord());
        // Record numbers outside 1 to 5 give the fixed message rather than an APDU response.
        assertEquals("记录号不存在", service.readRecord(0));
        assertEquals("记录号不存在", service.readRecord(6));
    }

    @Test
    public void seServiceOpensChecksClosesAndSends() throws Exception {
        ElecTicketService service = new ElecTicketService(se, AID);
        service.getKeyLevel3(KEY_LEVEL2);
        assertTrue(service.seService.isOpend());
        service.logout();
        assertFalse(service.seService.isOpend());

        SeService seService = new SeService(se);
        // The applet answers an unknown AID with an empty array, so openSEChannel must report
        // false and leave the channel closed.
        assertFalse(seService.openSEChannel("F0000000000000"));
        assertFalse(seService.isOpend());
        assertTrue(seService.openSEChannel(AID));
        assertTrue(seService.isOpend());
        // The reply is the 16-byte serial followed by 9000.
        assertEquals("0123456789ABCDEFFEDCBA98765432109000",
                ElecTicketApdu.byteArrayToHexString(seService.sendApdu(ElecTicketApdu.readSerino())));
    }

    @Test
    public void refusesNullServiceAndWrongRandomLength() {
        assertThrows(Exception.class, () -> new ElecTicketService(null, AID));
        // A length of 6 must throw.
        assertThrows(Exception.class, () -> ElecTicketApdu.genRandom((byte) 6));
    }
}
