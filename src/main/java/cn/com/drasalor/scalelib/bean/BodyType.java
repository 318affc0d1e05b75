/*
 * Maps the nine body-type codes 1 to 9 to Chinese labels, with a static lookup by code that
 * EvaluationResultBean.toString uses to print the physique value.
 */
package cn.com.drasalor.scalelib.bean;

public enum BodyType {
    TYPE_RECESSIVE_OBESITY(1, "隐型肥胖型"),
    TYPE_TOO_MUCH_FAT(2, "脂肪过多型"),
    TYPE_OBESITY(3, "肥胖型"),
    TYPE_MUSCLE_DEFICIENCY(4, "肌肉不足型"),
    TYPE_HEALTHY(5, "健康匀称型"),
    TYPE_OVERWEIGHT_MUSCLE(6, "超重肌肉型"),
    TYPE_EMACIATION(7, "消瘦型"),
    TYPE_LOW_FAT(8, "低脂肪型"),
    TYPE_SPORTSMAN(9, "运动员型");
    private int index;
    private String des;

    BodyType(int index, String des) {
        this.index = index;
        this.des = des;
    }

    /**
     * Scans the constants in declaration order and returns the label of the first one whose index
     * equals the argument; an unmatched code such as 0 returns null.
     */
    public static String getDes(int index) {
        for (BodyType bodyType : values()) {
            if (index == bodyType.index) {
                return bodyType.des;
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
