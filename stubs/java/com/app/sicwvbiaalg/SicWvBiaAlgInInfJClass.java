// Stand-in for the input record of the SicWvBiaAlg body-composition algorithm (not served by any
// registry). Fixed point: age and height x10 (years, cm), weight x100 (kg), impedance in ohms,
// sex 1 = male, 0 = female.
package com.app.sicwvbiaalg;

public class SicWvBiaAlgInInfJClass {
    short age;
    short height;
    byte sex;
    short weight;
    int impedance;
    short productNum;
    short bwr;

    public void setAge(short age) {
        this.age = age;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public void setSex(byte sex) {
        this.sex = sex;
    }

    public void setWeight(short weight) {
        this.weight = weight;
    }

    public void setImpedance(int impedance) {
        this.impedance = impedance;
    }

    public void setProductNum(short productNum) {
        this.productNum = productNum;
    }

    public void setBWR(short bwr) {
        this.bwr = bwr;
    }
}
