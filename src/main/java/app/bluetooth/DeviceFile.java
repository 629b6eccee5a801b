/*
 * Immutable description of one file reported by the device (position, duration, name and size),
 * compared by value and exportable as a string-keyed map.
 */
package app.bluetooth;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class DeviceFile {
   /**
    * Has no getter; it is read only through toMap, equals, hashCode and toString.
    */
   public final int index;
   public final int duration;
   public final String name;
   public final int fileSize;

   public DeviceFile(int index, int duration, String name, int fileSize) {
      this.index = index;
      this.duration = duration;
      this.name = name;
      this.fileSize = fileSize;
   }

   public final int getDuration() {
      return this.duration;
   }

   public final String getName() {
      return this.name;
   }

   public final int getFileSize() {
      return this.fileSize;
   }

   /**
    * Builds a map with the keys index, duration, name and fileSize, with the numbers boxed as
    * Integer, in the listed key order.
    */
   public final Map toMap() {
      return MapsKt.mapOf(TuplesKt.to("index", this.index), TuplesKt.to("duration", this.duration), TuplesKt.to("name", this.name), TuplesKt.to("fileSize", this.fileSize));
   }

   public int hashCode() {
      // Uses the usual 31-multiplier combination over the same four fields that equals compares,
      // so equal files hash alike.
      return ((Integer.hashCode(this.index) * 31 + Integer.hashCode(this.duration)) * 31 + this.name.hashCode()) * 31 + Integer.hashCode(this.fileSize);
   }

   /**
    * Two files are equal only when index, duration, name and size all match, so the same name at
    * another index is a different file.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DeviceFile)) {
         return false;
      } else {
         DeviceFile that = (DeviceFile)other;
         if (this.index != that.index) {
            return false;
         } else if (this.duration != that.duration) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else {
            return this.fileSize == that.fileSize;
         }
      }
   }

   public String toString() {
      return "DeviceFile(index=" + this.index + ", duration=" + this.duration + ", name=" + this.name + ", fileSize=" + this.fileSize + ")";
   }
}
