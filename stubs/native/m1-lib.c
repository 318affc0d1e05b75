/*
 * Stand-in for the native library m1-lib, the body-composition evaluator behind the VScale drivers
 * (M1Scale, N1Scale, M2Scale, M1NewScale, M1ProScaleXH, FEScale). The original cannot be had; this
 * plain C version computes every value of cn.com.drasalor.scalelib.bean.EvaluationResultBean from
 * its inputs with published formulas and returns a new bean built through its setters.
 *
 * Frame layout read here (written by the scale stand-ins; multi-byte values big-endian, weight in
 * tenths of a kg, impedance in ohms):
 *   VScale result frame (getM1ResultData), 16 bytes:
 *     [0]=0xCF [1]=user id [2..3]=weight*10 [4]=sex flag [5]=age [6]=height [7]=0
 *     [8..9]=impedance [10..15]=0
 *   A4 frame (getM2ResultData), 20 bytes:
 *     [0]=0xA4 [1]=0x14 [2..3]=weight*10 [4..5]=weight*10 [6..7]=0 [8..9]=impedance [10..15]=0
 *     [16]=product number [17..18]=0 [19]=XOR of [0..18]
 *   BodyMini1 frame rebuilt by N1Scale (getN1ResultData):
 *     BC 01 1D 04 <body: [4..5]=weight*10 [6..7]=impedance [8..11]=0> D4 C6 C8 D4
 *   sex: User.getGender(), 0 = male, 1 = female. Percentages in the bean are fractions.
 *   An impedance of 0 or 0xFFFF (or a BWR of 0) cannot be used: waterWeight and waterPercentage
 *   stay 0, as does the rest of the composition.
 *
 * Formulas:
 *   BMI = kg / m^2, range 18.5-24; standard weight sw = 22 * m^2 (range 18.5 m^2 - 24 m^2).
 *   Fat-free mass from impedance: Deurenberg et al. 1991,
 *     FFM = 0.340 H^2/R + 15.34 H(m) - 0.127 age + 0.273 W + 4.56 male - 12.44  (H in cm for H^2/R);
 *     total body water = 0.73 FFM. From a body water ratio: water = W * BWR, FFM = water / 0.73.
 *   Bone (mineral) = 0.068 FFM and the rest of FFM besides water is protein (Brozek reference body);
 *   muscle = FFM - bone; BMR Katch-McArdle 370 + 21.6 FFM (Mifflin-St Jeor without composition).
 *   fatLevel: WHO BMI classes; obesity: (W - sw) / sw; physique: BMI class x fat class.
 */
#include <jni.h>
#include <math.h>

static void set(JNIEnv *env, jobject bean, const char *name, float v)
{
    jclass cls = (*env)->GetObjectClass(env, bean);
    (*env)->CallVoidMethod(env, bean, (*env)->GetMethodID(env, cls, name, "(F)V"), (jfloat) v);
    (*env)->DeleteLocalRef(env, cls);
}

static void seti(JNIEnv *env, jobject bean, const char *name, int v)
{
    jclass cls = (*env)->GetObjectClass(env, bean);
    (*env)->CallVoidMethod(env, bean, (*env)->GetMethodID(env, cls, name, "(I)V"), (jint) v);
    (*env)->DeleteLocalRef(env, cls);
}

/* Visceral fat rating 1-59 from BMI and age (scales' 1-9 healthy band); no waist size is known. */
static float visceral(int male, int age, float bmi)
{
    float v = (bmi - 18.5f) * (male ? 1.2f : 0.8f) + age * 0.08f;
    return v < 1 ? 1 : v > 59 ? 59 : v;
}

/* Builds the bean; water <= 0 means no usable composition (only weight, BMI and BMR-by-size). */
static jobject fill(JNIEnv *env, int age, int height, int male, float w, float water, float vfr)
{
    jclass cls = (*env)->FindClass(env, "cn/com/drasalor/scalelib/bean/EvaluationResultBean");
    jobject b = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    float m = height / 100.0f, bmi = m > 0 ? w / (m * m) : 0, sw = 22 * m * m;
    float fpMin = male ? 0.10f : 0.20f, fpMax = male ? 0.20f : 0.30f;
    float d = sw > 0 ? (w - sw) / sw : 0;
    set(env, b, "setWeight", w);
    set(env, b, "setBMI", bmi);
    set(env, b, "setBmiMin", 18.5f);
    set(env, b, "setBmiMax", 24);
    set(env, b, "setSw", sw);
    set(env, b, "setSwMin", 18.5f * m * m);
    set(env, b, "setSwMax", 24 * m * m);
    seti(env, b, "setFatLevel", bmi < 18.5f ? 1 : bmi < 25 ? 2 : bmi < 30 ? 3 : bmi < 35 ? 4 : bmi < 40 ? 5 : 6);
    seti(env, b, "setObesity", d < -0.2f ? 1 : d < -0.1f ? 3 : d <= 0.1f ? 2 : d <= 0.2f ? 4
            : d <= 0.3f ? 5 : d <= 0.5f ? 6 : 7);
    set(env, b, "setBmr", 10 * w + 6.25f * height - 5 * age + (male ? 5 : -161));
    if (water <= 0 || w <= 0)
        return b;
    float ffm = water / 0.73f;
    if (ffm > 0.97f * w)
        ffm = 0.97f * w;
    float fat = w - ffm, fp = fat / w, bone = 0.068f * ffm;
    set(env, b, "setWaterWeight", water);
    set(env, b, "setWaterPercentage", water / w);
    set(env, b, "setFatWeight", fat);
    set(env, b, "setFatPercentage", fp);
    set(env, b, "setFatPercentageMin", fpMin);
    set(env, b, "setFatPercentageMax", fpMax);
    set(env, b, "setLBM", ffm);
    set(env, b, "setFatFreeBodyWeight", ffm);
    set(env, b, "setBoneWeight", bone);
    set(env, b, "setMuscleWeight", ffm - bone);
    set(env, b, "setProteinWeight", ffm - bone - water > 0 ? ffm - bone - water : 0);
    set(env, b, "setBmr", 370 + 21.6f * ffm);
    set(env, b, "setVisceralFatPercentage", vfr);
    seti(env, b, "setPhysique", 1 + 3 * (fp > fpMax ? 0 : fp >= fpMin ? 1 : 2)
            + (bmi < 18.5f ? 0 : bmi < 24 ? 1 : 2));
    return b;
}

/* Impedance-based: weight and impedance at the given frame offsets (big-endian 16 bits). */
static jobject fromFrame(JNIEnv *env, int age, int height, int sex, jbyteArray frame, int wAt, int zAt)
{
    jbyte f[32] = {0};
    jsize n = (*env)->GetArrayLength(env, frame);
    (*env)->GetByteArrayRegion(env, frame, 0, n < 32 ? n : 32, f);
    float w = (((f[wAt] & 0xff) << 8) | (f[wAt + 1] & 0xff)) / 10.0f;
    int r = ((f[zAt] & 0xff) << 8) | (f[zAt + 1] & 0xff), male = sex == 0;
    float water = 0;
    if (r != 0 && r != 0xFFFF)
        water = 0.73f * (0.340f * height * height / r + 15.34f * height / 100.0f - 0.127f * age
                + 0.273f * w + 4.56f * male - 12.44f);
    return fill(env, age, height, male, w, water, visceral(male, age, height > 0 ? w * 1e4f / (height * height) : 0));
}

JNIEXPORT jobject JNICALL Java_cn_com_drasalor_scalelib_scale_M1Scale_getM1ResultData(
        JNIEnv *env, jclass c, jint age, jint height, jint sex, jbyteArray b)
{
    return fromFrame(env, age, height, sex, b, 2, 8);
}

JNIEXPORT jobject JNICALL Java_cn_com_drasalor_scalelib_scale_M2Scale_getM2ResultData(
        JNIEnv *env, jclass c, jint age, jint height, jint sex, jbyteArray b)
{
    return fromFrame(env, age, height, sex, b, 2, 8);
}

JNIEXPORT jobject JNICALL Java_cn_com_drasalor_scalelib_scale_N1Scale_getN1ResultData(
        JNIEnv *env, jclass c, jint age, jint height, jint sex, jbyteArray b)
{
    return fromFrame(env, age, height, sex, b, 4, 6);
}

/* Body-water-ratio based: water = weight * BWR. */
JNIEXPORT jobject JNICALL Java_cn_com_drasalor_scalelib_scale_M1NewScale_getM1NewResultData(
        JNIEnv *env, jclass c, jint age, jint height, jint sex, jfloat w, jfloat bwr, jfloat vfr)
{
    return fill(env, age, height, sex == 0, w, w * bwr, vfr);
}

JNIEXPORT jobject JNICALL Java_cn_com_drasalor_scalelib_scale_M1ProScaleXH_getM1ProXHResultData(
        JNIEnv *env, jclass c, jint age, jint height, jint sex, jfloat w, jfloat bwr, jfloat vfr)
{
    return fill(env, age, height, sex == 0, w, w * bwr, vfr);
}

/* The device type only picks the driver's answer code; the evaluation is the same for each. */
JNIEXPORT jobject JNICALL Java_cn_com_drasalor_scalelib_scale_FEScale_getFEResultData(
        JNIEnv *env, jclass c, jint age, jint height, jint sex, jfloat w, jfloat bwr, jfloat vfr, jbyte type)
{
    return fill(env, age, height, sex == 0, w, w * bwr, vfr);
}
