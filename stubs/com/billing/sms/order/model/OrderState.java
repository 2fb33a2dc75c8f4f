package com.billing.sms.order.model;

/**
 * Stand-in for the billing SDK's order: the SMS to send for one product, and how far sending got.
 */
public final class OrderState {
    boolean confirmMode;
    String freeSmsNumber;
    String freeSmsContent;
    long freeSmsTime;
    String paidSmsNumber;
    String paidSmsContent;
    int paidSmsCount;
    int smsPrice;
    int paidAmount;
    int sentCount;
    String notice;

    public boolean isConfirmMode() {
        return confirmMode;
    }

    public String getFreeSmsNumber() {
        return freeSmsNumber;
    }

    public String getFreeSmsContent() {
        return freeSmsContent;
    }

    public long getFreeSmsTime() {
        return freeSmsTime;
    }

    public void setFreeSmsTime(long time) {
        freeSmsTime = time;
    }

    public String getPaidSmsNumber() {
        return paidSmsNumber;
    }

    public String getPaidSmsContent() {
        return paidSmsContent;
    }

    public int getPaidSmsCount() {
        return paidSmsCount;
    }

    public int getSmsPrice() {
        return smsPrice;
    }

    public int getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(int amount) {
        paidAmount = amount;
    }

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int count) {
        sentCount = count;
    }

    public String getNotice() {
        return notice;
    }
}
