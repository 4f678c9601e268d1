package com.mivarex.bssfkeeper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBmsRegister extends IInterface {
   String DESCRIPTOR = "com.mivarex.bssfkeeper.IBmsRegister";

   void bmsAddService(String name, IBinder service) throws RemoteException;

   IBinder bmsCheckService(String name) throws RemoteException;

   void bmsExec(String arg1, String arg2, String arg3) throws RemoteException;

   int[] bmsGetActiveSubscriptionIdList() throws RemoteException;

   byte[] bmsGetData(String key, int first, int second) throws RemoteException;

   String bmsGetDeviceId() throws RemoteException;

   byte[] bmsGetElem(String first, String second) throws RemoteException;

   String bmsGetImeiBySlot(int slot) throws RemoteException;

   String bmsGetLine1Number(int subId) throws RemoteException;

   String bmsGetMEID() throws RemoteException;

   String bmsGetOaid() throws RemoteException;

   String bmsGetSimSerialNumber(int subId) throws RemoteException;

   String bmsGetSubscriberId(int subId) throws RemoteException;

   boolean bmsPutSystemDataStringFile(String fileName, String content) throws RemoteException;

   String bmsReadFile(String path, String arg) throws RemoteException;

   String bmsReadSystemDataStringFile(String fileName) throws RemoteException;

   int bmsSetPermissions(String path, int mode, int uid, int gid) throws RemoteException;

   void bmsSetProperty(String key, String value) throws RemoteException;

   void registerListener(String name, IBmsListener listener) throws RemoteException;

   void unregisterListener(IBmsListener listener) throws RemoteException;

   public abstract static class Stub extends Binder implements IBmsRegister {
      static final int TRANSACTION_bmsAddService = 19;
      static final int TRANSACTION_bmsCheckService = 20;
      static final int TRANSACTION_bmsExec = 3;
      static final int TRANSACTION_bmsGetActiveSubscriptionIdList = 11;
      static final int TRANSACTION_bmsGetData = 16;
      static final int TRANSACTION_bmsGetDeviceId = 5;
      static final int TRANSACTION_bmsGetElem = 14;
      static final int TRANSACTION_bmsGetImeiBySlot = 7;
      static final int TRANSACTION_bmsGetLine1Number = 10;
      static final int TRANSACTION_bmsGetMEID = 6;
      static final int TRANSACTION_bmsGetOaid = 12;
      static final int TRANSACTION_bmsGetSimSerialNumber = 8;
      static final int TRANSACTION_bmsGetSubscriberId = 9;
      static final int TRANSACTION_bmsPutSystemDataStringFile = 17;
      static final int TRANSACTION_bmsReadFile = 15;
      static final int TRANSACTION_bmsReadSystemDataStringFile = 18;
      static final int TRANSACTION_bmsSetPermissions = 13;
      static final int TRANSACTION_bmsSetProperty = 4;
      static final int TRANSACTION_registerListener = 1;
      static final int TRANSACTION_unregisterListener = 2;

      public Stub() {
         this.attachInterface(this, "com.mivarex.bssfkeeper.IBmsRegister");
      }

      public static IBmsRegister asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.mivarex.bssfkeeper.IBmsRegister");
            return (IBmsRegister)(localInterface != null && localInterface instanceof IBmsRegister ? (IBmsRegister)localInterface : new Proxy(binder));
         }
      }

      public static IBmsRegister getDefaultImpl() {
         return IBmsRegister.Stub.Proxy.sDefaultImpl;
      }

      public static boolean setDefaultImpl(IBmsRegister impl) {
         if (IBmsRegister.Stub.Proxy.sDefaultImpl == null) {
            if (impl != null) {
               IBmsRegister.Stub.Proxy.sDefaultImpl = impl;
               return true;
            }
         } else {
            throw new IllegalStateException("setDefaultImpl() called twice");
         }

         return false;
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";
         if (code != INTERFACE_TRANSACTION) {
            byte[] bytes;
            int intResult;
            String result;
            IBinder binder;
            switch(code) {
            case 1:
               data.enforceInterface(descriptor);
               this.registerListener(data.readString(), IBmsListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case 2:
               data.enforceInterface(descriptor);
               this.unregisterListener(IBmsListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case 3:
               data.enforceInterface(descriptor);
               this.bmsExec(data.readString(), data.readString(), data.readString());
               reply.writeNoException();
               return true;
            case 4:
               data.enforceInterface(descriptor);
               this.bmsSetProperty(data.readString(), data.readString());
               reply.writeNoException();
               return true;
            case 5:
               data.enforceInterface(descriptor);
               result = this.bmsGetDeviceId();
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 6:
               data.enforceInterface(descriptor);
               result = this.bmsGetMEID();
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 7:
               data.enforceInterface(descriptor);
               result = this.bmsGetImeiBySlot(data.readInt());
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 8:
               data.enforceInterface(descriptor);
               result = this.bmsGetSimSerialNumber(data.readInt());
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 9:
               data.enforceInterface(descriptor);
               result = this.bmsGetSubscriberId(data.readInt());
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 10:
               data.enforceInterface(descriptor);
               result = this.bmsGetLine1Number(data.readInt());
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 11:
               data.enforceInterface(descriptor);
               int[] subIds = this.bmsGetActiveSubscriptionIdList();
               reply.writeNoException();
               reply.writeIntArray(subIds);
               return true;
            case 12:
               data.enforceInterface(descriptor);
               result = this.bmsGetOaid();
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 13:
               data.enforceInterface(descriptor);
               intResult = this.bmsSetPermissions(data.readString(), data.readInt(), data.readInt(), data.readInt());
               reply.writeNoException();
               reply.writeInt(intResult);
               return true;
            case 14:
               data.enforceInterface(descriptor);
               bytes = this.bmsGetElem(data.readString(), data.readString());
               reply.writeNoException();
               reply.writeByteArray(bytes);
               return true;
            case 15:
               data.enforceInterface(descriptor);
               result = this.bmsReadFile(data.readString(), data.readString());
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 16:
               data.enforceInterface(descriptor);
               bytes = this.bmsGetData(data.readString(), data.readInt(), data.readInt());
               reply.writeNoException();
               reply.writeByteArray(bytes);
               return true;
            case 17:
               data.enforceInterface(descriptor);
               intResult = this.bmsPutSystemDataStringFile(data.readString(), data.readString()) ? 1 : 0;
               reply.writeNoException();
               reply.writeInt(intResult);
               return true;
            case 18:
               data.enforceInterface(descriptor);
               result = this.bmsReadSystemDataStringFile(data.readString());
               reply.writeNoException();
               reply.writeString(result);
               return true;
            case 19:
               data.enforceInterface(descriptor);
               this.bmsAddService(data.readString(), data.readStrongBinder());
               reply.writeNoException();
               return true;
            case 20:
               data.enforceInterface(descriptor);
               binder = this.bmsCheckService(data.readString());
               reply.writeNoException();
               reply.writeStrongBinder(binder);
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
            }
         } else {
            reply.writeString(descriptor);
            return true;
         }
      }

      private static class Proxy implements IBmsRegister {
         public static IBmsRegister sDefaultImpl;
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void bmsAddService(String name, IBinder service) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(descriptor);
               data.writeString(name);
               data.writeStrongBinder(service);
               IBinder remote = this.mRemote;
               boolean transacted = remote.transact(19, data, reply, 0);
               IBmsRegister defaultImpl;
               if (!transacted && IBmsRegister.Stub.getDefaultImpl() != null) {
                  defaultImpl = IBmsRegister.Stub.getDefaultImpl();
                  defaultImpl.bmsAddService(name, service);
               } else {
                  reply.readException();
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public IBinder bmsCheckService(String name) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(descriptor);
               data.writeString(name);
               boolean transacted = this.mRemote.transact(20, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  IBinder binder = reply.readStrongBinder();
                  return binder;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               IBinder binder = defaultImpl.bmsCheckService(name);
               return binder;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public void bmsExec(String arg1, String arg2, String arg3) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(descriptor);
               data.writeString(arg1);
               data.writeString(arg2);
               data.writeString(arg3);
               IBinder remote = this.mRemote;
               boolean transacted = remote.transact(3, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  return;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               defaultImpl.bmsExec(arg1, arg2, arg3);
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public int[] bmsGetActiveSubscriptionIdList() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.mivarex.bssfkeeper.IBmsRegister");
               boolean transacted = this.mRemote.transact(11, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  int[] subIds = reply.createIntArray();
                  return subIds;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               int[] subIds = defaultImpl.bmsGetActiveSubscriptionIdList();
               return subIds;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public byte[] bmsGetData(String key, int first, int second) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.mivarex.bssfkeeper.IBmsRegister");
               data.writeString(key);
               data.writeInt(first);
               data.writeInt(second);
               boolean transacted = this.mRemote.transact(16, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  byte[] bytes = reply.createByteArray();
                  return bytes;
               } else {
                  IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
                  byte[] bytes = defaultImpl.bmsGetData(key, first, second);
                  return bytes;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsGetDeviceId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               boolean transacted = this.mRemote.transact(5, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsGetDeviceId();
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public byte[] bmsGetElem(String first, String second) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.mivarex.bssfkeeper.IBmsRegister");
               data.writeString(first);
               data.writeString(second);
               boolean transacted = this.mRemote.transact(14, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  byte[] bytes = reply.createByteArray();
                  return bytes;
               } else {
                  IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
                  byte[] bytes = defaultImpl.bmsGetElem(first, second);
                  return bytes;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsGetImeiBySlot(int slot) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               data.writeInt(slot);
               boolean transacted = this.mRemote.transact(7, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsGetImeiBySlot(slot);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsGetLine1Number(int subId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               data.writeInt(subId);
               boolean transacted = this.mRemote.transact(10, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsGetLine1Number(subId);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsGetMEID() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               boolean transacted = this.mRemote.transact(6, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsGetMEID();
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsGetOaid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               boolean transacted = this.mRemote.transact(12, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsGetOaid();
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsGetSimSerialNumber(int subId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               data.writeInt(subId);
               boolean transacted = this.mRemote.transact(8, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsGetSimSerialNumber(subId);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsGetSubscriberId(int subId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               data.writeInt(subId);
               boolean transacted = this.mRemote.transact(9, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsGetSubscriberId(subId);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String getInterfaceDescriptor() {
            return "com.mivarex.bssfkeeper.IBmsRegister";
         }

         public boolean bmsPutSystemDataStringFile(String fileName, String content) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";
            boolean success = false;

            try {
               data.writeInterfaceToken(descriptor);
               data.writeString(fileName);
               data.writeString(content);
               IBinder remote = this.mRemote;
               boolean transacted = remote.transact(17, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  if (reply.readInt() != 0) {
                     success = true;
                  }

                  return success;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               boolean result = defaultImpl.bmsPutSystemDataStringFile(fileName, content);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsReadFile(String path, String arg) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               data.writeString(path);
               data.writeString(arg);
               boolean transacted = this.mRemote.transact(15, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  String content = reply.readString();
                  return content;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsReadFile(path, arg);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String bmsReadSystemDataStringFile(String fileName) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(result);
               data.writeString(fileName);
               boolean transacted = this.mRemote.transact(18, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               result = defaultImpl.bmsReadSystemDataStringFile(fileName);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public void bmsSetProperty(String key, String value) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(descriptor);
               data.writeString(key);
               data.writeString(value);
               IBinder remote = this.mRemote;
               boolean transacted = remote.transact(4, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  return;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               defaultImpl.bmsSetProperty(key, value);
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public int bmsSetPermissions(String path, int mode, int uid, int gid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(descriptor);
               data.writeString(path);
               data.writeInt(mode);
               data.writeInt(uid);
               data.writeInt(gid);
               boolean transacted = this.mRemote.transact(13, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  int result = reply.readInt();
                  return result;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               int result = defaultImpl.bmsSetPermissions(path, mode, uid, gid);
               return result;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public void registerListener(String name, IBmsListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(descriptor);
               data.writeString(name);
               IBinder binder = null;
               if (listener != null) {
                  binder = listener.asBinder();
               }

               data.writeStrongBinder(binder);
               IBinder remote = this.mRemote;
               boolean transacted = remote.transact(1, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  return;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               defaultImpl.registerListener(name, listener);
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void unregisterListener(IBmsListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String descriptor = "com.mivarex.bssfkeeper.IBmsRegister";

            try {
               data.writeInterfaceToken(descriptor);
               IBinder binder = null;
               if (listener != null) {
                  binder = listener.asBinder();
               }

               data.writeStrongBinder(binder);
               IBinder remote = this.mRemote;
               boolean transacted = remote.transact(2, data, reply, 0);
               if (transacted || IBmsRegister.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  return;
               }

               IBmsRegister defaultImpl = IBmsRegister.Stub.getDefaultImpl();
               defaultImpl.unregisterListener(listener);
            } finally {
               reply.recycle();
               data.recycle();
            }

         }
      }
   }

   public static class Default implements IBmsRegister {
      public IBinder asBinder() {
         return null;
      }

      public void bmsAddService(String name, IBinder service) throws RemoteException {
      }

      public IBinder bmsCheckService(String name) throws RemoteException {
         return null;
      }

      public void bmsExec(String arg1, String arg2, String arg3) throws RemoteException {
      }

      public int[] bmsGetActiveSubscriptionIdList() throws RemoteException {
         return null;
      }

      public byte[] bmsGetData(String key, int first, int second) throws RemoteException {
         return null;
      }

      public String bmsGetDeviceId() throws RemoteException {
         return null;
      }

      public byte[] bmsGetElem(String first, String second) throws RemoteException {
         return null;
      }

      public String bmsGetImeiBySlot(int slot) throws RemoteException {
         return null;
      }

      public String bmsGetLine1Number(int subId) throws RemoteException {
         return null;
      }

      public String bmsGetMEID() throws RemoteException {
         return null;
      }

      public String bmsGetOaid() throws RemoteException {
         return null;
      }

      public String bmsGetSimSerialNumber(int subId) throws RemoteException {
         return null;
      }

      public String bmsGetSubscriberId(int subId) throws RemoteException {
         return null;
      }

      public boolean bmsPutSystemDataStringFile(String fileName, String content) throws RemoteException {
         return false;
      }

      public String bmsReadFile(String path, String arg) throws RemoteException {
         return null;
      }

      public String bmsReadSystemDataStringFile(String fileName) throws RemoteException {
         return null;
      }

      public int bmsSetPermissions(String path, int mode, int uid, int gid) throws RemoteException {
         return 0;
      }

      public void bmsSetProperty(String key, String value) throws RemoteException {
      }

      public void registerListener(String name, IBmsListener listener) throws RemoteException {
      }

      public void unregisterListener(IBmsListener listener) throws RemoteException {
      }
   }
}
