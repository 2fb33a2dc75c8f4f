/*
 * Buys locked levels and the walkthrough on the SMS order screen, checking the screen's message
 * text and the board's levelPurchased and unlocked state, also after a restart. The order screen
 * is opened from level select, the win screen, play, or promptBuyUnlocks called directly.
 * Connection.sends decides whether a send succeeds, and Connection.SENT records each address and
 * body sent. The tests wait with waitFor for the shown screen or text to change before asserting,
 * because those changes are not checked right after a key.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Buying the levels and the walkthrough on the SMS order screen, and the rules of
 * the order. Only these tests let an SMS be sent, through their own stand-in for the phone's SMS.
 */
public class PurchaseTest {
    /**
     * Runs after every test, so sends fail again and no recorded SMS carries into the next test.
     */
    @After
    public void noSms() {
        Connection.sends = false;
        Connection.SENT.clear();
    }

    private static Object shown(Phone phone) throws Exception {
        // The current Displayable of the MIDlet kept in sMlt's static instance field.
        return Display.getDisplay((MIDlet) phone.get("com.game.sMlt", "instance")).getCurrent();
    }

    private static Object orderScreen(Phone phone) throws Exception {
        phone.waitFor("the order screen", () -> shown(phone).getClass().getName().endsWith("OrderCanvas"));
        return shown(phone);
    }

    private static void waitForText(Phone phone, Object order, String text) throws Exception {
        // String.valueOf turns a null message into "null", so the wait keeps polling instead of
        // throwing.
        phone.waitFor("\"" + text + "\"", () -> String.valueOf(Phone.field(order, "message")).contains(text));
    }

    private static void backToTheGame(Phone phone) throws Exception {
        phone.waitFor("the game", () -> shown(phone).getClass().getName().equals("com.game.GameCanvas"));
        Thread.sleep(200);
    }

    private static boolean purchased(Phone phone) throws Exception {
        return ((Boolean) Phone.field(phone.board(), "levelPurchased")).booleanValue();
    }

    private static Phone levelTwoOfWorldOne() throws Exception {
        // Level 2 of world 1 is not paid, so fire on it opens the order screen.
        Phone phone = Phone.levelSelect(1, 2, false);
        phone.key(Phone.FIRE);
        return phone;
    }

    @Test
    public void unpaidLevelsGoBackToTheBuyScreenAndTheLevelSelect() throws Exception {
        Phone phone = levelTwoOfWorldOne();
        Object order = orderScreen(phone);
        waitForText(phone, order, "2条收费短信(2元/条)，合计4元");
        // With sends off, the first of the two messages fails.
        phone.key(Phone.DOWN);
        phone.key(Phone.LEFT_SOFT);
        waitForText(phone, order, "发送第1条短信失败");
        // The first right soft key shows the unpaid notice and the second leaves the order screen.
        phone.key(Phone.RIGHT_SOFT);
        waitForText(phone, order, "您还未完成付费");
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);
        // Leaving unpaid lands on the buy screen, whose right soft key returns to level select.
        assertEquals("the buy screen", -15, phone.mode());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-11, phone.mode());
        assertFalse(purchased(phone));
        phone.exit();
    }

    @Test
    public void theBuyScreenReachedFromTheWinScreenLeadsToADrawnLevelSelect() throws Exception {
        // Winning level 1 of world 1 and taking the next level leads to the order screen, because
        // level 2 is unpaid.
        Phone phone = Phone.play(1, 1, false);
        phone.playSolution();
        phone.key(Phone.RIGHT_SOFT);
        orderScreen(phone);
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);
        assertEquals("the buy screen", -15, phone.mode());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-11, phone.mode());
        // Drawing level select into a 360 × 640 image must not throw.
        Phone.call(phone.engine(), "render", Image.createImage(360, 640).getGraphics());
        phone.exit();
    }

    @Test
    public void paidLevelsOpenResumeAHalfPaidOrderAndStaySaved() throws Exception {
        Connection.sends = true;
        Phone phone = levelTwoOfWorldOne();
        Object order = orderScreen(phone);
        phone.key(Phone.LEFT_SOFT);
        waitForText(phone, order, "还需发送1条短信");
        // One message is sent and recorded; the order waits for the second.
        assertEquals("[sms://+1065800800 01601000]", Connection.SENT.toString());
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);
        assertFalse("half paid is not paid", purchased(phone));
        // Back to level select, and fire on level 2 reopens the order, which resumes at one sent.
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.FIRE);
        order = orderScreen(phone);
        waitForText(phone, order, "您已经发送了1条短信，还需发送1条短信");
        phone.key(Phone.LEFT_SOFT);
        waitForText(phone, order, "感谢您购买");
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);
        assertTrue(purchased(phone));
        phone.exit();

        phone = Phone.restartToMenu();
        assertTrue("the purchase outlives a restart", purchased(phone));
        // Level 2 of world 1 is one step right of level 1.
        phone.openWorld(1);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitForPlay();
        phone.playSolution();
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        phone.exit();
        phone = Phone.restartToMenu();
        // Unlike world 0, stars won in world 1 survive the restart.
        assertEquals("stars won in world 1 outlive a restart", 3,
                ((byte[][]) Phone.field(phone.board(), "levelStars"))[1][1]);
        phone.exit();
    }

    @Test
    public void theWalkthroughIsBoughtByAConfirmedSmsAndUnlocksEveryLevel() throws Exception {
        Phone phone = levelTwoOfWorldOne();
        orderScreen(phone);
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);
        // Marks the levels bought directly, so the walkthrough order can be reached from play.
        Phone.setField(phone.board(), "levelPurchased", Boolean.TRUE);
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.FIRE);
        phone.waitForPlay();
        // In play the right soft key opens the walkthrough order.
        phone.key(Phone.RIGHT_SOFT);
        Object order = orderScreen(phone);
        waitForText(phone, order, "获得所有关的秘籍使用权费用为2元");
        phone.key(Phone.LEFT_SOFT);
        waitForText(phone, order, "发送第1条短信失败");
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);
        assertEquals("unpaid: back to play", 2, phone.mode());

        // The first send is a free query, answered by a prompt to order again; the second sends
        // the paid confirmation.
        Connection.sends = true;
        phone.key(Phone.RIGHT_SOFT);
        order = orderScreen(phone);
        phone.key(Phone.LEFT_SOFT);
        waitForText(phone, order, "再次点播即同意向10658008发送短信以确认购买购买秘籍");
        phone.key(Phone.LEFT_SOFT);
        waitForText(phone, order, "感谢您购买");
        assertEquals("the free SMS asks, the paid one confirms",
                "[sms://+1065800800 QR01600000, sms://+1065800800 01600000]", Connection.SENT.toString());
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);
        // The last level of world 3 is unlocked after the purchase.
        assertEquals(1, ((byte[][]) Phone.field(phone.board(), "unlocked"))[3][49]);
        phone.key(Phone.LEFT);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the walkthrough", () -> ((Boolean) Phone.field(phone.engine(), "inWalkthrough")).booleanValue());
        phone.exit();
    }

    @Test
    public void aConfirmOrderWhoseFreeSmsWasSentBeforeTodayStartsAgain() throws Exception {
        Phone phone = Phone.startToMenu(false);
        // The billing classes are loaded through phone.type and called by reflection.
        Class<?> state = phone.type("com.billing.sms.order.model.OrderState");
        Class<?> store = phone.type("com.billing.sms.order.model.OrderStore");
        Object order = phone.type("com.billing.sms.order.model.OrderService")
                .getMethod("request", String.class, String.class, String.class, String.class, int.class)
                .invoke(null, "016", "00", "00", "000", Integer.valueOf(2));
        // One message counts as sent, and the free SMS time lies 86,400,000 ms (24 hours) back,
        // before today.
        Phone.setField(order, "sentCount", Integer.valueOf(1));
        Phone.setField(order, "freeSmsTime", Long.valueOf(System.currentTimeMillis() - 86400000L));
        // Saved under the same four codes and count that request used, so promptBuyUnlocks finds
        // this order.
        store.getMethod("save", state, String.class, String.class, String.class, String.class, int.class)
                .invoke(null, order, "016", "00", "00", "000", Integer.valueOf(2));
        Phone.call(phone.board(), "promptBuyUnlocks");
        Object screen = orderScreen(phone);
        // With the free SMS from before today, the order restarts at its opening text.
        waitForText(phone, screen, "尊敬的用户，您将获得");
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT_SOFT);
        backToTheGame(phone);

        // A free SMS sent now lets the order resume at the confirm prompt.
        Phone.setField(order, "freeSmsTime", Long.valueOf(System.currentTimeMillis()));
        store.getMethod("save", state, String.class, String.class, String.class, String.class, int.class)
                .invoke(null, order, "016", "00", "00", "000", Integer.valueOf(2));
        Phone.call(phone.board(), "promptBuyUnlocks");
        screen = orderScreen(phone);
        waitForText(phone, screen, "再次点播即同意");
        phone.exit();
    }
}
