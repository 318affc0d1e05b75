/*
 * Stand-in for the native body-composition libraries bh4BodyComposition (two-arm impedance,
 * com.zenretor.bh4BodyComposition.BhTwoArms140) and bhBodyComposition (two-leg impedance,
 * com.zenretor.bhBodyComposition.BhTwoLegs140), which no registry serves. One source, built twice:
 * -DBH_TWO_ARMS or -DBH_TWO_LEGS picks the JNI names and the impedance fields (bhZTwoArms* / bhZTwoLegs*).
 *
 * getBodyComposition() reads the public input fields and returns the index of the first error
 * (BhErrorType order): 1 age outside 6~99, 2 height outside 90~220 cm, 3 weight outside 10~200 kg,
 * 4 sex outside 0~1 (0 male, 1 female), 5 people type outside 0~1, then the impedance is decoded,
 * written back to bhZTwo*DeCode, and 6 is returned if it lies outside 200~1200 ohm; else 0.
 * Decode rule: decoded (ohm) = encoded / 1000.0   (645796 -> 645.796 ohm).
 *
 * Formulas on no error (W kg, H cm, h = H/100 m, Z decoded ohm, A age, S = 1 male / 0 female):
 *  fat-free mass  FFM = 0.340*H^2/Z + 15.34*h + 0.273*W - 0.127*A + 4.56*S - 12.44   (Deurenberg 1991)
 *  fat rate       = (W - FFM)/W*100, kept within 3~70 %; fat kg = W*rate/100; FFM = W - fat kg
 *  water, protein, bone (mineral) = 73.8 %, 19.4 %, 6.8 % of FFM   (Brozek reference body)
 *  skeletal muscle kg = 0.401*H^2/Z + 3.825*S - 0.071*A + 5.102   (Janssen 2000); muscle kg = FFM - bone
 *  BMR = 370 + 21.6*FFM (Katch-McArdle); its bound = 10W + 6.25H - 5A + (S ? 5 : -161) (Mifflin-St Jeor)
 *  BMI = W/h^2, bounds 18.5 / 24 / 28; ideal weight = 22*h^2
 *  fat rate bounds: male 10/16/21/26 %, female 20/26/31/36 %; standard middle m = male 18.5, female 28.5
 *  subcutaneous fat = 0.85 of total fat (rate and bounds alike); trimming = fat to lose to reach the
 *    third fat bound r: (fat - r*W)/(1 - r), not below 0
 *  visceral fat level = 0.3*rate + 0.1*(A - 20), within 1~59; bounds 10 (alert) and 15 (danger)
 *  body age = A + (rate - m)/2 within 6~99; score = 100 - 1.5*|rate - m| - 2*|BMI - 22| within 0~100;
 *  body type = 3*fat level + muscle level + 1 (1~9), fat level 0/1/2 below/within/above the 2nd~3rd bounds
 *  levels: 0 under, 1 standard, 2 excellent against the two bounds: protein 16/20 %; water male 55/65,
 *    female 45/60 %; skeletal muscle male 35/41 %, female 27/33 % of W; bone by sex and weight
 *    (male <60 kg 2.5, <=75 kg 2.9, else 3.2; female <45 kg 1.8, <=60 kg 2.2, else 2.5) and that + 0.4
 *  sport minutes = minutes to burn 100 kcal at MET m: 100 / (m*3.5*W/200)
 */
#include <jni.h>
#include <math.h>

#if defined(BH_TWO_ARMS)
#define BH_FN(name) Java_com_zenretor_bh4BodyComposition_BhTwoArms140_##name
#define BH_Z(suffix) "bhZTwoArms" suffix
#define BH_NAME "bh4BodyComposition stand-in 1.4.0 (two arms, plain C)"
#elif defined(BH_TWO_LEGS)
#define BH_FN(name) Java_com_zenretor_bhBodyComposition_BhTwoLegs140_##name
#define BH_Z(suffix) "bhZTwoLegs" suffix
#define BH_NAME "bhBodyComposition stand-in 1.4.0 (two legs, plain C)"
#else
#error "define BH_TWO_ARMS or BH_TWO_LEGS"
#endif

static JNIEnv *e;
static jobject o;
static jclass c;

static jint getI(const char *n) { return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, c, n, "I")); }
static jfloat getF(const char *n) { return (*e)->GetFloatField(e, o, (*e)->GetFieldID(e, c, n, "F")); }
static void setI(const char *n, int v) { (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, n, "I"), v); }
static void setF(const char *n, double v) { (*e)->SetFloatField(e, o, (*e)->GetFieldID(e, c, n, "F"), (float) (round(v * 10) / 10)); }

static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
static int level(double v, double low, double high) { return v < low ? 0 : v <= high ? 1 : 2; }

/* a level (0 under, 1 standard, 2 excellent) and the two bounds it was taken against */
static void graded(const char *level_name, const char *under, const char *excellent, double v, double low, double high)
{
    setI(level_name, level(v, low, high));
    setF(under, low);
    setF(excellent, high);
}

static const char *sports[] = { "bhRopeJumping", "bhJogging", "bhAerobic", "bhTennis", "bhBicycle", "bhSwim",
        "bhGolf", "bhTaekwondo", "bhMountainClimbing", "bhSquash", "bhOrientalFencing", "bhFootball",
        "bhRacketBall", "bhBasketball", "bhBadminton", "bhTableTennis", "bhWalking", "bhGateBall" };
static const double mets[] = { 12.3, 7.0, 7.3, 7.3, 7.5, 6.0, 4.8, 10.3, 7.3, 7.3, 10.0, 7.0, 7.0, 6.5, 5.5,
        4.0, 4.3, 3.3 };

JNIEXPORT jint JNICALL BH_FN(getBodyComposition)(JNIEnv *env, jobject self)
{
    e = env; o = self; c = (*env)->GetObjectClass(env, self);
    int age = getI("bhAge"), sex = getI("bhSex"), type = getI("bhPeopleType");
    double H = getF("bhHeightCm"), W = getF("bhWeightKg");
    if (age < 6 || age > 99) return 1;
    if (H < 90 || H > 220) return 2;
    if (W < 10 || W > 200) return 3;
    if (sex < 0 || sex > 1) return 4;
    if (type < 0 || type > 1) return 5;
    double Z = (*env)->GetLongField(env, self, (*env)->GetFieldID(env, c, BH_Z("EnCode"), "J")) / 1000.0;
    (*env)->SetFloatField(env, self, (*env)->GetFieldID(env, c, BH_Z("DeCode"), "F"), (float) Z);
    if (Z < 200 || Z > 1200) return 6;

    int S = sex == 0;
    double h = H / 100, hz = H * H / Z;
    double rate = clamp((W - (0.340 * hz + 15.34 * h + 0.273 * W - 0.127 * age + 4.56 * S - 12.44)) / W * 100, 3, 70);
    double fat = W * rate / 100, ffm = W - fat, bone = 0.068 * ffm, muscle = ffm - bone;
    double smm = 0.401 * hz + 3.825 * S - 0.071 * age + 5.102;
    double water = 73.8 * ffm / W, protein = 19.4 * ffm / W, bmi = W / (h * h);
    double f0 = S ? 10 : 20, mid = f0 + 8.5, f2 = f0 + 11;
    double boneStd = S ? (W < 60 ? 2.5 : W <= 75 ? 2.9 : 3.2) : (W < 45 ? 1.8 : W <= 60 ? 2.2 : 2.5);
    int bmr = (int) lround(370 + 21.6 * ffm), bmrStd = (int) lround(10 * W + 6.25 * H - 5 * age + (S ? 5 : -161));
    int fatLevel = level(rate, f0 + 6, f2), smmLevel = level(smm / W * 100, S ? 35 : 27, S ? 41 : 33);

    setF("bhBodyFatRate", rate);
    setF("bhBodyFatKg", fat);
    setF("bhBodyFatFreeMassKg", ffm);
    setF("bhMuscleKg", muscle);
    setF("bhMuscleRate", muscle / W * 100);
    setF("bhSkeletalMuscleKg", smm);
    graded("bhSkeletalMuscleKgLevel", "bhSkeletalMuscleKgListUnderOrStandard",
            "bhSkeletalMuscleKgListStandardOrExcellent", smm, W * (S ? 0.35 : 0.27), W * (S ? 0.41 : 0.33));
    setF("bhBoneKg", bone);
    graded("bhBoneKgLevel", "bhBoneKgListUnderOrStandard", "bhBoneKgListStandardOrExcellent", bone, boneStd, boneStd + 0.4);
    setF("bhWaterRate", water);
    graded("bhWaterRateLevel", "bhWaterRateListUnderOrStandard", "bhWaterRateListStandardOrExcellent", water,
            S ? 55 : 45, S ? 65 : 60);
    setF("bhProteinRate", protein);
    graded("bhProteinRateLevel", "bhProteinRateListUnderOrStandard", "bhProteinRateListStandardOrExcellent", protein, 16, 20);
    setI("bhBMR", bmr);
    setI("bhBMRListUnderOrStandard", bmrStd);
    setI("bhBMRLevel", bmr >= bmrStd);
    setF("bhBodyFatSubCutRate", 0.85 * rate);
    setF("bhBodyFatSubCutKg", 0.85 * fat);
    setI("bhBodyFatSubCutRateLevel", level(rate, f0 + 6, f2));
    setF("bhBodyFatSubCutRateListUnderOrStandard", 0.85 * (f0 + 6));
    setF("bhBodyFatSubCutRateListStandardOrOver", 0.85 * f2);
    setF("bhBodyFatRateListUnderFatOrStandardMinus", f0);
    setF("bhBodyFatRateListStandardMinusOrStandardPlus", f0 + 6);
    setF("bhBodyFatRateListStandardPlusOrOverFat", f2);
    setF("bhBodyFatRateListOverFatOrObese", f0 + 16);
    setF("bhTrimming", fmax(0, (fat - f2 / 100 * W) / (1 - f2 / 100)));

    setF("bhBMI", bmi);
    setI("bhBMILevel", bmi < 18.5 ? 0 : bmi < 24 ? 1 : bmi < 28 ? 2 : 3);
    setF("bhBMIListUnderOrNormal", 18.5);
    setF("bhBMIListNormalOrOver", 24);
    setF("bhBMIListOverOrObese", 28);
    setF("bhIdealWeightKg", 22 * h * h);
    setI("bhVFAL", (int) lround(clamp(0.3 * rate + 0.1 * (age - 20), 1, 59)));
    setI("bhVFALListStandardOrAlert", 10);
    setI("bhVFALListAlertOrDanger", 15);
    setI("bhBodyAge", (int) lround(clamp(age + (rate - mid) / 2, 6, 99)));
    setI("bhBodyScore", (int) lround(clamp(100 - 1.5 * fabs(rate - mid) - 2 * fabs(bmi - 22), 0, 100)));
    setI("bhBodyType", 3 * fatLevel + smmLevel + 1);
    for (int i = 0; i < (int) (sizeof mets / sizeof mets[0]); i++)
        setI(sports[i], (int) lround(100 / (mets[i] * 3.5 * W / 200)));
    return 0;
}

JNIEXPORT jstring JNICALL BH_FN(getSDKVersion)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, BH_NAME);
}
