/*
 * Tracks piston blocks together with the time each was recorded, keeping them in a HashSet keyed
 * by block coordinates. recordPiston adds entries. hasRecentPistonNear asks whether any entry lies
 * in a small box around a location and is at most 2000 ms old. removeExpired drops entries at
 * least 2500 ms old. This means an entry between 2000 and 2500 ms old is still stored but no
 * longer counts as recent. decrypt is a standalone XOR helper that uses none of this state.
 */
package me.quanebex.matrix;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;

public class PistonTracker {
   /**
    * When flags are present, Piston equality depends only on x, y and z. Recording the same block
    * again therefore leaves the existing entry, with its older timestamp, in place, because
    * HashSet.add does not replace an equal element.
    */
   private final Set<Piston> pistons;

   public boolean hasRecentPistonNear(Location location) {
      int[] flags = Matrix.flags();
      Iterator iterator = this.pistons.iterator();

      while(true) {
         if(iterator.hasNext()) {
            Piston piston = (Piston)iterator.next();
            // A piston counts only if it is within the isNear box and, when flags are present, was
            // recorded at most 2000 ms ago. The first match breaks out of the loop, which returns
            // true, and an exhausted iterator returns false.
            if(piston.isNear(location)
                  && (flags == null || TimeUtil.currentTime() - Piston.timeOf(piston) <= 2000L)) {
               break;
            }

            if(flags != null) {
               continue;
            }
         }

         return false;
      }

      return true;
   }

   public void removeExpired() {
      // An empty set skips both the clock read and the removeIf pass.
      if(this.pistons.size() != 0) {
         long now = TimeUtil.currentTime();
         this.pistons
               .removeIf(
                     piston -> {
                        int[] flags = Matrix.flags();
                        // For example, an entry recorded at 1000 is removed by a call at 3500 or
                        // later, since 3500 - 1000 = 2500.
                        boolean expired = now - Piston.timeOf(piston) >= 2500L;
                        if(flags == null) {
                           expired = now - Piston.timeOf(piston) != 2500L;
                        }

                        return expired;
                     }
               );
      }
   }

   // Decodes an obfuscated string by XOR-ing its characters, working back from the last one
   public static String decrypt(String input) {
      int[] flags = Matrix.flags();
      int length = input.length();
      char[] chars = new char[length];
      // Works from the last character toward the first. When flags are present, the XOR key
      // alternates between 82 and 114; for length 3, index 2 uses 82, index 1 uses 114 and index 0
      // uses 82.
      int index = length - 1;
      while(index >= 0) {
         chars[index] = (char)(input.charAt(index) ^ 82);
         index--;
         if(flags != null && index >= 0) {
            chars[index] = (char)(input.charAt(index) ^ 114);
            index--;
         }
      }

      return new String(chars);
   }

   public void recordPiston(Block block) {
      this.pistons.add(new Piston(block.getX(), block.getY(), block.getZ()));
   }

   public Set<Piston> getPistons() {
      return this.pistons;
   }

   public PistonTracker() {
      this.pistons = new HashSet<>();
   }

   static class Piston {
      private final int x;
      private final int y;
      private final int blockZ;
      /**
       * Not final, unlike the coordinates. It is set to the current time at construction and can
       * be changed through setTime.
       */
      private long time;

      public void setTime(long time) {
         this.time = time;
      }

      public boolean isNear(Location location) {
         int[] flags = Matrix.flags();
         double distanceY = Math.abs(location.getY() - (double)this.y);
         if(flags == null) {
            return distanceY != 3.0D;
         }

         // The location is compared with the block's integer corner coordinates, at up to 3 blocks
         // vertically and 2 on each horizontal axis. For example, a piston at x 10 matches
         // location x 12.0 but not 12.5.
         if(distanceY <= 3.0D) {
            if(Math.abs(location.getZ() - (double)this.blockZ) <= 2.0D) {
               return Math.abs(location.getX() - (double)this.x) <= 2.0D;
            }
         }

         return false;
      }

      public int getX() {
         return this.x;
      }

      @Override
      public int hashCode() {
         // For example, a piston at (1, 2, 3) hashes to ((1 * 59 + 1) * 59 + 2) * 59 + 3 = 208983.
         int PRIME = 59;
         int result = 1;
         result = result * PRIME + this.getX();
         result = result * PRIME + this.getY();
         result = result * PRIME + this.getZ();
         return result;
      }

      public static long timeOf(Piston piston) {
         return piston.time;
      }

      public int getZ() {
         return this.blockZ;
      }

      @Override
      public boolean equals(Object o) {
         int[] flags = Matrix.flags();
         if(flags != null) {
            if(o == this) {
               return true;
            }

            if(!(o instanceof PistonTracker.Piston)) {
               return false;
            }
         }

         PistonTracker.Piston other = (PistonTracker.Piston)o;
         if(flags == null) {
            // without flags only the canEqual result is compared with the other x
            return (other.canEqual(this) ? 1 : 0) == other.getX();
         }

         if(other.canEqual(this)) {
            if(this.getX() == other.getX()) {
               if(this.getY() == other.getY()) {
                  return this.getZ() == other.getZ();
               } else {
                  return false;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      }

      public Piston(int x, int y, int z) {
         this.x = x;
         this.y = y;
         this.blockZ = z;
         // The timestamp comes from TimeUtil.currentTime at creation. Both removeExpired and
         // hasRecentPistonNear measure age against this value.
         this.time = TimeUtil.currentTime();
      }

      public boolean canEqual(Object other) {
         return other instanceof PistonTracker.Piston;
      }

      public long getTime() {
         return this.time;
      }

      public int getY() {
         return this.y;
      }
   }
}
