/*
 * Immutable result of a query, holding a success flag, a status code, a duration and a file name.
 * isSuccess and getCode are aliases for queryOk and status. equals, hashCode and toString cover
 * all four fields, so snapshots compare by value.
 */
package cn.melmevio.leadeepAI.bluetooth;

import kotlin.jvm.internal.Intrinsics;

public final class QuerySnapshot {
   public final int status;
   public final int duration;
   public final boolean queryOk;
   public final String fileName;

   public QuerySnapshot( boolean queryOk,  int status,  int duration,  String fileName) {
      super();
      // A null fileName throws NullPointerException here, so every snapshot has a non-null name
      // for equals and hashCode.
      fileName.getClass();
      this.queryOk = queryOk;
      this.status = status;
      this.duration = duration;
      this.fileName = fileName;
   }

   public final boolean getQueryOk() {
      return this.queryOk;
   }

   public final int getStatus() {
      return this.status;
   }

   public final int getDuration() {
      return this.duration;
   }

   public final String getFileName() {
      return this.fileName;
   }

   public final boolean isSuccess() {
      return this.queryOk;
   }

   public final int getCode() {
      return this.status;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof QuerySnapshot)) {
         return false;
      } else {
         QuerySnapshot snapshot = (QuerySnapshot)other;
         if (this.queryOk != snapshot.queryOk) {
            return false;
         } else if (this.status != snapshot.status) {
            return false;
         } else if (this.duration != snapshot.duration) {
            return false;
         } else {
            return Intrinsics.areEqual(this.fileName, snapshot.fileName);
         }
      }
   }

   public int hashCode() {
      int queryOkHash = Boolean.hashCode(this.queryOk);
      int statusHash = Integer.hashCode(this.status);
      int durationHash = Integer.hashCode(this.duration);
      // Fields are combined in declaration order with multiplier 31, so equal snapshots always
      // hash alike.
      return ((queryOkHash * 31 + statusHash) * 31 + durationHash) * 31 + this.fileName.hashCode();
   }

   public String toString() {
      return "QuerySnapshot(queryOk=" + this.queryOk + ", status=" + this.status + ", duration=" + this.duration + ", fileName=" + this.fileName + ')';
   }
}
