/*
 * Maps obesity-degree codes 1 to 7 to labels; declaration order differs from code order, since
 * OBESITY_LIGHT carries 3 and OBESITY_NORMAL carries 2.
 */
package cn.com.drasalor.scalelib.bean;

public enum Obesity {
    OBESITY_EMACIATION(1,"消瘦"),
    OBESITY_LIGHT(3,"偏瘦"),
    OBESITY_NORMAL(2,"正常"),
    OBESITY_LIGHT_FAT(4,"肥胖"),
    OBESITY_MODERATE_FAT(5,"轻度肥胖"),
    OBESITY_SEVERE_FAT(6,"中度肥胖"),
    OBESITY_EXTREME_FAT(7,"重度肥胖");

    private int index;
    private String des;

    Obesity(int index, String des) {
        this.index = index;
        this.des = des;
    }
    /**
     * Matches the stored index, not the ordinal, so getDes(2) returns the OBESITY_NORMAL label;
     * unmatched codes return null.
     */
    public static String getDes(int index) {
        for (Obesity obesity : values()){
            if (index == obesity.index) {
                return obesity.des;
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
