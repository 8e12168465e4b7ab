/*
 * Defines a one-method Binder interface through which a client hands this process an IBinder.
 * RemoteNotificationStub is the receiving side: it unpacks incoming transactions and calls
 * setBinder on its subclass. Its nested proxy packs the same call into a Parcel for a binder in
 * another process. Both sides must write and read the interface token and then the binder, in that
 * order, under the same transaction code.
 */
package com.belrazo.binder.service;

public interface IRemoteNotificationService extends android.os.IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class RemoteNotificationStub extends android.os.Binder
			implements IRemoteNotificationService {
		private static final java.lang.String DESCRIPTOR = "com.belrazo.binder.service.IRemoteNotificationService";

		/** Construct the stub at attach it to the interface. */
		public RemoteNotificationStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IRemoteNotificationService interface,
		 * generating a proxy if needed.
		 */
		public static IRemoteNotificationService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder living in this process returns its own object, so calls skip parceling; any
			// other binder is wrapped in a proxy.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteNotificationService))) {
				return ((IRemoteNotificationService) iin);
			}
			return new RemoteNotificationProxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
				int flags) throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setBinder: {
				// Rejects a parcel whose interface token does not match DESCRIPTOR, which the
				// proxy writes first.
				data.enforceInterface(DESCRIPTOR);
				android.os.IBinder _arg0;
				_arg0 = data.readStrongBinder();
				this.setBinder(_arg0);
				reply.writeNoException();
				return true;
			}

			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class RemoteNotificationProxy implements IRemoteNotificationService {

			private android.os.IBinder remote;

			RemoteNotificationProxy(android.os.IBinder remote) {
				this.remote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return remote;
			}

			@Override
			public void setBinder(android.os.IBinder binder) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(binder);
					remote.transact(TRANSACTION_setBinder, _data, _reply, 0);
					// Rethrows here any exception the stub side reported in the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		/**
		 * FIRST_CALL_TRANSACTION plus zero; the stub's switch and the proxy's transact must use
		 * this same code.
		 */
		static final int TRANSACTION_setBinder = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void setBinder(android.os.IBinder binder) throws android.os.RemoteException;
}
