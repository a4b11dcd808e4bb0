/*
 * Builds four lookup tables once, when the class loads; each maps an enum constant's ordinal to a
 * fixed case number starting at 1. A switch reads table[value.ordinal()] and branches on that
 * number, so 0 matches no case. PlayOrder gets two case numbers, PlaylistStatus three (its error
 * statuses only), PlaybackState four and LoopMode three.
 */
package net.mivorio.dev24266.app204666;

/**
 * Tables that map enum ordinals to fixed case numbers, so switches over these enums keep working
 * if the constants are reordered.
 */
final class EnumSwitchMaps
{
   /**
    * Each table is sized to the enum's current constant count. An ordinal without an entry maps to
    * 0.
    */
   static final int $SwitchMap$net$mivorio$dev24266$app204666$PlayOrder[] = new int[PlayOrder.values().length];
   /**
    * Left blank here and assigned in the static block below, which a static final field allows
    * exactly once during initialisation.
    */
   static final int $SwitchMap$net$mivorio$dev24266$app204666$PlaylistStatus[];
   static final int $SwitchMap$net$mivorio$dev24266$app204666$PlaybackState[];
   static final int $SwitchMap$net$mivorio$dev24266$app204666$LoopMode[];

   static 
   {
      try
      {
         // NoSuchFieldError is swallowed, so a constant that no longer exists leaves its slot at 0
         // instead of failing class initialisation.
         $SwitchMap$net$mivorio$dev24266$app204666$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         // Example: if SHUFFLE has ordinal 1, slot 1 holds 2, and a switch over a SHUFFLE value
         // takes case 2 wherever SHUFFLE sits in the enum.
         $SwitchMap$net$mivorio$dev24266$app204666$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
      }
      catch( NoSuchFieldError ex ) { }

      // Each table is allocated just before its entries are written, in declaration order.
      $SwitchMap$net$mivorio$dev24266$app204666$PlaylistStatus = new int[PlaylistStatus.values().length];
      try
      {
         // Only the three error statuses get case numbers; any other PlaylistStatus reads 0, which
         // matches no case.
         $SwitchMap$net$mivorio$dev24266$app204666$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         $SwitchMap$net$mivorio$dev24266$app204666$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         $SwitchMap$net$mivorio$dev24266$app204666$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      }
      catch( NoSuchFieldError ex ) { }

      $SwitchMap$net$mivorio$dev24266$app204666$PlaybackState = new int[PlaybackState.values().length];
      try
      {
         // Case numbers follow the order written here, not the enum's own, so Preparing is case 1
         // whatever its ordinal.
         $SwitchMap$net$mivorio$dev24266$app204666$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         $SwitchMap$net$mivorio$dev24266$app204666$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         $SwitchMap$net$mivorio$dev24266$app204666$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         $SwitchMap$net$mivorio$dev24266$app204666$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
      }
      catch( NoSuchFieldError ex ) { }

      $SwitchMap$net$mivorio$dev24266$app204666$LoopMode = new int[LoopMode.values().length];
      try
      {
         // LoopMode's table covers all three of its constants, so every LoopMode value maps to a
         // non-zero case.
         $SwitchMap$net$mivorio$dev24266$app204666$LoopMode[LoopMode.OFF.ordinal()] = 1;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         $SwitchMap$net$mivorio$dev24266$app204666$LoopMode[LoopMode.ONE_TRACK.ordinal()] = 2;
      }
      catch( NoSuchFieldError ex ) { }
      try
      {
         $SwitchMap$net$mivorio$dev24266$app204666$LoopMode[LoopMode.ALL_TRACKS.ordinal()] = 3;
      }
      catch( NoSuchFieldError ex ) { }
   }
}
