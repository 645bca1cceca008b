// Stand-in for Joda-Time's DateTimeFieldType as the re/*.java copy names it (c_2.n()): no member is called.
package re;

public abstract class d_2 {
}
