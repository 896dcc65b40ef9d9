/*
 * Runs the ticket flow once against an in-memory applet and prints each result. It derives the
 * level-3 key, writes a ticket to record 1 with it, reads record 1 and then all records, and logs
 * out to close the channel.
 */
package cn.gov.gallador.mobile.electicket.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.gov.gallador.tsm.client.mobile.android.bank.service.ServiceForBankStandIn;

/**
 * The app's part: hands the TSM service to the library, derives the level-3 key, writes a ticket and reads it back.
 * Robolectric is the Android host; run it with mvn -B -q test -Dtest=ElecTicketExample
 */
@RunWith(RobolectricTestRunner.class)
public class ElecTicketExample {
    @Test
    public void run() throws Exception {
        String aid = "F0000000454C5449434B";
        // The second argument is the serial the applet returns. The third is the key it checks
        // authentication against, so the insert succeeds only if getKeyLevel3 yields that same
        // key.
        ServiceForBankStandIn se = new ServiceForBankStandIn(aid, "0123456789ABCDEFFEDCBA9876543210",
                "4C401A4B46EB70236C4EF6A5F8815BF2");
        ElecTicketService service = new ElecTicketService(se, aid);

        String keyLevel3 = service.getKeyLevel3("00112233445566778899AABBCCDDEEFF");
        System.out.println("level-3 key: " + keyLevel3);
        // 16 + 284 = 300 hex characters, or 150 bytes, which is the only record length the applet
        // accepts.
        String ticket = "3120261216193005" + "0".repeat(284);
        System.out.println("insert: " + service.insert(aid, ticket, keyLevel3, 1));
        System.out.println("readRecord(1): " + service.readRecord(1));
        for (String record : service.getRecord()) {
            System.out.println("getRecord(): " + record);
        }
        service.logout();
    }
}
