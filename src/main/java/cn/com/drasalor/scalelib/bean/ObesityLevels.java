/*
 * Maps the fat-level codes 1 to 6, declared in ascending order, to labels that
 * EvaluationResultBean.toString prints for its fatLevel field.
 */
package cn.com.drasalor.scalelib.bean;

public enum ObesityLevels {
    WEIGHT_LIGHT(1,"较轻"),
    WEIGHT_NORMAL(2,"正常"),
    WEIGHT_LIGHT_FAT(3,"超重"),
    WEIGHT_MODERATE_FAT(4,"肥胖一级"),
    WEIGHT_SEVERE_FAT(5,"肥胖二级"),
    WEIGHT_EXTREME_FAT(6,"肥胖三级");

    private int index;
    private String des;

    ObesityLevels(int index, String des) {
        this.index = index;
        this.des = des;
    }
    /**
     * Scans the constants by stored index; a code outside 1 to 6, including the default 0, returns
     * null.
     */
    public static String getDes(int index) {
        for (ObesityLevels obesityLevels : values()){
            if (index == obesityLevels.index) {
                return obesityLevels.des;
            }
        }
        return null;
    }
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }
}
