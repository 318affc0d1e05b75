package com.lefu.ppbase.vo;

/**
 * Stand-in for the Lefu SDK's user (the SDK is not served by any registry): the figures the body fat
 * calculation needs.
 */
public class PPUserModel {
    /** 0 = male, 1 = female (the same codes as the project's bean.Gender). */
    public int sex;
    /** Height in cm. */
    public int userHeight;
    public int age;
    public String userID;
    public String memberID;

    public static class Builder {
        private final PPUserModel user = new PPUserModel();

        public Builder setSex(int sex) {
            user.sex = sex;
            return this;
        }

        public Builder setHeight(int height) {
            user.userHeight = height;
            return this;
        }

        public Builder setAge(int age) {
            user.age = age;
            return this;
        }

        public Builder setUserID(String userID) {
            user.userID = userID;
            return this;
        }

        public Builder setMemberId(String memberId) {
            user.memberID = memberId;
            return this;
        }

        public PPUserModel build() {
            return user;
        }
    }
}
