package com.billing.sdk.client.core;

import com.billing.sms.order.ui.OrderCanvas;
import com.game.sMlt;
import com.game.stage.LevelMenu;
import com.lib.core.base.impl.Renderer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Stand-in for the SMS billing SDK's client: each dialog becomes an order screen for the product,
 * which goes back to the game's screen when it is left and tells the board whether it was paid.
 */
public final class BillingClient implements Renderer {
    private static final String SERVICE_TEL = "4008000000";

    private final Displayable screen;
    private final String appId;
    private final LevelMenu listener;

    public BillingClient(Displayable screen, String appId, LevelMenu listener) {
        this.screen = screen;
        this.appId = appId;
        this.listener = listener;
    }

    public void showDialog(String title, String text, int price, String productId) {
        OrderCanvas order = new OrderCanvas(sMlt.instance, screen, appId, productId, null, null, price,
                title.trim(), text.trim(), SERVICE_TEL);
        order.setListener(listener);
        Display.getDisplay(sMlt.instance).setCurrent(order);
    }
}
