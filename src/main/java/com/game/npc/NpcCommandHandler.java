/*
 * Runs one script command by code: spawning a piece, pointing the camera at one, queuing a
 * scripted walk, or opening, closing or refreshing the screen, setting screenMode to 4 or 2 along
 * the way. Codes outside 0 to 5 do nothing.
 */
package com.game.npc;

import com.game.GameDisplay;
import com.game.GameEngine;
import com.game.engine.GameGlobals;

public final class NpcCommandHandler extends GameDisplay {
  public final void handleCommand(int CmdType) {
    switch (CmdType) {
      case 0:
        // Arguments are type, tile column and tile row; the fourth is read and not passed on.
        int typeId = GameGlobals.scriptRunner.getIntArg(0);
        int mapX = GameGlobals.scriptRunner.getIntArg(1);
        int mapY = GameGlobals.scriptRunner.getIntArg(2);
        GameGlobals.scriptRunner.getIntArg(3);
        NpcSpawner.spawn(typeId, mapX, mapY);
        break;
      case 1:
        screenMode = 4;
        int npcIdx = GameGlobals.scriptRunner.getIntArg(0);
        // The camera follows the first piece of that type, and the choice menu is placed at its
        // position.
        GameGlobals.camera = NpcSpawner.getNpc(npcIdx);
        GameEngine.choiceMenu.x = GameGlobals.camera.x;
        GameEngine.choiceMenu.y = GameGlobals.camera.y;
        GameGlobals.scriptRunner.setState(3);
        break;
      case 2:
        screenMode = 2;
        GameGlobals.scriptRunner.prepareArgs();
        String rawParams[] = GameGlobals.scriptRunner.getArgs();
        int actionCodes[] = new int[rawParams.length];
        // Each script argument is converted, in order, into one action code.
        for (int i = 0; i < rawParams.length; i++) {
          actionCodes[i] = GameGlobals.scriptRunner.getIntArg(i);
        }
        Npc.enqueueAll(actionCodes);
        break;
      case 3:
        screenMode = 4;
        GameGlobals.screen.open();
        break;
      case 4:
        screenMode = 2;
        GameGlobals.screen.close();
        break;
      case 5:
        GameGlobals.screen.refresh();
        break;
    }
  }
}
