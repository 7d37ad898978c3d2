/*
 * Reads typed flag values by name and source, each getter taking a default value. init takes an
 * IObjectWrapper. Every call may throw RemoteException.
 */
package flags;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Interface to the Flag system
 */
public interface IFlagProvider extends IInterface {

    void init(IObjectWrapper obj) throws RemoteException;

    boolean getBooleanFlagValue(String name, boolean defaultValue, int source) throws RemoteException;

    int getIntFlagValue(String name, int defaultValue, int source) throws RemoteException;

    long getLongFlagValue(String name, long defaultValue, int source) throws RemoteException;

    String getStringFlagValue(String name, String defaultValue, int source) throws RemoteException;

}
