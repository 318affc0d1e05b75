package cn.com.drasalor.scalelib.bean;

/**
 * 性别信息
 *
 */
public class Gender {
    /**
     * 男
     */
    public static final int MALE = 0;
    /**
     * 女
     */
    public static final int FEMALE = 1;
}
