package com.lib.core.base.impl;

/**
 * Stand-in for the billing SDK's dialog interface: the game asks through it to buy a product.
 */
public interface Renderer {
    void showDialog(String title, String text, int price, String productId);
}
