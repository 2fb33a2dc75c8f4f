/*
 * Feeds short scripts to the game's script runner and checks which lines it keeps, the variables
 * it holds and the engine fields its commands set. Each line is a code, optionally followed by a
 * colon and comma-separated arguments. -100 opens a block with a condition and -101 closes it.
 * queue clears the runner before each insert, so a test sees only the lines it just gave;
 * waitForScript is called before reading what ran.
 */
package com.game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The script rules the tutorial and the walkthrough rest on: conditional blocks, variables and the
 * game's callbacks.
 */
public class ScriptTest {
    private static Vector<?> queue(Phone phone, String script) throws Exception {
        Object runner = phone.runner();
        Phone.call(runner, "reset");
        // Scripts are written with '\n' and turned into '\r' before insertion.
        Phone.call(runner, "insertScript", script.replace('\n', '\r'), Integer.valueOf(0));
        return (Vector<?>) Phone.field(runner, "lines");
    }

    @Test
    public void blocksKeepTheirLinesOnlyWhenTheirConditionHolds() throws Exception {
        Phone phone = Phone.startToMenu(false);
        Phone.call(phone.runner(), "setVariable", "rad", Integer.valueOf(3));
        // With rad = 3: rad<5 holds, rad>5 fails, rad==3 holds, Touch==0 fails. The -5:5 line
        // outside any block is always kept, and the -100 and -101 lines are dropped.
        Vector<?> lines = queue(phone, "\n-100:rad<5\n-5:1\n-101:\n-100:rad>5\n-5:2\n-101:\n"
                + "-100:rad==3\n-5:3\n-101:\n-100:Touch==0\n-5:4\n-101:\n-5:5\n");
        assertEquals("[-5:1, -5:3, -5:5]", lines.toString());
        phone.exit();
    }

    @Test
    public void variablesAreDeclaredSetAndReadByName() throws Exception {
        Phone phone = Phone.startToMenu(false);
        // hp is declared with -1 and set as HP with -102, yet reads back as hp == 7. -8:4,5 leaves
        // rad reading 4.
        queue(phone, "\n-1:hp\n-102:HP,7\n-8:4,5\n");
        phone.waitForScript();
        Vector<?> lines = queue(phone, "\n-100:hp==7\n-5:1\n-101:\n-100:rad==4\n-5:2\n-101:\n");
        assertEquals("[-5:1, -5:2]", lines.toString());
        phone.exit();
    }

    @Test
    public void aLineWithoutArgumentsAndALoadFromTheStartArchiveRun() throws Exception {
        Phone phone = Phone.startToMenu(false);
        Object runner = phone.runner();
        // -4 has no colon or arguments and still runs.
        queue(phone, "\n-4\n-102:rad,9\n");
        phone.waitForScript();
        assertEquals("both lines ran", 2, Phone.field(runner, "executed"));
        Vector<?> variables = (Vector<?>) Phone.field(runner, "variables");
        int declared = variables.size();
        queue(phone, "\n-6:/ini.s\n");
        phone.waitForScript();
        // Loading /ini.s with -6 adds two more entries to the variables vector.
        assertEquals("ini.s declared its two variables again", declared + 2, variables.size());
        phone.exit();
    }

    @Test
    public void messageCommandsReachTheGameAndWait() throws Exception {
        Phone phone = Phone.startToMenu(false);
        Object engine = phone.engine();
        // Code 10 sets the message and the asked piece id, then halts the runner at line index 2,
        // before -5:1.
        queue(phone, "\n12:true\n10:选中绿块,2\n-5:1\n");
        phone.waitForScript();
        assertEquals(Boolean.TRUE, Phone.field(engine, "hasMessage"));
        assertEquals("选中绿块", Phone.field(engine, "message"));
        assertEquals(2, Phone.field(engine, "askedNpcId"));
        assertEquals("the script waits for the piece before -5:1", 2, Phone.field(phone.runner(), "lineIndex"));
        // Code 11 asks for key 4. The 12:false after it does not run, so hasMessage stays true.
        queue(phone, "\n11:按右键,4\n12:false\n");
        phone.waitForScript();
        assertEquals(4, Phone.field(engine, "askedKey"));
        assertEquals("the script waits for the key", Boolean.TRUE, Phone.field(engine, "hasMessage"));
        phone.exit();
    }
}
