// Stand-in for Joda-Time's DurationFieldType as the re/*.java copy names it (g_2.h()): no member is called.
package re;

public abstract class h_2 {
}
