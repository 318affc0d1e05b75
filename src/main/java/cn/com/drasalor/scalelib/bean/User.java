package cn.com.drasalor.scalelib.bean;

/**
 * The person being measured: gender as in {@link Gender} (0 male, 1 female), height in cm, age in
 * years.
 */
public class User {
    /**
     * The user id the old VScale frame carries (ScalesUtils.packageDownData).
     */
    public static final int defaultId = 1;

    private final int gender;
    private final int height;
    private final int age;

    public User(int gender, int height, int age) {
        this.gender = gender;
        this.height = height;
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public int getHeight() {
        return height;
    }

    public int getAge() {
        return age;
    }

    /**
     * The sex code SicWvBiaAlg takes: 1 male, 0 female.
     */
    public int getXCGender() {
        return gender == Gender.MALE ? 1 : 0;
    }

    @Override
    public String toString() {
        return "User{gender=" + gender + ", height=" + height + ", age=" + age + "}";
    }
}
