package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

  protected RemoteStub(String descriptor) {
    // Lets same-process lookups by this descriptor return this object directly.
    attachInterface(this, descriptor);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    boolean ret = false;
    // Codes above IBinder.LAST_CALL_TRANSACTION take Binder's default handling; user codes need
    // a matching interface token or enforceInterface throws.
    if (code > IBinder.LAST_CALL_TRANSACTION) ret = super.onTransact(code, data, reply, flags);
     else data.enforceInterface(getInterfaceDescriptor());
    return ret || handleTransact(code, data, reply, flags);
  }

  // Subclasses override this to handle their own calls
  protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    throw null;
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

}
