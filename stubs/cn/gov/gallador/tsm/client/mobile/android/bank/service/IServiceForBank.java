/*
 * Stand-in for the interface of the phone's TSM client service, which the app binds and
 * hands to the library. Only the members that the library calls.
 */
package cn.gov.gallador.tsm.client.mobile.android.bank.service;

import android.os.RemoteException;

public interface IServiceForBank {
    byte[] openSEChannel(byte[] aid) throws RemoteException;

    boolean closeSEChannel() throws RemoteException;

    boolean isSEConnected() throws RemoteException;

    byte[] sendAPDU(byte[] apdu) throws RemoteException;
}
