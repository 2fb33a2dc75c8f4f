package com.billing.sms.order.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing SDK's order store: keeps each product's order in a record store of its
 * own, so that an order half sent goes on where it stopped.
 */
public final class OrderStore {
    private static String storeName(String appId, String channelId, String spCode, String serviceCode, int price) {
        return "order" + appId + channelId + spCode + serviceCode + "_" + price;
    }

    /**
     * The saved order, or null when there is none.
     */
    public static OrderState load(String appId, String channelId, String spCode, String serviceCode, int price) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(appId, channelId, spCode, serviceCode, price), false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            OrderState order = new OrderState();
            order.confirmMode = in.readBoolean();
            order.freeSmsNumber = readText(in);
            order.freeSmsContent = readText(in);
            order.freeSmsTime = in.readLong();
            order.paidSmsNumber = readText(in);
            order.paidSmsContent = readText(in);
            order.paidSmsCount = in.readInt();
            order.smsPrice = in.readInt();
            order.paidAmount = in.readInt();
            order.sentCount = in.readInt();
            order.notice = readText(in);
            return order;
        } catch (Exception e) {
            return null;
        }
    }

    public static void save(OrderState order, String appId, String channelId, String spCode, String serviceCode, int price) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(order.confirmMode);
            writeText(out, order.freeSmsNumber);
            writeText(out, order.freeSmsContent);
            out.writeLong(order.freeSmsTime);
            writeText(out, order.paidSmsNumber);
            writeText(out, order.paidSmsContent);
            out.writeInt(order.paidSmsCount);
            out.writeInt(order.smsPrice);
            out.writeInt(order.paidAmount);
            out.writeInt(order.sentCount);
            writeText(out, order.notice);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName(appId, channelId, spCode, serviceCode, price), true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeText(DataOutputStream out, String text) throws java.io.IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readText(DataInputStream in) throws java.io.IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
