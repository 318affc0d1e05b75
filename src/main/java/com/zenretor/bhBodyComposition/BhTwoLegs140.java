/*
 * Holds the inputs and results of a two-leg impedance body-composition calculation done in the
 * native library bhBodyComposition. That library is loaded by the static initializer before the
 * first native call. A caller sets the input fields on one object, calls getBodyComposition, and
 * reads the results from the same object's fields. The returned int picks a BhErrorType constant
 * by position. main checks it and then prints either the results or the rejected input.
 */
package com.zenretor.bhBodyComposition;

public class BhTwoLegs140 {

	// User Input
	public int bhAge; // 年(歲)[6~99(含)歲]
	public float bhHeightCm; // 身高(cm) [90.0~220.0(含)cm]
	public float bhWeightKg; // 體重(Kg) [10.0~200.0(含)Kg]
	public int bhSex; // 性別[0~1]
	public int bhPeopleType; // 用戶類型[0~1]
	/**
	 * main sets only the encoded impedance and never this field. Its value after the call is
	 * whatever the native code stored, or 0 if nothing was stored.
	 */
	public float bhZTwoLegsDeCode; // 解密阻抗-雙腳(Ω) [200~1200]

	// User Output
	public float bhProteinRate; // 蛋白率(%)
	public int bhProteinRateLevel; // 蛋白率等級
	public float bhProteinRateListStandardOrExcellent; // 蛋白率標準or良好
	public float bhProteinRateListUnderOrStandard; // 蛋白率不足or標準
	public float bhSkeletalMuscleKg; // 骨骼肌肉(Kg)
	public int bhSkeletalMuscleKgLevel; // 骨骼肌肉等級
	public float bhSkeletalMuscleKgListStandardOrExcellent; // 骨骼肌肉標準or良好
	public float bhSkeletalMuscleKgListUnderOrStandard; // 骨骼肌肉不足or標準
	public float bhBoneKg; // 骨量(Kg)
	public int bhBoneKgLevel; // 骨量等級
	public float bhBoneKgListStandardOrExcellent; // 骨量標準or良好
	public float bhBoneKgListUnderOrStandard; // 骨量不足or標準
	public float bhWaterRate; // 含水率(%)
	public int bhWaterRateLevel; // 含水率等級
	public float bhWaterRateListStandardOrExcellent; // 含水率標準or良好
	public float bhWaterRateListUnderOrStandard; // 含水率不足or標準
	public int bhBMRLevel; // 基礎代謝等級
	public int bhBMR; // 基礎代謝(kcal)
	public int bhBMRListUnderOrStandard; // 基礎代謝不足or標準
	public float bhBodyFatSubCutKg; // 皮下脂肪(Kg)
	public int bhBodyFatSubCutRateLevel; // 皮下脂肪率等級
	public float bhBodyFatSubCutRate; // 皮下脂肪率(%)
	public float bhBodyFatSubCutRateListStandardOrOver; // 皮下脂肪率標準or超標
	public float bhBodyFatSubCutRateListUnderOrStandard; // 皮下脂肪率不足or標準

	public float bhTrimming; // 減脂量(kg)
	public float bhBodyFatFreeMassKg; // 除脂體重(Kg)
	public float bhBodyFatKg; // 脂肪重量(Kg)
	public float bhBodyFatRate; // 體脂率(%)
	public float bhMuscleKg; // 肌肉重量(Kg)
	public float bhMuscleRate; // 肌肉率(%)

	public int bhBodyAge; // 身體年齡(歲)
	public int bhBodyScore; // 身體得分(分)
	public int bhBodyType; // 身體類型
	public float bhIdealWeightKg; // 理想體重(kg)
	public float bhBMI; // BMI(Kg/M^2)
	public int bhBMILevel; // BMI等級
	public float bhBMIListUnderOrNormal; // BMI-瘦or普通
	public float bhBMIListNormalOrOver; // BMI-普通or偏胖
	public float bhBMIListOverOrObese; // BMI-偏胖or肥胖
	public int bhVFAL; // 內臟脂肪等級
	public int bhVFALListStandardOrAlert; // 標準or警惕
	public int bhVFALListAlertOrDanger; // 警惕or危險

	public float bhBodyFatRateListUnderFatOrStandardMinus; // 體脂率不足or標準-
	public float bhBodyFatRateListStandardMinusOrStandardPlus; // 體脂率標準-or標準+
	public float bhBodyFatRateListStandardPlusOrOverFat; // 體脂率標準+or偏胖
	public float bhBodyFatRateListOverFatOrObese; // 體脂率偏胖or肥胖

	public int bhRopeJumping; // 跳繩(分鐘)
	public int bhJogging; // 慢跑(分鐘)
	public int bhAerobic; // 健身操(分鐘)
	public int bhTennis; // 網球
	public int bhBicycle; // 單車(分鐘)
	public int bhSwim; // 游泳(分鐘)
	public int bhGolf; // 高爾夫
	public int bhTaekwondo; // 跆拳道(分鐘)
	public int bhMountainClimbing; // 爬山(分鐘)
	public int bhSquash; // 壁球(分鐘)
	public int bhOrientalFencing; // 東方劍道(分鐘)
	public int bhFootball; // 足球(分鐘)
	public int bhRacketBall; // 回力球(分鐘)
	public int bhBasketball; // 籃球(分鐘)
	public int bhBadminton; // 羽球(分鐘)
	public int bhTableTennis; // 桌球(分鐘)
	public int bhWalking; // 快走(分鐘)
	public int bhGateBall; // 門球(分鐘)

	public int bhProduct; // 產品
	/**
	 * This is the encoded leg impedance that main passes in as a long.
	 */
	public long bhZTwoLegsEnCode; // 加密阻抗-雙腳

	/**
	 * With default JNI lookup, the native symbol name is built from the package, class and method
	 * names. Renaming any of them breaks the link unless the library registers its natives itself.
	 */
	public native int getBodyComposition();

	public native String getSDKVersion();

	static {
		// The name differs from the arm class's "bh4BodyComposition", so each class loads its own
		// library file. A missing file raises UnsatisfiedLinkError when the class is initialized.
		System.loadLibrary("bhBodyComposition"); // 載入動態連結檔案
	}

	public static void main(String args[]) {

		BhTwoLegs140 bhTwoLegs140 = new BhTwoLegs140();

		// 請輸入用戶自己的資料測試
		bhTwoLegs140.bhAge = 50;
		bhTwoLegs140.bhHeightCm = 170.0f;
		bhTwoLegs140.bhWeightKg = 50.0f;
		// MALE.ordinal() gives the position of MALE in BhSex. The native side receives this
		// number, not the constant.
		bhTwoLegs140.bhSex = BhSex.MALE.ordinal();
		bhTwoLegs140.bhPeopleType = BhPeopleType.NORMAL.ordinal();
		bhTwoLegs140.bhZTwoLegsEnCode = 645796; // 加密阻抗

		// values() is indexed by the raw return code, so the codes must match BhErrorType's order
		// one to one. An unknown code throws ArrayIndexOutOfBoundsException.
		BhErrorType errorType = BhErrorType.values()[bhTwoLegs140.getBodyComposition()];
		System.out.println("错误信息：" + errorType);
		System.out.println(bhTwoLegs140.getSDKVersion());

		switch (errorType) {
		case NONE:
			System.out.println("no Error");

			System.out.println("體重(Kg)=" + bhTwoLegs140.bhWeightKg);
			System.out.println("身高(cm)=" + bhTwoLegs140.bhHeightCm);
			System.out.println("年齡(歲)=" + bhTwoLegs140.bhAge);
			// This reverses the ordinal stored on the earlier line to show the constant's name.
			System.out.println("性別=" + BhSex.values()[bhTwoLegs140.bhSex]);
			System.out.println("用戶類型=" + bhTwoLegs140.bhPeopleType);

			System.out.println("加密阻抗-雙腳=" + bhTwoLegs140.bhZTwoLegsEnCode);
			System.out.println("解密阻抗-雙腳(Ω)=" + bhTwoLegs140.bhZTwoLegsDeCode);

			System.out.println("体脂率=" + bhTwoLegs140.bhBodyFatRate);
			System.out.println("身體年齡(歲)=" + bhTwoLegs140.bhBodyAge);
			System.out.println("身體得分(分)=" + bhTwoLegs140.bhBodyScore);
			System.out.println("身體類型=" + bhTwoLegs140.bhBodyType);
			System.out.println("理想體重(kg)=" + bhTwoLegs140.bhIdealWeightKg);
			System.out.println("BMI=" + bhTwoLegs140.bhBMI);
			System.out.println("BMI等级=" + bhTwoLegs140.bhBMILevel);
			System.out.println("BMI-瘦or普通=" + bhTwoLegs140.bhBMIListUnderOrNormal);
			System.out.println("BMI-普通or偏胖=" + bhTwoLegs140.bhBMIListNormalOrOver);
			System.out.println("BMI-偏胖or肥胖=" + bhTwoLegs140.bhBMIListOverOrObese);
			System.out.println("内脏脂肪等级=" + bhTwoLegs140.bhVFAL);
			System.out.println("内脏脂肪等级標準=标准or警惕" + bhTwoLegs140.bhVFALListStandardOrAlert);
			System.out
					.println("内脏脂肪等级標準=警惕or危险" + bhTwoLegs140.bhVFALListAlertOrDanger);

			break;
		// These branches report the input value the native check rejected, together with the range
		// from the field comments.
		case AGE:
			System.out.println("AGE 錯誤類型,範圍6~99,當前值" + bhTwoLegs140.bhAge);
			break;
		case HEIGHT:
			System.out.println("HEIGHT 錯誤,範圍90~220,當前值" + bhTwoLegs140.bhHeightCm);
			break;
		case WEIGHT:
			System.out.println("WEIGHT 錯誤,範圍10.0~200.0,當前值" + bhTwoLegs140.bhWeightKg);
			break;
		case SEX:
			System.out.println("SEX 錯誤類型,範圍0~1,當前值" + bhTwoLegs140.bhSex);
			break;
		case PEOPLE_TYPE:
			System.out.println("PEOPLE_TYPE 錯誤,範圍0~1" + bhTwoLegs140.bhPeopleType);
			break;
		// This shows the decoded ohm value, which main never set, so after the call it reflects
		// the native side.
		case IMPEDANCE_TWO_LEGS:
			System.out.println("雙腳阻抗錯誤,範圍200~1200,當前值" + bhTwoLegs140.bhZTwoLegsDeCode);
			break;
		}
	}

}
