/*
 * Shows a full-screen prompt that offers in-game money for a text message, sends that message on a
 * background thread and reports the outcome; it also carries static text-wrapping and HTTP
 * helpers. The screen field picks one of four states: 0 offer, 1 failure, 2 success, 3 sending.
 * setScreen sets the message and soft keys for each state, and commandAction moves between them.
 * One run method serves both an animation thread, which advances the waiting dots, and a send
 * thread, which does the SMS work. After midlet.returnToGame the caller can read result: 1 after
 * an acknowledged success, 2 after declining.
 */
package game.rpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPaymentCanvas extends Canvas implements CommandListener, Runnable {
    nurturanceMID midlet;

    /**
     * Keeps the animation loop going; it is set only in the constructor and cleared by
     * stopAnimation, so a later startAnimation call makes a thread that exits at once.
     */
    private boolean running;
    Font font;

    Command okCommand;
    Command cancelCommand;
    Thread animThread;
    Thread sendThread;

    private String smsNumber;
    private String smsText;
    /**
     * Top of the first text line in pixels; keyPressed moves it in steps of 10 and every screen
     * change resets it to 1.
     */
    private int textY;
    /**
     * Counts 0 to 59 while sending; paint shows dotCount / 10 dots, so 0 to 5 dots, cycling every
     * 60 ticks of about 80 ms.
     */
    private int dotCount;
    private String message;
    public byte result;
    byte screen;

    /**
     * Each state replaces message, so extra text must be appended after this call, as run does
     * with its error. An empty label passed to setCommands adds no soft key: screen 2 gets only a
     * confirm key and screen 3 gets none, so the user cannot act while the send runs.
     */
    public final void setScreen(byte screen) {
        this.screen = screen;
        this.textY = 1;
        switch (this.screen) {
            case 0:
                // Slot 1 leaves the message empty on the offer and success screens.
                if (this.midlet.smsSlot == 0) {
                    this.message = "发送短信可获得游戏中50文金钱，资费2元，按确认后发送换取";
                } else if (this.midlet.smsSlot == 1) {
                    this.message = "";
                }
                this.setCommands("确认", "退出");
                break;
            case 1:
                this.message = "短信没有发送成功，扣除失败";
                this.setCommands("重试", "返回");
                break;
            case 2:
                if (this.midlet.smsSlot == 0) {
                    this.message = "换取成功，您已增加50文金钱，按确定后您可以继续玩游戏";
                } else if (this.midlet.smsSlot == 1) {
                    this.message = "";
                }
				this.setCommands("确定", "");
				break;
            case 3:
                this.dotCount = 0;
                this.message = "正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
                this.setCommands("", "");
                break;
        }
        // serviceRepaints waits for the paint, so the new text is on screen before the method
        // returns.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * OK on the offer or failure screen switches to the sending screen before starting the send
     * thread; OK on the success screen records result 1 and returns to the game. Cancel on the
     * offer records result 2 and leaves, while cancel on the failure screen goes back to the
     * offer.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            switch (this.screen) {
                case 0:
                case 1:
                    this.setScreen((byte) 3);
                    this.sendThread = new Thread(this);
                    this.sendThread.start();
                    return;
                case 2:
                    this.result = 1;
                    this.midlet.returnToGame();
                    return;
            }
        } else if (command == this.cancelCommand) {
            switch (this.screen) {
                case 0:
                    this.result = 2;
                    this.midlet.returnToGame();
                    return;
                case 1:
                    this.setScreen((byte) 0);
                    return;
            }
        }
    }

    public final void keyPressed(int i) {
        // Up raises textY and moves the text down; down lowers it, scrolling long messages up. The
        // position has no bounds, and it shows on the next repaint.
        if (i == KEY_NUM2 || this.getGameAction(i) == UP) {
            this.textY += 10;
        } else if (i == KEY_NUM8 || this.getGameAction(i) == DOWN) {
            this.textY -= 10;
        }
    }

    public final void run() {
        // The thread identity picks the role: startAnimation creates animThread and commandAction
        // creates sendThread, and both run this same object.
        if (Thread.currentThread() == this.animThread) {
            while (this.running) {
                this.dotCount = (this.dotCount + 1) % 60;
                try {
                    Thread.sleep(80L);
                } catch (InterruptedException interruptedexception) {
                }
                this.repaint();
                this.serviceRepaints();
            }
        } else if (Thread.currentThread() == this.sendThread) {
            String error = "";
            MessageConnection smsConnection = null;
            try {
                // If opening fails, smsConnection stays null, so the next block ends in its
                // NullPointerException branch and error is overwritten with the sixth error text.
                smsConnection = (MessageConnection) Connector.open("sms://" + this.smsNumber);
            } catch (IOException ioexception) {
                error = "发送短信出错1" + ioexception.getMessage();
            } catch (SecurityException securityexception) {
                error = "发送短信出错2";
            } catch (NullPointerException nullpointerexception) {
                error = "发送短信出错3";
            }
            try {
                TextMessage txtmessage = (TextMessage) smsConnection.newMessage("text");
                txtmessage.setPayloadText(this.smsText);
                txtmessage.setAddress("sms://" + this.smsNumber);
                smsConnection.send(txtmessage);
                smsConnection.close();
            } catch (IOException ioexception) {
                error = "发送短信出错4";
            } catch (SecurityException securityexception) {
                error = "发送短信出错5";
            } catch (NullPointerException nullpointerexception) {
                error = "发送短信出错6";
            } finally {
                try {
                    if (smsConnection != null) {
                        smsConnection.close();
                    }
                } catch (IOException e) {
                }
            }
            // An empty error string means that every step of the send passed.
            if (error == "") {
                error = "success";
            }
            if ((error.equals("success")) || (error.equals("ordered"))) {
                this.setScreen((byte) 2);
            } else {
                this.setScreen((byte) 1);
                // Appended after setScreen because setScreen rewrites message; this is how the
                // failure screen shows the reason.
                this.message = this.message + " " + error;
            }
        }
    }

    public final void startAnimation() {
        this.animThread = new Thread(this);
        this.animThread.start();
    }

    public final void stopAnimation() {
        this.running = false;
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(this.font);
        String s = "";
        // Dots are added only on the sending screen, after the message text.
        if (this.screen == 3) {
            for (int i = 0; i < this.dotCount / 10; i++) {
                s = new StringBuffer().append(s).append('.').toString();
            }
        }
        // Lines are centred on the screen with 2 pixels of margin on each side, drawn in a dark
        // colour (0x000014) with a pale outline.
        drawWrappedText(graphics, new StringBuffer().append(
                        this.message).append(s)
                .toString(), this.getWidth() / 2, this.textY,
                this.getWidth() - 4, 20, 0xCCCCFF);
    }

    /**
     * Both soft keys are removed and forgotten, so the next setCommands starts from an empty set.
     */
    private void clearCommands() {
        if (this.okCommand != null) {
            this.removeCommand(this.okCommand);
        }
        this.okCommand = null;
        if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
        }
        this.cancelCommand = null;
    }

    private void setCommands(String okButton, String cancelButton) {
        this.clearCommands();
        if ((okButton != null) && (okButton != "")) {
            // Type 4 is Command.OK and type 2 is Command.BACK; priorities 1 and 2 set their order.
            this.okCommand = new Command(okButton, 4, 1);
            this.addCommand(this.okCommand);
        }
        if ((cancelButton != null) && (cancelButton != "")) {
            this.cancelCommand = new Command(cancelButton, 2, 2);
            this.addCommand(this.cancelCommand);
        }
    }

    /**
     * Four copies offset by one pixel in borderColor, then one copy on top in foreColor, give the
     * text a one-pixel outline.
     */
    private static void drawOutlinedString(Graphics g, int foreColor,
                                          int borderColor, String s, int x, int y, int anchor) {
        g.setColor(borderColor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(foreColor);
        g.drawString(s, x, y, anchor);
    }

    private static void drawWrappedText(Graphics g, String s, int x, int y,
                                        int width, int textColor, int outlineColor) {
        // Lines break at a space, comma, question mark or exclamation mark when they can; each
        // line is placed one font height below the one before.
        Vector subsection = wrapText(s, g.getFont(), width, " ,?!");
        for (int i = 0; i < subsection.size(); i++) {
            drawOutlinedString(g, textColor, outlineColor, (String) subsection.elementAt(i),
                    x, y + g.getFont().getHeight() * i, Graphics.TOP
                            | Graphics.HCENTER);
        }
    }

    /**
     * Splits text into lines no wider than lineWidth. An embedded newline ends a line when the
     * text before it, less its last character, is narrower than lineWidth. Otherwise the end is
     * found by width: the search starts from the previous line's break position and steps one
     * character at a time until the prefix fits and one more character would not. It then backs up
     * to just after the last break symbol, keeping the width break if the line has none. A leading
     * newline yields an empty line.
     */
    private static Vector wrapText(String text, Font font, int lineWidth,
                                   String breakSymbol) {
        int breakpos;
        boolean charOverWidth;
        String stringToUse = text;
        int startIndex = 1;
        Vector vcString = new Vector();
        try {
            while (!stringToUse.equals("")) {
                int i = stringToUse.indexOf("\n");
                if ((i > 0)
                        && (font.stringWidth(stringToUse.substring(0, i - 1)) >= lineWidth)) {
                    i = -1;
                }
                if (i == -1) {
                    // startIndex, the previous break position, is clamped to the remaining length,
                    // so a short remainder starts its search at its own end.
                    if (startIndex > stringToUse.length() - 1) {
                        startIndex = stringToUse.length();
                    }

                    i = startIndex;
                    // charOverWidth is true when the first guess fits, so the search steps
                    // forward; when the guess is too wide it steps back.
                    if (font.stringWidth(stringToUse.substring(0, i)) > lineWidth) {
                        charOverWidth = false;
                    } else {
                        charOverWidth = true;
                    }
                    if (i < stringToUse.length()) {
                        // Example: with lineWidth 50, 10-pixel characters and an 8-character
                        // string, from i = 1 the loop steps up until substring(0, 5) is 50 wide
                        // and substring(0, 6) is 60, then stops at i = 5. It also stops when i
                        // reaches the string length.
                        while (((font.stringWidth(stringToUse.substring(0, i)) > lineWidth) || (font
                                .stringWidth(stringToUse.substring(0, i + 1)) <= lineWidth))
                                && (i += (charOverWidth) ? 1 : -1) != stringToUse
                                .length()) {
                        }
                    }
                    // back up to the last break symbol; keep the width break if there is none
                    if (!breakSymbol.equals("")) {
                        // tempIndex keeps the width break, which is restored if scanning back
                        // reaches index 0 without meeting a symbol.
                        int tempIndex = i;
                        // Example: with "ab cd" cut at 4, the character before index 4 is 'c', so
                        // i drops to 3, just after the space, and the line is "ab ".
                        if (i < stringToUse.length()) {
                            while (breakSymbol.indexOf(stringToUse.substring(
                                    i - 1, i)) < 0) {
                                i--;
                                if (i == 0) {
                                    i = tempIndex;
                                    break;
                                }
                            }
                        }
                    }

                }

                breakpos = i;
                // The search for the next line starts from this line's length.
                startIndex = breakpos;
                vcString.addElement(stringToUse.substring(0, breakpos));
                if (breakpos == stringToUse.length()) {
                    stringToUse = "";
                } else {
                    stringToUse = stringToUse.substring(breakpos);
                    // A newline at the cut is removed so it does not begin the next line; after a
                    // symbol break the rest keeps all of its characters.
                    if (stringToUse.substring(0, 1).equals("\n")) {
                        stringToUse = stringToUse.substring(1);
                    } else {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops wrapping, and the lines found so far are still returned.
            System.out.println("getSubsection:" + e);
        }

        return vcString;
    }

    /**
     * Makes one GET request, or a POST when content is not empty, and returns either the response
     * body or a string starting with "fail". Every path through the loop body breaks on its first
     * pass, and the finally block closes the stream and connection each time.
     */
    public final String httpRequest(String url, String referer, String content,
                                    boolean viaGateway) {
        String sResult = "";
        String sMessage;
        // the query carries the player's password, so only the address before it is printed
        System.out.println(withoutQuery(url));
        HttpConnection con = null;
        DataInputStream dis = null;
        String host = null;
        // route the request through the WAP gateway, passing the real host in X-Online-Host; the
        // system property wap.gateway names another gateway
        if (viaGateway) {
            try {
                int start = url.indexOf("http://") + 7;
                int end = url.indexOf("/", 8);
                host = url.substring(start, end);
                String gateway = System.getProperty("wap.gateway");
                // Only the first occurrence of the host is replaced with the gateway; if parsing
                // throws, the method returns a fail string before any connection is made.
                url = replaceSubstring(url, host, gateway != null ? gateway : "10.0.0.172:80");
            } catch (Exception e) {
                return "fail 地址格式不正确";
            }
        }

        for (; ; ) {
            try {
                if (content.equals("")) {
                    con = (HttpConnection) Connector.open(url);
                    con.setRequestProperty("Connection", "Keep-Alive");
                    if (viaGateway) {
                        con.setRequestProperty("X-Online-Host", host);
                    }
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Referer", referer);

                } else {
                    con = (HttpConnection) Connector.open(url,
                            Connector.READ_WRITE);
                    con.setRequestProperty("Connection", "Keep-Alive");
                    if (viaGateway) {
                        con.setRequestProperty("X-Online-Host", host);
                    }
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Referer", referer);
                    byte b[] = content.getBytes();
                    con.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    con.setRequestProperty("Content-Length1", String.valueOf(b.length));

                    OutputStream os;
                    os = ((OutputConnection) con).openOutputStream();
                    os.write(b);
                    os.flush();

                }


                // Any status other than 200 gives a fail string that holds the address without its
                // query, and the code.
                if (con.getResponseCode() != 200) {
                    sMessage = "fail Open " + withoutQuery(url) + "\n code:"
                            + con.getResponseCode();
                    break;
                }

                dis = new DataInputStream(((InputConnection) con)
                        .openInputStream());
                int data;
                // turn the two characters "\n" into a line break
                boolean xieg = false;
                // Each byte is appended as one char. A backslash is held back until the next byte
                // shows whether it begins the two-character escape: "a\nb" gives a real line
                // break, while a backslash before any other character is kept.
                while ((data = dis.read()) != -1) {
                    if ((char) data == '\\') {
                        xieg = true;
                    } else if (((char) data == 'n') && (xieg)) {
                        sResult = sResult + "\n";
                        xieg = false;
                    } else {
                        if (xieg) {
                            sResult = sResult + "\\";
                            xieg = false;
                        }
                        sResult = sResult + (char) data;
                    }
                }

                sMessage = sResult;
                break;

            } catch (java.lang.SecurityException ex) {
                this.midlet.game.tipText = "您已取消网络连接,如需重新连接,请退出游戏后重新进入,或设置网络连接权限后重新游戏";
                this.midlet.game.returnToTitle = true;
                sMessage = "fail HttpConnection error: " + ex.getMessage()
                        + withoutQuery(url);
                break;
            } catch (Exception ex) {
                this.midlet.game.tipText = "网络连接错误";
                this.midlet.game.returnToTitle = true;
                sMessage = "fail HttpConnection error: " + ex.getMessage()
                        + withoutQuery(url);
                break;
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (con != null) {
                        con.close();
                    }
                } catch (IOException e) {
                }
            }

        }
        return sMessage;
    }

    static String withoutQuery(String url) {
        return url.indexOf('?') == -1 ? url : url.substring(0, url.indexOf('?'));
    }

    /**
     * key must occur in sMessage: with indexOf at -1, substring throws instead of returning.
     */
    private static String replaceSubstring(String sMessage, String key,
                                           String sSub) {
        String sTemp;
        sTemp = sMessage.substring(0, sMessage.indexOf(key));
        sTemp = sTemp + sSub;
        sTemp = sTemp
                + sMessage.substring(sMessage.indexOf(key) + key.length());
        return sTemp;
    }


    /**
     * With a one-character separator, "a,b" gives "a" and "b", and text with no separator comes
     * back as a single element.
     */
    public static String[] splitString(String text, String split) {
        Vector postList = new Vector();

        int start = 0;
        int pos = text.indexOf(split);
        while (pos < text.length() && pos != -1) {
            String temp = text.substring(start, pos);
            postList.addElement(temp);
            start = pos + split.length();
            pos = text.indexOf(split, pos + split.length());
        }

        String temp = text.substring(start + 1 - split.length());
        postList.addElement(temp);

        String[] postString = new String[postList.size()];
        for (int i = 0; i < postList.size(); i++) {
            postString[i] = (String) postList.elementAt(i);
        }

        return postString;
    }

    /**
     * The defaults set for smsText and smsNumber are replaced by the arguments before any send.
     * The listener is registered before setScreen(0) adds the first soft keys.
     */
    public SmsPaymentCanvas(nurturanceMID parent, String smsTxt, String number) {
        this.screen = 0;
        this.result = 0;
        this.message = "";
        this.smsText = "SERVICE_CODE_PLACEHOLDER";
        this.smsNumber = "9191";
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        this.font.getHeight();
        this.textY = 1;
        this.running = true;
        this.midlet = parent;
        this.smsText = smsTxt;
        this.smsNumber = number;
        this.setCommandListener(this);
        this.setScreen((byte) 0);
    }

}
