/*
 * Builds command APDUs as byte arrays for the ticket operations and logs each one as hex. Every
 * builder lays out a 5-byte header (class, instruction, P1, P2, length) and appends any data after
 * it. The two hex helpers convert between these arrays and the uppercase hex strings the service
 * layer uses for AIDs, keys, records and status words.
 */
package cn.gov.gallador.mobile.electicket.service;

import android.util.Log;

/**
 * 电影票APDU接口定义
 */
public class ElecTicketApdu {
    /**
     * 选择指定AID的应用程序
     *
     * @param aid 应用AID
     * @return APDU指令
     * @throws Exception 例外状态标识
     */
    static byte[] select(byte[] aid) throws Exception {
        // The command is the 5-byte header plus the AID, so a 7-byte AID gives a 12-byte command
        // with byte 4 set to 7.
        byte[] select = new byte[5 + aid.length];
        select[0] = 00;
        select[1] = (byte) 0xA4;
        // P1 0x04 is the ISO 7816 select-by-name mode, so the AID bytes are the name being
        // selected.
        select[2] = 04;
        select[3] = 00;
        select[4] = (byte) aid.length;
        System.arraycopy(aid, 0, select, 5, aid.length);
        Log.v("select:", byteArrayToHexString(select));
        return select;
    }

    /**
     * 插入/追加记录指令
     *
     * @param record     记录
     * @param recordFlag 记录号标识
     * @return APDU指令
     * @throws Exception 例外状态标识
     */
    static byte[] insertRecord(byte[] record, int recordFlag) throws Exception {
        byte[] insert = new byte[record.length + 5];
        insert[0] = 00;
        insert[1] = (byte) 0xDC;
        // P1 carries the record number; P2 is the same 0x14 that readRecord sends.
        insert[2] = (byte) recordFlag;
        insert[3] = 0x14;
        insert[4] = (byte) record.length;
        System.arraycopy(record, 0, insert, 5, record.length);
        Log.v("insert:", byteArrayToHexString(insert));
        return insert;
    }

    /**
     * 读取记录指令
     *
     * @param recordFlag 记录号标识
     * @return APDU指令
     * @throws Exception 例外状态标识
     */
    static byte[] readRecord(int recordFlag) throws Exception {
        // No data follows, and the final 00 is the expected-length byte, which in ISO 7816 asks
        // for up to 256 bytes.
        byte[] read = buildHeader((byte) 00, (byte) 0xB2, (byte) recordFlag, (byte) 0x14, (byte) 00);
        Log.v("readRecord:", byteArrayToHexString(read));
        return read;
    }

    /**
     * 读取SE卡号指令
     *
     * @return APDU指令
     * @throws Exception 例外状态标识
     */
    static byte[] readSerino() throws Exception {
        // The last byte asks for 0x10 (16) bytes back, matching the 32 hex characters the service
        // keeps from the reply.
        byte[] read = buildHeader((byte) 0, (byte) 0xB0, (byte) 0x81, (byte) 0x00, (byte) 0x10);
        Log.v("readSerino:", byteArrayToHexString(read));
        return read;
    }

    /**
     * 产生随机数指令
     *
     * @param randomLength 随机数长度
     * @return APDU指令
     * @throws Exception 例外状态标识
     */
    static byte[] genRandom(byte randomLength) throws Exception {
        // Only 4 or 8 are accepted, because the value goes straight into the expected-length byte.
        if (randomLength != 4 && randomLength != 8) {
            throw new Exception("指定随机数长度不正确！");
        }
        byte[] genRandomApdu = new byte[5];
        genRandomApdu[0] = 0;
        genRandomApdu[1] = (byte) 0x84;
        genRandomApdu[2] = 0;
        genRandomApdu[3] = 0;
        genRandomApdu[4] = randomLength;

        Log.v("genRandom:", byteArrayToHexString(genRandomApdu));
        return genRandomApdu;
    }

    /**
     * 密钥验证指令
     *
     * @param dataEnc 加密后的随机数
     * @return APDU指令
     * @throws Exception 例外状态标识
     */
    static byte[] exterAuth(byte[] dataEnc) throws Exception {
        // 13 bytes are 5 header bytes plus 8 data bytes, so dataEnc must be at most 8 bytes or
        // arraycopy throws; a shorter array leaves trailing zero bytes.
        byte[] exterAuth = new byte[13];
        exterAuth[0] = 0;
        exterAuth[1] = (byte) 0x82;
        exterAuth[3] = 3;
        exterAuth[2] = 0;
        exterAuth[4] = 8;
        System.arraycopy(dataEnc, 0, exterAuth, 5, dataEnc.length);
        Log.v("exterAuth:", byteArrayToHexString(exterAuth));
        return exterAuth;
    }

    /**
     * *************基本转换函数************
     */

    static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Maps a signed byte to 0..255, so -1 becomes 255 and prints as "ff".
            int tmp = data[i] >= 0 ? data[i] : 256 + data[i];
            // Pads single digits so each byte always takes two characters, so 10 prints as "0a".
            if (tmp < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(tmp));
        }
        // Uppercase output is what callers compare status words against, such as "9000".
        return sb.toString().toUpperCase();
    }

    static byte[] hexStringToByteArray(String data) {
        // Null, empty or odd-length input returns null instead of throwing.
        if (data == null || data.length() == 0 || data.length() % 2 != 0) {
            return null;
        }
        int len = data.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            String tmp = data.substring(i * 2, (i + 1) * 2);
            try {
                // A pair that is not valid hex becomes 0 instead of failing the whole conversion.
                result[i] = (byte) Integer.parseInt(tmp, 16);
            } catch (Exception e) {
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * Used for commands with no data field, where the fifth byte is the length field.
     */
    static byte[] buildHeader(byte cla, byte ins, byte p1, byte p2, byte lc) {
        return new byte[]{cla, ins, p1, p2, lc};
    }
}
