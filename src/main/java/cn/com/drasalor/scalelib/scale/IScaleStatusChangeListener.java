/*
 * Receives numeric progress codes with short text as a measurement session advances.
 */
package cn.com.drasalor.scalelib.scale;

public interface IScaleStatusChangeListener {
    void setStatus(int status, String msg);
}
