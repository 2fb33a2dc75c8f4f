package com.billing.sms.order.model;

/**
 * Stand-in for the billing server: works the order out from the request itself. An even price is
 * paid by SMS of 2 yuan, an odd one by SMS of 1 yuan; an order of a single SMS is confirmed by a
 * free SMS sent first.
 */
public final class OrderService {
    public static OrderState request(String appId, String channelId, String spCode, String serviceCode, int price) {
        OrderState order = new OrderState();
        order.smsPrice = price % 2 == 0 ? 2 : 1;
        order.paidSmsCount = price / order.smsPrice;
        order.paidSmsNumber = "10658008" + spCode;
        order.paidSmsContent = appId + channelId + serviceCode;
        order.confirmMode = order.paidSmsCount == 1;
        if (order.confirmMode) {
            order.freeSmsNumber = order.paidSmsNumber;
            order.freeSmsContent = "QR" + order.paidSmsContent;
        }
        order.notice = "每条短信" + order.smsPrice + "元，发送成功后即可使用。";
        return order;
    }
}
