/*
 * Mutable holder for a single name, empty until setName replaces it.
 */
package app.bluetooth;

public final class NameHolder {
   public String name = "";

   public NameHolder() {
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String value) {
      this.name = value;
   }
}
