/*
 * Stand-in for the phone's TSM client service and the ticket applet on its secure element:
 * one applet, in memory, with its serial number, its level-3 key and five records of 150 bytes.
 * It answers the APDUs that the library sends with ISO 7816 status words.
 */
package cn.gov.gallador.tsm.client.mobile.android.bank.service;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ServiceForBankStandIn implements IServiceForBank {
    private final byte[] aid;
    private final byte[] serial;
    private final byte[] keyLevel3;
    private final byte[][] records = new byte[5][150];
    private final SecureRandom random = new SecureRandom();
    private boolean open;
    private boolean selected;
    private boolean authenticated;
    private byte[] challenge;

    public ServiceForBankStandIn(String aid, String serial, String keyLevel3) {
        this.aid = HexFormat.of().parseHex(aid);
        this.serial = HexFormat.of().parseHex(serial);
        this.keyLevel3 = HexFormat.of().parseHex(keyLevel3);
    }

    @Override
    public byte[] openSEChannel(byte[] aid) {
        if (!Arrays.equals(aid, this.aid)) {
            return new byte[0];
        }
        open = true;
        return select(aid);
    }

    @Override
    public boolean closeSEChannel() {
        open = selected = authenticated = false;
        return true;
    }

    @Override
    public boolean isSEConnected() {
        return open;
    }

    @Override
    public byte[] sendAPDU(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int recordNo = apdu[2] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        if (ins == 0xA4) {
            return select(data);
        }
        if (!selected) {
            return status(0x6985);
        }
        switch (ins) {
            case 0xB0:
                return answer(serial);
            case 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                return answer(challenge);
            case 0x82:
                authenticated = challenge != null && Arrays.equals(data, encrypt(challenge));
                challenge = null;
                return status(authenticated ? 0x9000 : 0x6300);
            case 0xDC:
                if (!authenticated) {
                    return status(0x6982);
                }
                if (recordNo < 1 || recordNo > 5) {
                    return status(0x6A83);
                }
                if (data.length != (apdu[4] & 0xFF) || data.length != records[recordNo - 1].length) {
                    return status(0x6700);
                }
                records[recordNo - 1] = data;
                return status(0x9000);
            case 0xB2:
                if (recordNo < 1 || recordNo > 5) {
                    return status(0x6A83);
                }
                return answer(records[recordNo - 1]);
            default:
                return status(0x6D00);
        }
    }

    private byte[] select(byte[] aid) {
        if (!Arrays.equals(aid, this.aid)) {
            return status(0x6A82);
        }
        selected = true;
        authenticated = false;
        return status(0x9000);
    }

    private byte[] encrypt(byte[] data) {
        try {
            byte[] key = Arrays.copyOf(keyLevel3, 24);
            System.arraycopy(keyLevel3, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] answer(byte[] data) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
