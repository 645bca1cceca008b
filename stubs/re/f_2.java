// Stand-in for Joda-Time's DateTimeZone as the re/*.java copy names it: only passed around, no member is called.
package re;

public abstract class f_2 {
}
