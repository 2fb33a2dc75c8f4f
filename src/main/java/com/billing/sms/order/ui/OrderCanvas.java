/*
 * Runs a full-screen SMS purchase dialog: it shows pricing text, sends the free and paid text
 * messages on a worker thread when the left key is pressed, and returns to the previous screen on
 * the right key. The constructor loads or requests an OrderState, either from OrderStore or from
 * OrderService. showIntro and showNextStep pick the message to show, and run sends one SMS per
 * press and saves progress after each success. The leftLabel and rightLabel strings act as the
 * state machine: keyPressed acts only on their current text, and run sets them again when a send
 * finishes.
 */
package com.billing.sms.order.ui;

import com.game.KeyMapper;
import com.billing.sms.order.model.OrderState;
import com.billing.sms.order.model.OrderStore;
import com.billing.sms.order.model.OrderService;
import com.game.stage.LevelMenu;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class OrderCanvas extends Canvas implements Runnable {
	private static Font font;
	private static int fontHeight;
	/**
	 * Static and shared by all instances; the static block sets it to 240, and each constructor
	 * overwrites it with getWidth() after entering full-screen mode.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private OrderState orderState;
	private String message;
	private MIDlet midlet;
	private Displayable previousScreen;
	private int scrollOffset;
	/**
	 * Count of wrapped lines that did not fit on the last paint; scrolling down is allowed only
	 * while it is above 0.
	 */
	private int hasMore;
	private String leftLabel;
	private String rightLabel;
	private String appId;
	private String channelId;
	private String spCode;
	private String serviceCode;
	private int price;
	private String productName;
	private String rewardName;
	private String serviceTel;
	private String title;
	private LevelMenu listener;
	private static int pointerX;
	private static int pointerY;
	
	static {
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		font.charWidth('宽');
		screenWidth = 240;
		screenHeight = 320;
	}
	
	/**
	 * Empty or null spCode and serviceCode fall back to "00" and "000" before being stored,
	 * because these codes together with the ids and price form the key for OrderStore load and
	 * save.
	 */
	public OrderCanvas(MIDlet midlet, Displayable previousScreen,
							String aId, String cId, String spCode,
							String serviceCode, int price,
							String productName, String gameName,
							String tel) {
		message = null;
		this.midlet = null;
		scrollOffset = 0;
		hasMore = 0;
		leftLabel = "点播";
		rightLabel = "返回";
		appId = null;
		channelId = null;
		this.spCode = null;
		this.serviceCode = null;
		this.price = 0;
		this.productName = null;
		rewardName = null;
		serviceTel = null;
		title = "订购";
		listener = null;
		setFullScreenMode(true);
		try {
			this.midlet = midlet;
			this.previousScreen = previousScreen;
			appId = aId;
			channelId = cId;
			if (null == spCode || spCode.length() == 0) {
				spCode = "00";
			}
			if (null == serviceCode || serviceCode.length() == 0) {
				serviceCode = "000";
			}
			this.spCode = spCode;
			this.serviceCode = serviceCode;
			this.price = price;
			this.productName = productName;
			rewardName = gameName;
			serviceTel = tel;
			screenWidth = getWidth();
			screenHeight = getHeight();
			this.leftLabel = "点播";
			this.rightLabel = "返回";
			loadOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A failed OrderService request clears the left label, so nothing can be sent, and shows the
	 * exception text instead of the intro.
	 */
	private void loadOrder() {
		this.orderState = OrderStore.load(this.appId, this.channelId, this.spCode, this.serviceCode, this.price);
		if(null != this.orderState && this.orderState.isConfirmMode()) {
			// Discard a record saved before the start of today
			Calendar cal = Calendar.getInstance();
			cal.set(11, 0);
			cal.set(12, 0);
			cal.set(13, 0);
			cal.set(14, 0);
			// Calendar fields 11 to 14 are hour of day, minute, second and millisecond, so cal is
			// today's midnight; a confirm-mode record whose free SMS was sent earlier than that is
			// dropped and requested again.
			if(cal.getTime().getTime() > this.orderState.getFreeSmsTime()) {
				this.orderState = null;
			}
		}
		try {
			// A new order is requested when no record survives, or when the stored one is already
			// fully paid, so a finished purchase starts over.
			if(null == this.orderState || (this.orderState != null && this.orderState.getPaidAmount() >= this.price)) {
				this.orderState = OrderService.request(this.appId, this.channelId, this.spCode, this.serviceCode, this.price);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.leftLabel = "";
			showMessage(e.toString());
			return;
		}
		showIntro();
	}
	
	private void showIntro() {
		// Once any SMS has been sent, the progress text replaces the intro.
		if(this.orderState.getSentCount() != 0) {
			showNextStep(false);
			return;
		}
		if(null == this.orderState)
			return;
		StringBuffer sb = new StringBuffer("尊敬的用户，您将获得");
		sb.append(this.rewardName);
		if(this.orderState.isConfirmMode()) {
			sb.append("费用为");
			sb.append(this.price);
			sb.append("元");
		} else {
			sb.append("\n您需发送");
			if(null != this.orderState.getFreeSmsContent() && this.orderState.getFreeSmsContent().length() != 0)
				sb.append("1条免费短信和");
			sb.append(this.orderState.getPaidSmsCount());
			sb.append("条收费短信(");
			sb.append(this.orderState.getSmsPrice());
			sb.append("元/条)，合计");
			sb.append(this.price);
			sb.append("元");
		}
		sb.append("，不含通信费。");
		sb.append("客服电话：");
		sb.append(this.serviceTel);
		sb.append("\n  ");
		sb.append(this.orderState.getNotice());
		showMessage(sb.toString());
	}
	
	private void showNextStep(boolean delayed) {
		if(this.orderState.isConfirmMode()) {
			// run passes true after the free SMS succeeds, so the 3-second pause happens on the
			// sending thread rather than the UI thread.
			if (delayed) {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			String s = this.orderState.getPaidSmsNumber();
			if(s.startsWith("10658008")) {
				s = "10658008";
			}
			StringBuffer sb = new StringBuffer();
			sb.append("尊敬的用户，再次点播即同意向");
			sb.append(s);
			sb.append("发送短信以确认购买");
			sb.append(this.productName);
			sb.append(",费用为：");
			sb.append(this.price);
			sb.append("元，不含通信费，请在页面完成购买，返回则不扣费。");
			sb.append("客服电话:");
			sb.append(this.serviceTel);
			showMessage(sb.toString());
		} else {
			// The free SMS, when it has content, counts toward the total. With 2 paid messages
			// plus a free one and 1 sent, the text says 2 remain.
			int totalSms = this.orderState.getPaidSmsCount();
			if (null != this.orderState.getFreeSmsContent() && this.orderState.getFreeSmsContent().length() != 0)
				totalSms++;
			StringBuffer sb = new StringBuffer();
			sb.append("尊敬的用户，您已经发送了");
			sb.append(this.orderState.getSentCount());
			sb.append("条短信，还需发送");
			sb.append(totalSms - this.orderState.getSentCount());
			sb.append("条短信");
			if(null != this.orderState.getFreeSmsContent() && this.orderState.getFreeSmsContent().length() != 0)
				sb.append(",第一条免费短信是用于接收免费游戏信息的");
			sb.append("。\n");
			sb.append(this.orderState.getNotice());
			showMessage(sb.toString());
		}
	}
	
	/**
	 * Runs on the thread that keyPressed starts, and sends exactly one SMS per call. The free SMS
	 * goes first while its timestamp is still 0; after that, paid messages go until paidAmount
	 * reaches price.
	 */
	public final void run() {
		if ((this.orderState.getFreeSmsNumber() != null) && (this.orderState.getFreeSmsContent().length() != 0) && (this.orderState.getFreeSmsContent() != null) && (this.orderState.getFreeSmsContent().length() != 0) && (this.orderState.getFreeSmsTime() == 0L)) {
			showMessage("正在发送第" + (this.orderState.getSentCount() + 1) + "条短信，请稍候... ...");
			boolean sent = sendSms(this.orderState.getFreeSmsNumber(), this.orderState.getFreeSmsContent());
			if (sent) {
				// The timestamp marks the free SMS as sent, for both this branch test and the
				// midnight check in loadOrder; the state is saved at once so a restart resumes
				// here.
				this.orderState.setFreeSmsTime(System.currentTimeMillis());
				this.orderState.setSentCount(this.orderState.getSentCount() + 1);
				
				OrderStore.save(this.orderState, this.appId, this.channelId, this.spCode, this.serviceCode, this.price);
				showNextStep(true);
				this.leftLabel = "点播";
				this.rightLabel = "返回";
			} else {
				this.leftLabel = "确定";
				this.rightLabel = "返回";
				showMessage("发送第" + (this.orderState.getSentCount() + 1) + "条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。");
			}
			repaint();
		} else if (this.orderState.getPaidAmount() < this.price) {
			showMessage("正在发送第" + (this.orderState.getSentCount() + 1) + "条短信，请稍候... ...");
			boolean sent = sendSms(this.orderState.getPaidSmsNumber(), this.orderState.getPaidSmsContent());
			if (sent) {
				// Each paid send adds one smsPrice. With price 4 and smsPrice 2, the second
				// success makes paidAmount 4, which equals price, so the thank-you text shows and
				// the left label is cleared.
				int newPaidAmount = this.orderState.getPaidAmount() + this.orderState.getSmsPrice();
				this.orderState.setPaidAmount(newPaidAmount);
				this.orderState.setSentCount(this.orderState.getSentCount() + 1);
				
				OrderStore.save(this.orderState, this.appId, this.channelId, this.spCode, this.serviceCode, this.price);
				this.rightLabel = "返回";
				if (this.orderState.getPaidAmount() == this.price) {
					this.leftLabel = "";
					showMessage("感谢您购买" + this.productName + "，费用为" + this.price + "元,客服电话:" + this.serviceTel);
				} else {
					this.leftLabel = "点播";
					showNextStep(false);
				}
			} else {
				// The "确定" label makes the next left press go back to showIntro, which leads to
				// the retry.
				this.leftLabel = "确定";
				this.rightLabel = "返回";
				showMessage("发送第" + (this.orderState.getSentCount() + 1) + "条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。");
			}
		}
	}
	
	private boolean sendSms(String recipient, String content) {
		String recipientFixed = "sms://" + recipient;
		boolean success = false;
		MessageConnection ws = null;
		int operatorCode = 0;
		// The SMSC prefix decides whether the number needs a leading '+'
		String smsc = System.getProperty("wireless.messaging.sms.smsc");
		if(null != smsc) {
			if(smsc.startsWith("138") || smsc.startsWith("+138") || smsc.startsWith("+86138")) {
				operatorCode = 0;
			}
			else if(smsc.startsWith("+86130") || smsc.startsWith("0086130") || smsc.startsWith("130") || smsc.startsWith("+130")) {
				operatorCode = 1;
			} else {
				operatorCode = 2;
			}
		} else {
			operatorCode = 2;
		}
		switch(operatorCode) {
		case 1:
		case 2:
			recipientFixed = "sms://+" + recipient;
			break;
		}
		try {
			ws = (MessageConnection)Connector.open(recipientFixed);
			TextMessage tmsg = (TextMessage)ws.newMessage("text");
			tmsg.setPayloadText(content);
			ws.send(tmsg);
			ws.close();
			// success turns true only if send returns without throwing; every caught exception
			// leaves it false, which run reports as a failed send.
			success = true;
		}catch(SecurityException e) {
		}catch(InterruptedIOException ie) {
			
		}catch(IOException ie) {
			
		}
		catch(IllegalArgumentException e) {
		}
		catch(Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(null != ws)
					ws.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Resets scrolling so each new message starts at its first line.
	 */
	private void showMessage(String text) {
		scrollOffset = 0;
		message = text;
		repaint();
	}
	
	/**
	 * Reports true to the listener only when paidAmount has reached price.
	 */
	private void notifyListener() {
		if (null != listener)
			listener.onDialogResult(this.orderState.getPaidAmount() >= this.price);
	}
	
	protected final void keyPressed(int code) {
		switch(KeyMapper.mapKeyCode(code)) {
		default:
			return;
			
		case 1:
		case 50:
			--scrollOffset;
			if(scrollOffset <= 0) {
				scrollOffset = 0;
			}
			repaint();
			break;
			
		case 2:
		case 56:
			if(hasMore > 0) {
				scrollOffset++;
			}
			repaint();
			return;
			
		// Case 6 acts on the left label and is also reached by a tap in the bottom-left corner.
		// Clearing both labels before the thread starts blocks further presses until run sets them
		// again.
		case 6:
			if("点播".equals(leftLabel)) {
				if(orderState.getPaidSmsCount() > 0) {
					leftLabel = "";
					rightLabel = "";
					Thread t = new Thread(this);
					t.start();
				}
			} else
			if("确定".equals(leftLabel)) {
				leftLabel = "点播";
				rightLabel = "返回";
				showIntro();
			}
			return;
			
		case 7:
			// The first "返回" on an unpaid order only shows a warning and switches the right label
			// to "退出"; a second press leaves without payment.
			if("返回".equals(rightLabel)) {
				if(orderState.getPaidAmount() < price) {
					leftLabel = "确定";
					rightLabel = "退出";
					showMessage("您还未完成付费，建议您继续付费。");
				} else {
					notifyListener();
					Display.getDisplay(midlet).setCurrent(previousScreen);
				}
			} else
			if("退出".equals(rightLabel)) {
				notifyListener();
				Display.getDisplay(midlet).setCurrent(previousScreen);
			}
			break;
		}
	}
	
	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		// A 40-pixel square in each bottom corner maps to the left or right soft-key action.
		if (isInside(0, getHeight() - 40, 40, 40)) {
			keyPressed(-6);
		} else if (isInside(getWidth() - 40, getHeight() - 40, 40, 40)) {
			keyPressed(-7);
		}
	}

	/**
	 * Reads the static pointerX and pointerY set by pointerPressed; the hit box spans 40 pixels
	 * right and down from (x, y), inclusive.
	 */
	private static boolean isInside(int x, int y, int width, int height) {
		return pointerX >= x && pointerX <= x + 40 && pointerY >= y && pointerY <= y + 40;
	}

	/**
	 * Forwarding repeats lets a held key keep scrolling.
	 */
	protected final void keyRepeated(int code) {
		super.keyRepeated(code);
		keyPressed(code);
	}
	
	public final void paint(Graphics g) {
		g.setFont(font);
		g.setColor(0x4380BC);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFF6600);
		g.fillRect(0, 0, screenWidth, 30);
		g.setColor(0xFFFFFF);
		// Vertically centres the title in the 30-pixel header bar.
		int y = (30 - fontHeight) / 2;
		g.drawString(title, 2, y, 0);
		int bottomHeight = fontHeight + 8;
		String text = message;
		Font textFont = font;
		int lineGap = 5;
		int textWidth = screenWidth - lineGap - lineGap;
		// Text runs from y 35 down to above the footer. With a 16-pixel font, the footer is 24
		// high, so textHeight is 286 and lines step by 21.
		int textHeight = screenHeight - bottomHeight - 10;
		int yOffset = 35;
		int loopIndex = 0;
		int x = lineGap;
		int startLine = scrollOffset;
		int hiddenLines = 0;
		while (true) {
			// End of the next wrapped line; 0 when the rest is drawn as it is
			int lineWidth = 0;
			int index = 0;
			int lineEnd;
			while (true) {
				if (index >= text.length()) {
					lineEnd = 0;
					break;
				}
				char ch = text.charAt(index);
				if(ch == '\n') {
					lineEnd = index + 1;
					break;
				}
				lineWidth += textFont.charWidth(ch);
				if (lineWidth > textWidth) {
					lineEnd = index;
					break;
				}
				index++;
			}
			if(lineEnd == 0) {
				g.drawString(text, x, yOffset, 0);
				break;
			}
			String line;
			// A line ended by '\n' drops the newline from the drawn text; a line cut for width
			// keeps every character before the one that overflowed.
			if(text.charAt(lineEnd - 1) == '\n') {
				line = text.substring(0, lineEnd - 1);
			} else {
				line = text.substring(0, lineEnd);
			}
			// Lines before scrollOffset are skipped but still consumed, so each scroll step hides
			// one wrapped line.
			if (loopIndex >= startLine && yOffset < textHeight) {
				g.drawString(line, x, yOffset, 0);
				yOffset += textFont.getHeight() + lineGap;
			}
			// Every line reached after the text area is full counts as hidden, and this count
			// feeds hasMore for the down key and the arrow hint.
			if (yOffset >= textHeight) {
				hiddenLines++;
			}
			loopIndex++;
			text = text.substring(lineEnd, text.length());
		}
		hasMore = hiddenLines;
		g.setColor(0xFF6600);
		g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
		g.setColor(0xFFFFFF);
		int bottomY = screenHeight - (bottomHeight + fontHeight) / 2;
		g.drawString(leftLabel, 2, bottomY, 0);
		String scrollHint = "";
		if(scrollOffset > 0 && hasMore > 0) {
			scrollHint = "↑↓";
		} else if (scrollOffset > 0) {
			scrollHint = "↑";
		} else if (hasMore > 0) {
			scrollHint = "↓";
		}
		g.drawString(scrollHint, screenWidth / 2 - 5, bottomY, 0);
		Font rightStringFont = font;
		int rightStringWidth = 0;
		// The right label's width is summed one character at a time so it can be right-aligned 4
		// pixels from the edge.
		for (int i = 0; i < rightLabel.length(); i++) {
			char ch = rightLabel.charAt(i);
			rightStringWidth += rightStringFont.charWidth(ch);
		}
		g.drawString(rightLabel, screenWidth - rightStringWidth - 2 - 2, bottomY, 0);
	}
	
	/**
	 * The menu, if set, receives the paid-or-not result when the dialog closes.
	 */
	public final void setListener(LevelMenu menu) {
		listener = menu;
	}
}
