package re;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;

public abstract class a_2 extends Chronology {
    public abstract c_2 A();

    public abstract g_2 B();

    public abstract c_2 C();

    public abstract g_2 D();

    public abstract c_2 E();

    public abstract c_2 F();

    public abstract g_2 G();

    public abstract a_2 H();

    public abstract a_2 I(DateTimeZone zone);

    public abstract c_2 J();

    public abstract c_2 K();

    public abstract c_2 L();

    public abstract g_2 M();

    public abstract g_2 a();

    public abstract c_2 b();

    public abstract c_2 c();

    public abstract c_2 d();

    public abstract c_2 e();

    public abstract c_2 f();

    public abstract c_2 g();

    public abstract g_2 h();

    public abstract c_2 i();

    public abstract g_2 j();

    /**
     * Combines the seven fields given, from year down to millis, into a single long.
     */
    public abstract long k(int year, int month, int day, int hour, int minute, int second, int millis);

    public abstract DateTimeZone l();

    public abstract c_2 m();

    public abstract g_2 n();

    public abstract c_2 o();

    public abstract c_2 p();

    public abstract g_2 q();

    public abstract g_2 r();

    public abstract c_2 s();

    public abstract c_2 t();

    /**
     * Redeclared abstract so that every concrete subclass must supply its own toString.
     */
    @Override // java.lang.Object
    public abstract String toString();

    public abstract c_2 u();

    public abstract c_2 v();

    public abstract g_2 w();

    public abstract c_2 x();

    public abstract g_2 y();

    public abstract c_2 z();
}
