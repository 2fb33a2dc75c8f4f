/*
 * Converts raw key codes into the codes the engine dispatches on. The absolute value is taken
 * first; in the normal layout four codes map to directions 1 to 4, then codes 11, 20, 21 and 22
 * map to 7, select 5 and soft keys 6 and 7. Two device models have 21 and 22 swapped. One model
 * also has some letter key codes turned into keypad digit codes, and any other code is returned as
 * its absolute value.
 */
package com.game;

import com.game.engine.GameConstants;

public final class KeyMapper extends GameDisplay {

 public static int mapKeyCode(int keyCode)
 {
  // Taking the absolute value means negative and positive forms of a code map alike.
  int code = Math.abs(keyCode);
  if (currentLayout == normalLayout)
  {
   switch (code)
   {
   case 1:
    return 1;
   case 2:
    return 3;
   case 5:
    return 4;
   case 6:
    return 2;
   }
  }
  // Layouts other than the normal one, and normal-layout codes not matched above, continue here.
  switch (code)
  {
  case 11:
   return 7;
  case 20:
   return 5;
  case 21:
   if (GameConstants.deviceModel.equals("E2") || GameConstants.deviceModel.equals("V8"))
   {
    return 6;
   }
   return 7;
  case 22:
   if (GameConstants.deviceModel.equals("E2") || GameConstants.deviceModel.equals("V8"))
   {
    return 7;
   }
   return 6;
  default:
   // letter keys of this model are mapped to keypad codes
   if(GameConstants.deviceModel.equals("E62")){
    switch (code)
    {
     case 98:
      return 56;
     case 102:
      return 52;
     case 104:
      return 54;
     case 106:
      return 35;
     case 109:
      return 48;
     case 110:
      return 57;
     case 114:
      return 49;
     case 116:
      return 50;
     case 117:
      return 42;
     case 118:
      return 55;
     case 121:
      return 51;
    }
   }
   return code;
  }
 }
}
