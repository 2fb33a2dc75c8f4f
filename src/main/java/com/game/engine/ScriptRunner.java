/*
 * Runs line-based game scripts held in a ResourceArchive. Each line reads "command:arg,arg,…" with
 * an integer command, and a loaded script is split on carriage returns into a queue. advance runs
 * at most one queued line per call, once any delay has counted down. Variable, delay, skip and
 * resource-switch commands are handled here; every other command goes to the input controller and
 * the shared NpcCommandHandler. Variables live in a static list shared by all instances, and -100
 * … -101 blocks test them while a script is queued.
 */
package com.game.engine;

import java.util.Vector;

import com.game.npc.NpcCommandHandler;

public final class ScriptRunner {
    /**
     * Shared by every runner. The constructor empties it, so creating a runner discards all
     * earlier variables.
     */
    private static Vector variables = new Vector();

    private static NpcCommandHandler handler;

    private Vector lines = new Vector();
    public int remaining;
    private int lineIndex;
    private byte state;
    public int executed;
    private String[] args;
    /**
     * Calls to advance left before the next line may run.
     */
    private int delay;
    private boolean ready;
    private ResourceArchive resource;

    private String tag = "m";

    private AnimSprite currentSprite = null;
    private byte nestDepth = 0;
    private byte pendingFlag = 0;

    /**
     * Queues "/ini.s" and calls advance until the state reaches 2, so the init script runs to
     * completion inside the constructor. Any delays in it just cost extra loop passes. When
     * runFlag is set, "/ini.s" must declare Touch, because setVariable throws for an unknown name.
     */
    public ScriptRunner(ResourceArchive archive, int index, boolean runFlag) {
        this.delay = 0;
        this.lines.removeAllElements();
        variables.removeAllElements();
        this.resource = archive;
        loadScript(archive, "/ini.s");

        if (handler == null) {
            handler = new NpcCommandHandler();
        }

        while (this.state != 2) {
            advance();
        }
        if (runFlag) {
            setVariable("Touch", 1);
        }
    }

    public final void runMain(ResourceArchive archive) {
        loadScript(archive, "/main.s");
        this.ready = true;
    }

    public final void advance() {
        if ((this.lines == null) && (this.ready)) {
            return;
        }

        // The delay drops by one per call and is clamped at zero. A line runs only on a call where
        // the delay has reached zero: setDelay(3) gives 30, so 29 calls pass idle and the line
        // runs on the 30th.
        this.delay -= 1;
        if (this.delay < 0) {
            this.delay = 0;
        }

        if ((this.state == 1) && (this.delay == 0)) {
            if (this.lineIndex < this.lines.size()) {
                int pos;
                this.executed += 1;
                // The appended colon lets a bare line such as "-7" parse with no arguments. A
                // non-numeric command parses as -1 and runs as the variable-declaring command.
                String line = this.lines.elementAt(this.lineIndex++) + "";
                if (line.indexOf(":") < 0) {
                    line += ":";
                }
                pos = line.indexOf(":");
                int command = parseIntArg(line.substring(0, pos));
                // Empty pieces are kept: "a,,b" gives "a", "", "b".
                this.args = splitString(line.substring(pos + 1), ',');
                execute(command);
            } else {
                this.state = 2;
                this.lines.removeAllElements();
                this.remaining = 0;
            }
        }
    }


    public final String[] getArgs() {
        return this.args;
    }

    /**
     * Drops the empty arguments of the current line, so "2:54,,56," reads as two steps.
     */
    public final void prepareArgs() {
        Vector kept = new Vector();
        for (int i = 0; i < this.args.length; i++) {
            if (this.args[i].trim().length() > 0) {
                kept.addElement(this.args[i].trim());
            }
        }
        this.args = new String[kept.size()];
        kept.copyInto(this.args);
    }


    /**
     * Appends one delimiter so the last piece is always emitted. "a,,b" gives "a", "", "b", and ""
     * gives a single empty token.
     */
    static String[] splitString(String source, char delimiter) {
        int endIndex = 0;
        Vector tokens = new Vector();
        String src = source + delimiter;

        for (int i = 0; i < src.length(); i++) {
            i = src.indexOf(delimiter, i);
            if (src.charAt(i) != delimiter)
                continue;
            tokens.addElement(src.substring(endIndex, i));
            endIndex = i;
            if (src.charAt(i) == delimiter) {
                endIndex++;
            }
        }

        String[] splits = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            splits[i] = ((String) tokens.elementAt(i));
        }

        return splits;
    }

    public final boolean isEmpty() {
        if (this.lines.size() < 1) {
            return true;
        }
        return false;
    }

    protected final ResourceArchive getResource() {
        return this.resource;
    }

    /**
     * Case-insensitive match on an existing variable. The name must already be declared: a miss
     * leaves index at -1, and elementAt(-1) throws. With duplicates, the first entry is set.
     */
    public static void setVariable(String name, int value) {
        int index = -1;
        for (int i = 0; i < variables.size(); i++) {
            ScriptVariable var = (ScriptVariable) variables.elementAt(i);
            int nameC = var.name.toLowerCase().compareTo(name.toLowerCase());
            if (nameC == 0) {
                index = i;
                break;
            }
        }
        ScriptVariable var = (ScriptVariable) variables.elementAt(index);
        var.value = value;
    }

    public final void pause() {
        this.state = 3;
    }

    public final void setDelay(int value) {
        this.delay = (value * 10);
    }

    public final void start() {
        this.state = 1;
    }

    /**
     * Sets the state outright: 1 runs, 2 stops as finished (the queue is kept), 3 pauses.
     */
    public final void setState(int state) {
        this.state = (byte) state;
    }

    /**
     * Clears the queue and position but leaves the state unchanged.
     */
    public final void reset() {
        this.remaining = 0;
        this.lineIndex = 0;
        this.executed = 0;
        this.lines.removeAllElements();
    }

    public final void finish() {
        this.state = 2;
        this.lines.removeAllElements();
        this.remaining = 0;
    }

    /**
     * Does nothing unless the archive holds the file. A name whose part between the slash and the
     * first dot is a non-negative number pauses the runner; insertScript then sets it running
     * again.
     */
    private void loadScript(ResourceArchive resource, String filename) {
        if ((filename != null) && (resource.contains(filename))) {
            // A file ending in "box" is spliced in at the current line and the queue is kept. Any
            // other file replaces the whole queue.
            if (!filename.endsWith("box")) {
                reset();
            }
            int num = parseIntArg(filename.substring(1, filename.indexOf(".")));
            if (num >= 0) {
                this.state = 3;
            }
            if ((!resource.contains(filename)) && ((resource = GameGlobals.screen.dataFile).contains(filename))) {
                return;
            }
            String text = resource.getText(filename);

            if (filename.endsWith("box")) {
                // A box file is not expanded. One "-1000:name" line is inserted at the current
                // line and reaches execute's default branch. The surrounding carriage returns are
                // needed because insertScript skips the first and last pieces.
                insertScript("\r" + "-1000:" + filename + "\r", 1);
            } else {
                insertScript(text, 0);
            }
        }
    }


    /**
     * Skips the first and last pieces, so the text must begin and end with a carriage return. Mode
     * 1 inserts lines at the current index in order; mode 0 appends them. The runner ends in state
     * 1, with remaining set to the queue length. With Touch at 0,
     * "\r-100:Touch==1\r5:a\r-101\r6\r" drops "5:a" and queues only "6". The -100 and -101 lines
     * themselves are never queued.
     */
    final void insertScript(String script, int mode) {
        String[] lines = splitString(script, '\r');
        int insertPos = this.lineIndex;
        boolean allowExec = true;
        for (int i = 1; i < lines.length - 1; i++) {
            if (lines[i].trim().length() > 0) {
                int pos;
                String line = lines[i].trim();
                String withColon = line + ":";
                pos = withColon.indexOf(":");
                int cmd = parseIntArg(withColon.substring(0, pos));
                // Each -100 resets the depth counter to 1, and a false condition raises it to 2.
                // When a -101 in a skipped region brings the counter to zero, queuing stops for
                // the rest of the script.
                if (cmd == -100) {
                    String condition = line.substring(pos + 1);
                    this.nestDepth = 1;
                    if (!(evaluateCondition(condition))) {
                        allowExec = false;
                        this.nestDepth = (byte) (this.nestDepth + 1);
                    }
                } else {
                    if ((!allowExec) && (cmd == -101)) {
                        this.nestDepth = ((this.nestDepth > 0) ? (byte) (this.nestDepth - 1) : this.nestDepth);
                        if (this.nestDepth == 0) {
                            break;
                        }
                        allowExec = true;
                    }

                    if ((allowExec) && (cmd != -101)) {
                        if (mode == 1) {
                            this.lines.insertElementAt(line, insertPos++);
                        } else {
                            this.lines.addElement(line);
                        }
                    }
                }
            }
        }
        this.state = 1;
        this.remaining = this.lines.size();
    }


    /**
     * Looks for "<", then "==", then ">", and uses the first one found. It compares the named
     * variable with the integer after the operator; the name is matched case-insensitively, and an
     * undeclared name reads 0. With rad at 5, "rad>3" is true. A non-numeric right side compares
     * as -1, and an expression with no operator throws and returns false.
     */
    private static boolean evaluateCondition(String expression) {

        byte operator;
        int num1;
        int num2;
        try {
            byte i = 0;
            String[] operators = {"<", "==", ">"};
            operator = 0;

            int index = 0;

            for (i = 0; i < operators.length; i = (byte) (i + 1)) {

                index = expression.indexOf(operators[i]);

                if (index >= 0) {
                    operator = i;
                    break;
                }
            }

            String name = expression.substring(0, index);

            int varValue = 0;

            if (variables != null) {
                for (int j = 0; j < variables.size(); j++) {
                    ScriptVariable sv = (ScriptVariable) variables.elementAt(j);
                    String tmpName = sv.name.toLowerCase();

                    int nameC = tmpName.compareTo(name.toLowerCase());

                    if (nameC == 0) {

                        System.out.println("sv.name====>>" + sv.name);

                        System.out.println("sv.value====>>" + sv.value);

                        varValue = sv.value;
                        break;
                    }

                }
            }


            num1 = varValue;

            String valueStr = expression.substring(index + operators[operator].length(), expression.length());
            num2 = parseIntArg(valueStr);

            if (index < 0) {
                return false;
            }
        } catch (Exception e) {
            System.out.println(expression + "---------->>条件语句有问题");
            return false;
        }

        switch (operator) {
            case 0:
                if (num1 < num2) {
                    return true;
                }
                return false;
            case 1:
                if (num1 == num2) {
                    return true;
                }
                return false;
            case 2:
                if (num1 > num2) {
                    return true;
                }
                return false;
        }
        return true;
    }


    public final void loadFile(String filename) {
        loadScript(this.resource, filename);
    }

    /**
     * Nothing here restarts the runner. Input stays disabled and the state stays paused until
     * other code changes them.
     */
    public final void setResource(ResourceArchive resource) {
        GameGlobals.input.enabled = false;
        pause();
        this.resource = resource;

    }

    /**
     * A missing argument, or args already cleared, gives "" instead of throwing.
     */
    public final String getArg(int i) {
        try {
            return this.args[i];
        } catch (Exception e) {
        }
        return "";
    }

    public final boolean isTrue(int i) {
        try {
            if (this.args[i].toLowerCase().equals("true")) {
                return true;
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A missing argument gives 0; a non-numeric one gives -1.
     */
    public final int getIntArg(int i) {
        try {
            return parseIntArg(this.args[i]);
        } catch (Exception e) {
        }
        return 0;
    }


    /**
     * An empty string gives 0 and a non-numeric one gives -1, so a malformed command runs as
     * command -1.
     */
    private static int parseIntArg(String s) {
        if ((s.equals("")) || (s == null)) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
        }
        return -1;
    }


    /**
     * Any command not listed goes first to the input controller and then to the shared handler.
     * args is cleared afterwards, so it is valid only during this call.
     */
    private final void execute(int type) {
        switch (type) {
            case -6://加载资源
                // -6 may switch to archive arg1, disabling input and pausing first. It then loads
                // arg0 from the current archive, and unless arg0 is a box file this replaces the
                // rest of the running script.
                String s = getArg(1);
                if ((!s.equals(""))) {
                    GameGlobals.input.enabled = false;
                    pause();

                    this.resource = null;
                    this.resource = new ResourceArchive(s);
                }
                loadFile(getArg(0));

                break;
            case -5:  //延迟/等待
                setDelay(getIntArg(0));

                break;
            case -2:  //创建变量

                // -2 and -1 declare each argument as a variable starting at 0. Declaring a name
                // twice adds a second entry that lookups never reach.
                for (int i = 0; i < this.args.length; i++) {
                    ScriptVariable var = new ScriptVariable(this, this.args[i], 1);

                    variables.addElement(var);
                }
                break;
            case -1:  //创建变量
                for (int i = 0; i < this.args.length; i++) {
                    ScriptVariable var = new ScriptVariable(this, this.args[i], 0);
                    variables.addElement(var);
                }
                break;
            case -4:
            case -3:
                break;
            case -102:  //设置变量(变量名,数值)
                setVariable(getArg(0), getIntArg(1));
                break;
            case -7: //跳过剩余的脚本行
                // Moving past the last line makes the next advance finish the script.
                this.lineIndex = this.lines.size();
                break;
            case -8: //随机数存入变量rad
                // Stores a random value from arg0 up to but not including arg1 in variable rad,
                // which must already be declared.
                setVariable("rad", GameGlobals.randomRange(getIntArg(0), getIntArg(1)));
                break;
            default:  //其他游戏脚本命令
                GameGlobals.input.onCommand(type);
                handler.handleCommand(type);
        }
        this.args = null;
    }
}
