// Stand-in for the Bluetooth thermometer SDK's meter connection, written from this app's callers.
// It reaches no radio: the meter it finds, links to and reads is SimulatedThermometer.
package com.taidoc.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.interfaces.CharacteristicChangedInterface;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * States: 0 idle, 1 listening, 3 connected, 4 connected by a classic listen. State messages go to
 * the handler given at creation as what 1 with arg1 4 (classic meter connected while listening)
 * or 6 (LE meter of the paired list found while LE listening). Listener and notification calls
 * are posted to the main looper.
 */
public class AndroidBluetoothConnection {

    public interface LeConnectedListener {
        void onConnectionTimeout();

        void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);

        void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    static final UUID TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private final Handler mStateHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mPairedAddresses = new HashSet<>();
    private final LinkedList<Integer> mIncoming = new LinkedList<>();
    private volatile int mState;
    private volatile String mAddress;
    private volatile String mName;
    private boolean mListening;
    private boolean mLeListening;
    // Set when an LE listen reported the meter; the LeConnect that follows gets its first notification.
    private boolean mLeFound;
    private BluetoothGatt mGatt;
    private volatile LeConnectedListener mLeConnectedListener;
    private volatile CharacteristicChangedInterface mCharacteristicChangedHandler;

    public AndroidBluetoothConnection(Handler handler) {
        mStateHandler = handler;
        SimulatedThermometer.attach(this);
    }

    public synchronized void listen() {
        mListening = true;
        if (mState == 0) {
            mState = 1;
        }
        postMeterCheck();
    }

    public synchronized void LeListen() {
        mLeListening = true;
        if (mState == 0) {
            mState = 1;
        }
        postMeterCheck();
    }

    public synchronized void connect(BluetoothDevice device) {
        if (SimulatedThermometer.reachable(device.getAddress())) {
            mAddress = device.getAddress();
            mName = SimulatedThermometer.getName();
            mState = 3;
        }
    }

    public void LeConnect(Context context, BluetoothDevice device) {
        final BluetoothGatt gatt;
        synchronized (this) {
            if (!SimulatedThermometer.reachable(device.getAddress())) {
                mMainHandler.post(() -> {
                    if (mLeConnectedListener != null) {
                        mLeConnectedListener.onConnectionTimeout();
                    }
                });
                return;
            }
            mGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            });
            mAddress = device.getAddress();
            mName = SimulatedThermometer.getName();
            mState = 3;
            gatt = mLeFound ? mGatt : null;
            mLeFound = false;
        }
        if (gatt != null) {
            // The meter's first notification says it is ready: its battery level, empty if unknown.
            int battery = SimulatedThermometer.getBattery();
            notifyCharacteristic(gatt, BATTERY_LEVEL, battery < 0 ? new byte[0] : new byte[]{(byte) battery}, true);
        }
    }

    /** The stand-in's LE link is ready as soon as LeConnect returns, so nothing is left to do. */
    public void LeConnected(BluetoothDevice device) {
    }

    public synchronized void disconnect() {
        mListening = false;
        mState = 0;
    }

    public synchronized void LeDisconnect() {
        mLeListening = false;
        mLeFound = false;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        mState = 0;
    }

    public boolean isConnected() {
        return mState == 3 || mState == 4;
    }

    public int getState() {
        return mState;
    }

    public String getConnectedDeviceAddress() {
        return mAddress;
    }

    public String getConnectedDeviceName() {
        return mName;
    }

    /** The addresses of the LE meters that LeListen reports; an empty map clears them. */
    public synchronized void updatePairedList(Map<String, String> keyToAddress, int count) {
        mPairedAddresses.clear();
        for (String address : keyToAddress.values()) {
            mPairedAddresses.add(address.toUpperCase(Locale.US));
        }
        postMeterCheck();
    }

    public void canScanV3KNV(boolean canScan) {
    }

    public void setNotifyForOtherService(boolean notify) {
    }

    public void setLeConnectedListener(LeConnectedListener listener) {
        mLeConnectedListener = listener;
    }

    public void setCharacteristicChangedHandler(CharacteristicChangedInterface handler) {
        mCharacteristicChangedHandler = handler;
    }

    public CharacteristicChangedInterface getCharacteristicChangedHandler() {
        return mCharacteristicChangedHandler;
    }

    /** Reads n values (0..255) the meter sent; CommunicationTimeoutException if it sent fewer. */
    public int[] receive(int n) {
        synchronized (mIncoming) {
            if (mIncoming.size() < n) {
                throw new CommunicationTimeoutException();
            }
            int[] values = new int[n];
            for (int i = 0; i < n; i++) {
                values[i] = mIncoming.removeFirst();
            }
            return values;
        }
    }

    /** The meter's side: values it sends over the link, read by receive; clear drops unread ones. */
    void deliver(int[] values, boolean clear) {
        synchronized (mIncoming) {
            if (clear) {
                mIncoming.clear();
            }
            for (int value : values) {
                mIncoming.add(value);
            }
        }
    }

    /** The meter's side: a GATT notification, sent only over an LE link. */
    void notifyMeter(UUID uuid, byte[] value) {
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = mState == 3 ? mGatt : null;
        }
        if (gatt != null) {
            notifyCharacteristic(gatt, uuid, value, false);
        }
    }

    /** The meter's side: it went out of range, which drops an LE link. */
    void meterLost() {
        final BluetoothGatt gatt;
        synchronized (this) {
            gatt = mGatt;
        }
        if (gatt != null) {
            mMainHandler.post(() -> {
                if (mLeConnectedListener != null) {
                    mLeConnectedListener.onConnectionStateChange_Disconnect(gatt, 0,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    void postMeterCheck() {
        mMainHandler.post(this::checkMeter);
    }

    /** Reports the meter once when it advertises in range while this connection listens for it. */
    private void checkMeter() {
        int arg1;
        synchronized (this) {
            if (!(mListening || mLeListening) || !SimulatedThermometer.takeAdvertisement(mPairedAddresses)) {
                return;
            }
            mAddress = SimulatedThermometer.getAddress();
            mName = SimulatedThermometer.getName();
            if (mLeListening) {
                mLeListening = false;
                mLeFound = true;
                arg1 = 6;
            } else {
                mListening = false;
                mState = 4;
                arg1 = 4;
            }
        }
        mStateHandler.obtainMessage(1, arg1, 0).sendToTarget();
    }

    private void notifyCharacteristic(final BluetoothGatt gatt, UUID uuid, byte[] value, final boolean first) {
        final BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        mMainHandler.post(() -> {
            LeConnectedListener listener = mLeConnectedListener;
            if (first && listener != null) {
                listener.onCharacteristicChanged_Notify(gatt, characteristic);
            }
            CharacteristicChangedInterface handler = mCharacteristicChangedHandler;
            if (handler != null) {
                handler.onCharacteristicChanged(gatt, characteristic);
            }
            if (listener != null) {
                listener.onCharacteristicChanged(gatt, characteristic);
            }
        });
    }
}
