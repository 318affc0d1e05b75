// Stand-in for the output record of the SicWvBiaAlg body-composition algorithm (not served by any
// registry): an error flag (0 = none), the body water ratio x10000 and the visceral fat rating x100.
package com.app.sicwvbiaalg;

public class SicWvBiaAlgOutInfJClass {
    private final int errFlag;
    private final int bwr;
    private final int vfr;

    SicWvBiaAlgOutInfJClass(int errFlag, int bwr, int vfr) {
        this.errFlag = errFlag;
        this.bwr = bwr;
        this.vfr = vfr;
    }

    public int getErrFlag() {
        return errFlag;
    }

    public int getBWR() {
        return bwr;
    }

    public int getVFR() {
        return vfr;
    }
}
