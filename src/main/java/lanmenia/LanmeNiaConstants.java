/*
 * Gives each implementing class a shared debug flag that gates its log output.
 */
package lanmenia;

import app.util.BuildConfigReader;

/**
 * 受取画面で利用する定数。
 *
 */
public interface LanmeNiaConstants {

    boolean debug = BuildConfigReader.debug;

}
