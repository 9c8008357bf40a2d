/*
 * Plain JSON data holder for the login reply: a list whose first entry supplies the user id, the
 * nickname and the profile fields.
 */
package com.vallato.poordonade.bean;

import java.util.List;

/**
 * 登录后的用户信息（threeUser 的返回）
 */
public class UserDataBean {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * v1 昵称，v2 志愿者姓名，v3 地址，v4 电话
     */
    public static class ResultBean {
        private String pkid;
        private String v1;
        private String v2;
        private String v3;
        private String v4;

        public String getPkid() {
            return pkid;
        }

        public String getV1() {
            return v1;
        }

        public String getV2() {
            return v2;
        }

        /**
         * Only v2, v3 and v4 have setters, so the name, address and phone can be updated in place.
         * pkid and v1 stay exactly as parsed.
         */
        public void setV2(String v2) {
            this.v2 = v2;
        }

        public String getV3() {
            return v3;
        }

        public void setV3(String v3) {
            this.v3 = v3;
        }

        public String getV4() {
            return v4;
        }

        public void setV4(String v4) {
            this.v4 = v4;
        }
    }
}
