/*
 * Holds one body-composition evaluation result as a serializable set of plain fields, each written
 * by a setter and read by a getter with no checks and no derived values. Most measures come as a
 * value with an upper and lower bound, for example fatPercentage with fatPercentageMax and
 * fatPercentageMin. The int codes fatLevel, physique and obesity are stored raw and turned into
 * text only in toString, through the ObesityLevels, BodyType and Obesity lookups. No method ties
 * fields together, so each bound must be set separately; a field never set reads as 0, or null for
 * liverFatRisk.
 */
package cn.com.drasalor.scalelib.bean;

import java.io.Serializable;

public class EvaluationResultBean implements Serializable{
    /**
     * A fixed serial version id keeps serialized instances readable after recompiling, as long as
     * field changes stay compatible; changing the number makes earlier serialized data fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2048992680944109412L;
    /**
     * BMI and LBM are upper-case field names, so their accessors are getBMI/setBMI and
     * getLBM/setLBM rather than the lower-camel form the other fields use.
     */
    private  float BMI;// BMI
    private  float bmiMax;//bmi上限
    private  float bmiMin;//bmi下限
    private  float boneMuscleWeight;//骨骼肌
    private  float boneMuscleWeightMax;//骨骼肌上限
    private  float boneMuscleWeightMin;//骨骼肌下限
    private  float boneWeight;//骨质
    private  float boneWeightMax;//骨质上限
    private  float boneWeightMin;//骨质下限
    private  float fatPercentage;//体脂率
    private  float fatPercentageMax;//体脂率上限
    private  float fatPercentageMin;//体脂率下限
    private  float fatWeight;//脂肪重
    private  float fatWeightMax;//脂肪重上限
    private  float fatWeightMin;//脂肪重下限
    private  float muscleWeight;//肌肉重
    private  float muscleWeightMax;//肌肉重上限
    private  float muscleWeightMin;//肌肉重下限
    private  float proteinWeight;//蛋白质
    private  float proteinWeightMax;//蛋白质上限
    private  float proteinWeightMin;//蛋白质下限
    private  float weight;//体重
    private  float sw;//标准体重
    private  float swMax;//标准体重上限
    private  float swMin;//标准体重下限
    /**
     * The visceral fat bounds are ints while the value itself, visceralFatPercentage, is a float,
     * so a bound cannot hold a fraction and comparing value to bound widens the int to float.
     */
    private int visceralFatPercentageMax;//内脏脂肪指数上限
    private int visceralFatPercentageMin;//内脂下限
    private  float waterWeight;//水分
    private  float waterWeightMax;//水分上限
    private  float waterWeightMin;//水分下限
    /**
     * Its setter sits near the top of the class and its getter further down; both use the same int
     * field.
     */
    private int hepaticAdiposeInfiltration;//肝脏脂肪指数
    private  float muscleControl;//肌肉控制量
    private  float score;//分数
    private  float waterPercentage;//水分率
    private  float weightControl;//体重控制
    private  float fatControl;//脂肪控制量
    /**
     * A raw code looked up in ObesityLevels, which defines 1 to 6; the default 0 has no match
     * there.
     */
    private int fatLevel;//肥胖等级
    /**
     * Stored as float but read back through getLBM as double.
     */
    private float LBM;//去脂体重（除去脂肪的体重）
    private  float bmr;//基础代谢率
    private  float bodyAge;//身体年龄
    private  float m_smm;//标准肌肉量
    /**
     * A code looked up in BodyType, which defines 1 to 9; getphysique, getPhysique, setphysique
     * and setPhysique all read or write this one field.
     */
    private int physique;//体型
    /**
     * A code looked up in Obesity, which defines 1 to 7, when toString prints it.
     */
    private int obesity;//肥胖度
    private float visceralFatPercentage;//内脏脂肪指数
    /**
     * Kept apart from LBM: no method copies one into the other, so a caller that wants both filled
     * must set each on its own.
     */
    private float fatFreeBodyWeight;//去脂体重
    private float fatFreeBodyWeightMax;//去脂体重上限
    private float fatFreeBodyWeightMin;//去脂体重下限
    private float goalWeight;//目标体重
    /**
     * The only reference-typed field; it stays null until set, and toString prints it as given.
     */
    private String liverFatRisk;//肝脂肪风险

    /**
     * The visceral fat bound accessors take and return int, matching their fields, unlike the
     * float getVisceralFatPercentage.
     */
    public int getVisceralFatPercentageMax() {
        return visceralFatPercentageMax;
    }

    public void setVisceralFatPercentageMax(int visceralFatPercentageMax) {
        this.visceralFatPercentageMax = visceralFatPercentageMax;
    }

    public int getVisceralFatPercentageMin() {
        return visceralFatPercentageMin;
    }

    public void setVisceralFatPercentageMin(int visceralFatPercentageMin) {
        this.visceralFatPercentageMin = visceralFatPercentageMin;
    }

    public void setHepaticAdiposeInfiltration(int hepaticAdiposeInfiltration) {
        this.hepaticAdiposeInfiltration = hepaticAdiposeInfiltration;
    }

    /**
     * A lower-case spelling of the physique accessors; it and getPhysique return the same field,
     * and setphysique and setPhysique both overwrite it, so callers may use either spelling.
     */
    public int getphysique() {
        return physique;}
    public void setphysique(int physique){
        this.physique = physique;

    }
    public void setPhysique(int physique){
        this.physique = physique;
    }
    /**
     * Leaves every numeric field at 0 and liverFatRisk at null; all values arrive later through
     * the setters.
     */
    public EvaluationResultBean() {
        super();
    }

    public float getBMI() {
        return BMI;
    }

    /**
     * The parameter name bMI differs from the field only in case, so the explicit this is what
     * makes the assignment reach the field.
     */
    public void setBMI(float bMI) {
        this.BMI = bMI;
    }

    public float getBmiMax() {
        return bmiMax;
    }

    public void setBmiMax(float bmiMax) {
        this.bmiMax = bmiMax;

    }

    public float getBmiMin() {
        return bmiMin;
    }

    public void setBmiMin(float bmiMin) {
        this.bmiMin = bmiMin;
    }

    public float getBmr() {
        return bmr;
    }

    public void setBmr(float bmr) {
        this.bmr = bmr;
    }

    public float getBodyAge() {
        return bodyAge;
    }

    public void setBodyAge(float bodyAge) {
        this.bodyAge = bodyAge;
    }

    public float getBoneMuscleWeight() {
        return boneMuscleWeight;
    }

    public void setBoneMuscleWeight(float boneMuscleWeight) {
        this.boneMuscleWeight = boneMuscleWeight;

    }

    public float getBoneMuscleWeightMax() {
        return boneMuscleWeightMax;
    }

    public void setBoneMuscleWeightMax(float boneMuscleWeightMax) {
        this.boneMuscleWeightMax = boneMuscleWeightMax;

    }

    public float getBoneMuscleWeightMin() {
        return boneMuscleWeightMin;
    }

    public void setBoneMuscleWeightMin(float boneMuscleWeightMin) {
        this.boneMuscleWeightMin = boneMuscleWeightMin;
    }

    public float getBoneWeight() {
        return boneWeight;
    }

    public void setBoneWeight(float boneWeight) {
        this.boneWeight = boneWeight;

    }

    public float getBoneWeightMax() {
        return boneWeightMax;
    }

    public void setBoneWeightMax(float boneWeightMax) {
        this.boneWeightMax = boneWeightMax;

    }

    public float getBoneWeightMin() {
        return boneWeightMin;
    }

    public void setBoneWeightMin(float boneWeightMin) {
        this.boneWeightMin = boneWeightMin;

    }
    public float getFatControl() {
        return fatControl;
    }

    public void setFatControl(float fatControl) {
        this.fatControl = fatControl;

    }

    public float getFatFreeBodyWeight() {
        return fatFreeBodyWeight;
    }

    public void setFatFreeBodyWeight(float fatFreeBodyWeight) {
        this.fatFreeBodyWeight = fatFreeBodyWeight;

    }

    public float getFatFreeBodyWeightMax() {
        return fatFreeBodyWeightMax;
    }

    public void setFatFreeBodyWeightMax(float fatFreeBodyWeightMax) {
        this.fatFreeBodyWeightMax = fatFreeBodyWeightMax;

    }

    public float getFatFreeBodyWeightMin() {
        return fatFreeBodyWeightMin;
    }

    public void setFatFreeBodyWeightMin(float fatFreeBodyWeightMin) {
        this.fatFreeBodyWeightMin = fatFreeBodyWeightMin;

    }

    public float getFatPercentage() {
        return fatPercentage;
    }

    public void setFatPercentage(float fatPercentage) {
        this.fatPercentage = fatPercentage;

    }

    public float getFatPercentageMax() {
        return fatPercentageMax;
    }

    public void setFatPercentageMax(float fatPercentageMax) {
        this.fatPercentageMax = fatPercentageMax;

    }

    public float getFatPercentageMin() {
        return fatPercentageMin;
    }

    public void setFatPercentageMin(float fatPercentageMin) {
        this.fatPercentageMin = fatPercentageMin;

    }

    public float getFatWeight() {
        return fatWeight;
    }

    public void setFatWeight(float fatWeight) {
        this.fatWeight = fatWeight;

    }

    public float getFatWeightMax() {
        return fatWeightMax;
    }

    public void setFatWeightMax(float fatWeightMax) {
        this.fatWeightMax = fatWeightMax;

    }

    public float getFatWeightMin() {
        return fatWeightMin;
    }

    public void setFatWeightMin(float fatWeightMin) {
        this.fatWeightMin = fatWeightMin;

    }

    public float getGoalWeight() {
        return goalWeight;
    }

    public void setGoalWeight(float goalWeight) {
        this.goalWeight = goalWeight;

    }

    /**
     * Returns the int written by setHepaticAdiposeInfiltration near the top of the class.
     */
    public int getHepaticAdiposeInfiltration() {
        return hepaticAdiposeInfiltration;
    }

    public float getM_smm() {
        return m_smm;
    }

    public void setM_smm(float m_smm) {
        this.m_smm = m_smm;
    }

    public float getMuscleControl() {
        return muscleControl;
    }

    public void setMuscleControl(float muscleControl) {
        this.muscleControl = muscleControl;

    }

    public float getMuscleWeight() {
        return muscleWeight;
    }

    public void setMuscleWeight(float muscleWeight) {
        this.muscleWeight = muscleWeight;

    }

    public float getMuscleWeightMax() {
        return muscleWeightMax;
    }

    public void setMuscleWeightMax(float muscleWeightMax) {
        this.muscleWeightMax = muscleWeightMax;

    }

    public float getMuscleWeightMin() {
        return muscleWeightMin;
    }

    public void setMuscleWeightMin(float muscleWeightMin) {
        this.muscleWeightMin = muscleWeightMin;

    }

    public float getProteinWeight() {
        return proteinWeight;
    }

    public void setProteinWeight(float proteinWeight) {
        this.proteinWeight = proteinWeight;

    }

    public float getProteinWeightMax() {
        return proteinWeightMax;
    }

    public void setProteinWeightMax(float proteinWeightMax) {
        this.proteinWeightMax = proteinWeightMax;

    }

    public float getProteinWeightMin() {
        return proteinWeightMin;
    }

    public void setProteinWeightMin(float proteinWeightMin) {
        this.proteinWeightMin = proteinWeightMin;

    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;

    }

    public float getSw() {
        return sw;
    }

    public void setSw(float sw) {
        this.sw = sw;

    }

    public float getSwMax() {
        return swMax;
    }

    public void setSwMax(float swMax) {
        this.swMax = swMax;

    }

    public float getSwMin() {
        return swMin;
    }

    public void setSwMin(float swMin) {
        this.swMin = swMin;

    }

    public float getVisceralFatPercentage() {
        return visceralFatPercentage;
    }

    public void setVisceralFatPercentage(float visceralFatPercentage) {
        this.visceralFatPercentage = visceralFatPercentage;

    }

    public float getWaterPercentage() {
        return waterPercentage;
    }

    public void setWaterPercentage(float waterPercentage) {
        this.waterPercentage = waterPercentage;

    }

    public float getWaterWeight() {
        return waterWeight;
    }

    public void setWaterWeight(float waterWeight) {
        this.waterWeight = waterWeight;

    }

    public float getWaterWeightMax() {
        return waterWeightMax;
    }

    public void setWaterWeightMax(float waterWeightMax) {
        this.waterWeightMax = waterWeightMax;

    }

    public float getWaterWeightMin() {
        return waterWeightMin;
    }

    public void setWaterWeightMin(float waterWeightMin) {
        this.waterWeightMin = waterWeightMin;

    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;

    }

    public float getWeightControl() {
        return weightControl;
    }

    public void setWeightControl(float weightControl) {
        this.weightControl = weightControl;

    }

    public int getObesity() {
        return obesity;
    }

    public void setObesity(int obesity) {
        this.obesity = obesity;
    }

    /**
     * Widens the float field to double while setLBM takes a float, so the value read back keeps
     * only float precision: after setLBM(50.1f) this returns 50.099998474121094.
     */
    public double getLBM() {
        return LBM;
    }
    public void setLBM(float lbm){this.LBM = lbm;}

    public int getFatLevel() {
        return fatLevel;
    }

    public void setFatLevel(int fatLevel) {
        this.fatLevel = fatLevel;
    }

    /**
     * Returns the same physique field as getphysique.
     */
    public int getPhysique() {
        return physique;
    }

    public String getLiverFatRisk() {
        return liverFatRisk;
    }

    public void setLiverFatRisk(String liverFatRisk) {
        this.liverFatRisk = liverFatRisk;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump that starts with a newline and puts one labelled value on each
        // line; floats print through string concatenation, so 22.5f appears as 22.5 and an unset
        // float as 0.0.
        StringBuilder stringBuilder = new StringBuilder("\n");
        stringBuilder.append("BMI："+BMI);
        stringBuilder.append("\nbmiMax："+bmiMax);
        stringBuilder.append("\nbmiMin："+bmiMin);
        stringBuilder.append("\n骨骼肌boneMuscleWeight："+boneMuscleWeight);
        stringBuilder.append("\nboneMuscleWeightMax："+boneMuscleWeightMax);
        stringBuilder.append("\nboneMuscleWeightMin："+boneMuscleWeightMin);
        stringBuilder.append("\n骨质boneWeight："+boneWeight);
        stringBuilder.append("\nboneWeightMax："+boneWeightMax);
        stringBuilder.append("\nboneWeightMin："+boneWeightMin);
        stringBuilder.append("\n体脂率fatPercentage："+fatPercentage);
        stringBuilder.append("\nfatPercentageMax："+fatPercentageMax);
        stringBuilder.append("\nfatPercentageMin："+fatPercentageMin);
        stringBuilder.append("\n脂肪重fatWeight："+fatWeight);
        stringBuilder.append("\nfatWeightMax："+fatWeightMax);
        stringBuilder.append("\nfatWeightMin："+fatWeightMin);
        stringBuilder.append("\n肌肉重muscleWeight："+muscleWeight);
        stringBuilder.append("\nmuscleWeightMax："+muscleWeightMax);
        stringBuilder.append("\nmuscleWeightMin："+muscleWeightMin);
        stringBuilder.append("\n蛋白质proteinWeight："+proteinWeight);
        stringBuilder.append("\nproteinWeightMax："+proteinWeightMax);
        stringBuilder.append("\nproteinWeightMin："+proteinWeightMin);
        stringBuilder.append("\n体重weight："+weight);
        stringBuilder.append("\n标准体重sw："+sw);
        stringBuilder.append("\nswMax："+swMax);
        stringBuilder.append("\nswMin："+swMin);
        stringBuilder.append("\n内脏脂肪指数visceralFatPercentage："+visceralFatPercentage);
        // The visceral bound labels read visceralFatMax and visceralFatMin instead of the field
        // names, so searching the output for visceralFatPercentageMax will not find these lines.
        stringBuilder.append("\n内脂上限visceralFatMax："+visceralFatPercentageMax);
        stringBuilder.append("\n内肪下限visceralFatMin："+visceralFatPercentageMin);
        stringBuilder.append("\n水分waterWeight："+waterWeight);
        stringBuilder.append("\nwaterWeightMax："+waterWeightMax);
        stringBuilder.append("\nwaterWeightMin："+waterWeightMin);
        stringBuilder.append("\n肝脏脂肪指数hepaticAdiposeInfiltration："+hepaticAdiposeInfiltration);
        stringBuilder.append("\n肌肉控制量muscleControl："+muscleControl);
        stringBuilder.append("\n分数score："+score);
        stringBuilder.append("\n水分率waterPercentage："+waterPercentage);
        stringBuilder.append("\n体重控制weightControl："+weightControl);
        stringBuilder.append("\n脂肪控制量fatControl："+fatControl);
        // Prints the ObesityLevels label, not the number: fatLevel 3 gives the WEIGHT_LIGHT_FAT
        // label, while 0 or any code outside 1 to 6 comes back null and concatenation renders it
        // as the text null.
        stringBuilder.append("\n肥胖等级fatLevel："+ObesityLevels.getDes(fatLevel));
        stringBuilder.append("\n去脂体重LBM："+LBM);
        stringBuilder.append("\n基础代谢率bmr："+bmr);
        stringBuilder.append("\n身体年龄bodyAge："+bodyAge);
        stringBuilder.append("\n标准肌肉m_smm："+m_smm);
        // BodyType.getDes gives the label for codes 1 to 9; for example physique 5 prints the
        // TYPE_HEALTHY label, and any other value prints null.
        stringBuilder.append("\n体型physique："+BodyType.getDes(physique));
        // Obesity.getDes matches the stored index and not declaration order, so obesity 2 prints
        // the OBESITY_NORMAL label even though that constant is declared third.
        stringBuilder.append("\n肥胖度obesity："+Obesity.getDes(obesity));
        // Printed as stored, so an unset value shows as null.
        stringBuilder.append("\n肝脏脂肪风险度liverFatRisk："+liverFatRisk);
        // A trailing newline closes the block, matching the leading one so the dump stands apart
        // when it is concatenated into log output.
        stringBuilder.append("\n");
        return stringBuilder.toString();
    }

}
