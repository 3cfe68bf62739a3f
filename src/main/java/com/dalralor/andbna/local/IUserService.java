/*
 * Defines a Binder interface with one remote call that sends a nullable command string and gets a
 * nullable string back. A client turns an IBinder into an IUserService with asInterface, and Proxy
 * writes the token and argument into a parcel. Stub checks the token, reads the argument, runs
 * exec and writes the reply.
 */
package com.dalralor.andbna.local;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IUserService extends IInterface
{
  String DESCRIPTOR = "com.dalralor.andbna.local.IUserService";

  String exec(@Nullable String cmd) throws RemoteException;

  abstract class Stub extends Binder implements IUserService {
    static final int TRANSACTION_exec = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    @Nullable
    public static IUserService asInterface(@Nullable IBinder binder) {
      if (binder == null) return null;
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      // A binder from the same process yields the Stub itself, so calls skip parceling.
      if (local instanceof IUserService service) return service;
      return new Proxy(binder);
    }

    @Override
    public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        // The token must equal the one Proxy writes, so both sides need the same DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == TRANSACTION_exec) {
        String _res = this.exec(data.readString());
        // The reply order, status then string, must match the Proxy's readException then
        // readString.
        reply.writeNoException();
        reply.writeString(_res);
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    @Nullable
    @Override
    public IBinder asBinder() {
      return this;
    }

    private static final class Proxy implements IUserService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Nullable
      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @NonNull
      public final String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Nullable
      @Override
      public String exec(@Nullable String cmd) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(cmd);
          // Flags of 0 make a blocking call that waits for the remote reply.
          mRemote.transact(TRANSACTION_exec, data, reply, 0);
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  class Default implements IUserService {
    @Nullable
    @Override
    public String exec(@Nullable String cmd) throws RemoteException {
      // Returns null for every command.
      return null;
    }

    @Nullable
    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
