/*
 * Stand-in for the javax.comm serial driver type, loaded by the adapter only on Windows.
 */
package javax.comm;

public interface CommDriver {

    void initialize();
}
