/*
 * Drives ticket records in a secure-element applet through SeService: ElecTicketApdu builds the
 * commands, SeService sends them, and replies are checked as uppercase hex. To write, getKeyLevel3
 * opens the channel, reads the card serial and derives a level-3 key from a level-2 key. insert
 * then gets an 8-byte card challenge, encrypts it with that key, passes external authentication
 * and writes the record. insert opens and selects nothing itself, so it works on the channel
 * getKeyLevel3 left open. Reads select the stored AID and cover records 1 to 5, and every public
 * operation except getKeyLevel3 closes the channel when it ends.
 */
package cn.gov.gallador.mobile.electicket.service;

import android.util.Log;

import cn.gov.gallador.mobile.electicket.common.DisperKey;
import cn.gov.gallador.tsm.client.mobile.android.bank.service.IServiceForBank;

/**
 * 电影票业务接口封装
 */
public class ElecTicketService {
    /**
     * All channel state lives behind this object; every method sends through it.
     */
    SeService seService = null;
    /**
     * The hex AID from the constructor, used to open the channel and in every SELECT command.
     */
    String tempAid = null;

    /**
     * 初始化服务，必须提供银行的标识AID
     *
     * @param serviceForBank 接口对象
     * @param aid            AID
     * @throws Exception 例外状态标识
     */
    public ElecTicketService(IServiceForBank serviceForBank, String aid) throws Exception {
        if (serviceForBank == null) {
            throw new Exception("传递对象为空！");
        }
        // The AID is stored without checks; a null or odd-length value only fails later, when a
        // SELECT is built from it.
        tempAid = aid;
        seService = new SeService(serviceForBank);

    }

    /**
     * 写记录操作
     * @param aid            AID
     * @param recordData     电影票记录数据（十六进制字符串）
     * @param keyLevel3      3级密钥
     * @param recordFlag     记录号
     * @return true：写非接触式电影票记录成功；false：写非接触式电影票记录失败
     * @throws Exception 例外状态标识
     */
    public boolean insert(String aid, String recordData, String keyLevel3, int recordFlag) throws Exception {
        try {
            // Authentication must succeed before the write; a reply other than 9000 returns false
            // and nothing is written.
            byte[] dataEnc = verify(keyLevel3);
            boolean result = exterAuth(dataEnc);
            if (!result) {
                return false;
            }
            // 插入/追加记录
            byte[] records = ElecTicketApdu.hexStringToByteArray(recordData);
            byte[] insertRecord = ElecTicketApdu.insertRecord(records, recordFlag);
            byte[] insertRecordResp = seService.sendApdu(insertRecord);
            Log.v("insertRecordResp----->>", ElecTicketApdu.byteArrayToHexString(insertRecordResp));
            // Success only when the whole response is exactly the status word 9000; any other
            // status or extra data falls through to false.
            if ("9000".equals(ElecTicketApdu.byteArrayToHexString(insertRecordResp))) {
                return true;
            }
        } catch (Exception e) {
            // Any failure, including a null record from bad hex, is logged and returned as false,
            // not thrown.
            Log.v("写电影票记录失败：", String.valueOf(e.getMessage()));
            return false;
        } finally {
            // The channel is closed on every path, success included.
            seService.closeSEChannel();
        }
        return false;
    }

    /**
     * 读取单条电影票记录
     * @param recordNo 指定读取第几条记录
     * @return 记录数据的十六进制字符串（含状态字）
     * @throws Exception 例外状态标识
     */
    public String readRecord(int recordNo) throws Exception {
        try {
            // Only records 1 to 5 are read; other numbers return a text message instead of hex.
            if (recordNo > 5 || recordNo < 1) {
                return "记录号不存在";
            }
            byte[] aids = ElecTicketApdu.hexStringToByteArray(tempAid);
            byte[] select = ElecTicketApdu.select(aids);
            // The SELECT reply is only logged, not checked, so the read is sent either way.
            byte[] selectResp = seService.sendApdu(select);
            Log.v("selectResp----->>", ElecTicketApdu.byteArrayToHexString(selectResp));
            byte[] readRecord = ElecTicketApdu.readRecord(recordNo);
            byte[] recordResp = seService.sendApdu(readRecord);
            Log.v("recordResp----->>", ElecTicketApdu.byteArrayToHexString(recordResp));
            // The returned hex includes the trailing two-byte status word, such as the record data
            // followed by 9000.
            return ElecTicketApdu.byteArrayToHexString(recordResp);
        } finally {
            seService.closeSEChannel();
        }
    }

    /**
     * 读取电影票记录
     * @return 电影票记录数据
     * @throws Exception 例外状态标识
     */
    public String[] getRecord() throws Exception {
        try {
            // Slot i-1 holds record i, each stored with its status word appended.
            String[] records = new String[5];
            byte[] aids = ElecTicketApdu.hexStringToByteArray(tempAid);
            byte[] select = ElecTicketApdu.select(aids);
            byte[] selectResp = seService.sendApdu(select);
            Log.v("selectResp----->>", ElecTicketApdu.byteArrayToHexString(selectResp));
            for (int i = 1; i < 6; i++) {
                byte[] readRecord = ElecTicketApdu.readRecord(i);
                byte[] recordResp = seService.sendApdu(readRecord);
                records[i - 1] = ElecTicketApdu.byteArrayToHexString(recordResp);
                Log.v("recordResp----->>", records[i - 1]);
            }
            return records;
        } finally {
            seService.closeSEChannel();
        }
    }

    /**
     * 遍历所有记录返回一条有效记录,索引从1开始
     * @return 索引
     * @throws Exception 例外状态标识
     */
    private int readRecord() throws Exception{
        // Returns the first record number from 1 to 5 whose first byte is 0x00 or 0x31, or 0 if
        // none matches.
        int i;
        for (i = 1; i < 6; i++) {
            byte[] readRecord = ElecTicketApdu.readRecord(i);
            byte[] recordResp = seService.sendApdu(readRecord);
            String recordStr = ElecTicketApdu.byteArrayToHexString(recordResp);
            // Dropping the last four hex characters removes the status word from the logged text
            // only.
            Log.v("recordResp----->",recordStr.substring(0, recordStr.length() - 4));
            byte[] recordBytes = ElecTicketApdu.hexStringToByteArray(recordStr);
            // 0x00
            if(recordBytes[0] == 0) {
                return i;
            }
            // 0x31 = 1
            if(recordBytes[0] == 49) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 获取SE卡号
     * @return SE卡号
     * @throws Exception 例外状态标识
     */
    private String readSerino() throws Exception{
        byte[] readSerino = ElecTicketApdu.readSerino();
        byte[] serinoResp = seService.sendApdu(readSerino);
        String serino = ElecTicketApdu.byteArrayToHexString(serinoResp);
        // Keeps the first 32 hex characters, which are the 16 requested bytes without the status
        // word; a shorter reply makes substring throw.
        return serino.substring(0, 32);
    }

    /**
     * 密钥验证
     * @param key 3级密钥
     * @return 加密后的随机数
     * @throws Exception 例外状态标识
     */
    private byte[] verify(String key) throws Exception {
        // The reply holds 8 random bytes plus a status word, so 10 bytes become 20 hex characters,
        // and the first 16 characters give back the 8-byte challenge.
        byte[] random = getRandom();
        String randomHex = ElecTicketApdu.byteArrayToHexString(random);
        byte[] byteRandom = ElecTicketApdu.hexStringToByteArray(randomHex.substring(0, 16));
        Log.v("randomResp----->>", ElecTicketApdu.byteArrayToHexString(byteRandom));
        // The hex-decoded level-3 key and the challenge go to DisperKey.des3_ECB_encryption, and
        // exterAuth sends its result.
        return DisperKey.des3_ECB_encryption(ElecTicketApdu.hexStringToByteArray(key), byteRandom);
    }

    private byte[] getRandom() throws Exception {
        byte[] getRandom = ElecTicketApdu.genRandom((byte) 8);
        return seService.sendApdu(getRandom);
    }

    private boolean exterAuth(byte[] dataEnc) throws Exception {
        byte[] exterAuth = ElecTicketApdu.exterAuth(dataEnc);
        byte[] respData = seService.sendApdu(exterAuth);
        Log.v("exterAuth----->>", ElecTicketApdu.byteArrayToHexString(respData));
        // Any response other than exactly 9000 counts as a failed key check.
        if (!"9000".equals(ElecTicketApdu.byteArrayToHexString(respData))) {
            // 密钥验证失败
            return false;
        }
        return true;
    }

    /**
     * 关闭通道
     */
    public void logout() {
        seService.closeSEChannel();
    }

    /**
     * 通过2级密钥生成3级密钥
     * @param keyLevel2 2级密钥
     * @return 3级密钥
     * @throws Exception 例外状态标识
     */
    public String getKeyLevel3(String keyLevel2) throws Exception {
        // Opens the channel to the stored AID and, unlike the other public methods, leaves it open
        // for the following calls.
        boolean openChannelResult = seService.openSEChannel(tempAid);
        if (!openChannelResult) {
            throw new Exception("打开SE通道失败");
        }
        // 获取SE卡号
        String serino = readSerino();
        Log.v("seriNo----->>", serino);
        // The decoded level-2 key and the 32-character serial go to
        // DisperKey.disperKeyBySoftAlgorithm; the result comes back as uppercase hex, the form
        // insert takes as keyLevel3.
        byte[] level3Key = DisperKey.disperKeyBySoftAlgorithm(ElecTicketApdu.hexStringToByteArray(keyLevel2),
                serino);
        return ElecTicketApdu.byteArrayToHexString(level3Key);
    }
}
