/*
 * Picks the scale driver for a BLE device by its advertised name and forwards session start and
 * lifecycle calls to it. The chosen driver and a numeric device type stay in fields until a later
 * setBle call matches another name.
 */
package cn.com.drasalor.scalelib.scale;

import cn.com.drasalor.scalelib.bean.User;
import cn.com.drasalor.scalelib.data.BleDevice;

public class ScaleFactory {
    private BaseScale baseScale;
    /**
     * Starts at 0 and changes only when a matching branch assigns it.
     */
    private int deviceType ;
    /**
     * An exact, case-sensitive name match picks a singleton driver and starts its session; an
     * unmatched name leaves baseScale and deviceType as they were, and VScale_FE sets baseScale
     * without touching deviceType.
     */
    public void setBle(BleDevice bleDevice, User user, IScaleStatus scaleStatusListener ,IScaleStatusChangeListener changeListener) {
        if ("VScale".equals(bleDevice.getName())){
            baseScale = M1Scale.getInstance();
            baseScale.setOnScaleStatus(bleDevice,user,scaleStatusListener,changeListener);
            deviceType = 1;
        }else  if ("BodyMini1".equals(bleDevice.getName())){
            baseScale = N1Scale.getInstance();
            baseScale.setOnScaleStatus(bleDevice,user,scaleStatusListener,changeListener);
            deviceType = 2;
        }else if ("VScale_M2".equals(bleDevice.getName())){
            baseScale = M2Scale.getInstance();
            baseScale.setOnScaleStatus(bleDevice,user,scaleStatusListener,changeListener);
            deviceType =6;
        }else if ("VScaleM1".equals(bleDevice.getName())){
            baseScale = M1NewScale.getInstance();
            baseScale.setOnScaleStatus(bleDevice,user,scaleStatusListener,changeListener);
            deviceType =7;
        } else if ("VScaleM1_pro_new".equals(bleDevice.getName())){
            baseScale = M1ProScaleXH.getInstance();
            baseScale.setOnScaleStatus(bleDevice,user,scaleStatusListener,changeListener);
            deviceType =9;
        }else if("VScale_FE".equals(bleDevice.getName())){
            baseScale = FEScale.getInstance();
            baseScale.setOnScaleStatus(bleDevice,user,scaleStatusListener,changeListener);
        }
    }

    public void setBle(BleDevice bleDevice, User user, IScaleStatus scaleStatusListener) {
        // Same as the four-argument form with no change listener.
        setBle(bleDevice, user, scaleStatusListener,  null);
    }

    /**
     * Null until setBle has matched a name.
     */
    public BaseScale getBaseScale() {
        return baseScale;
    }

    /**
     * onStop and onDestroy do nothing until a driver has been chosen.
     */
    public   void  onStop(){
        if (baseScale != null){
            baseScale.onStop();
        }
    }

    public void onDestroy(){
     if (baseScale != null){
         baseScale.onDestroy();
          }
    }
    public int getCurrentDeviceType(){
        return deviceType;
    }
}
