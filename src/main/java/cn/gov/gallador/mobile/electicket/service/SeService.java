/*
 * Wraps an IServiceForBank instance and passes channel and APDU calls through to it, adding
 * logging. openSEChannel and sendApdu let RemoteException reach the caller. closeSEChannel and
 * isOpend catch it and only log it, so a failed close never reaches callers and a failed status
 * query reads as false.
 */
package cn.gov.gallador.mobile.electicket.service;

import android.os.RemoteException;
import android.util.Log;

import cn.gov.gallador.tsm.client.mobile.android.bank.service.IServiceForBank;

/**
 * 对核心接口的封装
 */
public class SeService {

    /**
     * 定义接口对象
     */
    IServiceForBank iServiceForBank = null;

    /**
     * SeService构造方法
     *
     * @param serviceForBank 接口对象
     */
    public SeService(IServiceForBank serviceForBank) {
        iServiceForBank = serviceForBank;
    }

    /**
     * 打开SE通道
     *
     * @param aid 应用AID
     * @return 是否打开成功
     * @throws RemoteException 远程调用异常
     */
    public boolean openSEChannel(String aid) throws RemoteException {
        // Any non-empty reply counts as opened, whatever its content; an AID that is not valid hex
        // reaches the remote call as null.
        byte[] returnMsg = iServiceForBank.openSEChannel(ElecTicketApdu.hexStringToByteArray(aid));
        if (returnMsg == null || returnMsg.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 关闭SE通道
     */
    public void closeSEChannel() {
        Log.v("closeSEChannel", "关闭SE通道");
        boolean closeFlag = false;
        try {
            // The returned flag is only logged; callers get no result from this method.
            closeFlag = iServiceForBank.closeSEChannel();
            if (closeFlag) {
                Log.v("closeSEChannel", "关闭SE通道成功");
            } else {
                Log.v("closeSEChannel", "关闭SE通道失败");
            }
        } catch (NumberFormatException e) {
            Log.e("closeSEChannel", "关闭SE通道失败", e);
        } catch (RemoteException e) {
            Log.e("closeSEChannel", "关闭SE通道失败", e);
        }
    }

    /**
     * 判断SE通道是否打开
     *
     * @return 通道是否处于打开状态
     */
    public boolean isOpend() {
        Log.v("isOpend", "判断SE通道是否打开");
        boolean isOpenFlag = false;
        try {
            isOpenFlag = iServiceForBank.isSEConnected();
            if (isOpenFlag) {
                Log.v("isOpend", "SE通道处于打开状态");
            } else {
                Log.v("isOpend", "SE通道处于关闭状态");
            }
        } catch (RemoteException e) {
            Log.e("isOpend", "判断SE通道是否打开失败", e);
            // A remote failure is reported as a closed channel.
            isOpenFlag = false;
        }
        return isOpenFlag;
    }

    /**
     * 发送APDU命令
     *
     * @param apdu APDU指令
     * @return 相应的数据
     * @throws RemoteException 远程调用异常
     */
    public byte[] sendApdu(byte[] apdu) throws RemoteException {
        // Passes the command on unchanged and returns the raw response, status word included.
        return iServiceForBank.sendAPDU(apdu);
    }
}
