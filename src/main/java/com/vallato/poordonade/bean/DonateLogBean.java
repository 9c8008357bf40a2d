/*
 * Plain data holder that a JSON parser fills from the donation record reply. The reply is a list
 * of entries, each with an id, a donor, the amount as text, a date and a like count.
 */
package com.vallato.poordonade.bean;

import java.util.List;

/**
 * 捐款记录（recordController 的返回）
 */
public class DonateLogBean {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * v2 捐款人，money 金额（字符串），date 日期 yyyy-MM-dd，num 点赞数
     */
    public static class ResultBean {
        private int pkid;
        private String v2;
        private String money;
        private String date;
        private int num;

        public int getPkid() {
            return pkid;
        }

        public String getV2() {
            return v2;
        }

        public String getMoney() {
            return money;
        }

        public String getDate() {
            return date;
        }

        public int getNum() {
            return num;
        }

        /**
         * The like count is the only field with a setter, so an entry's count can be changed in
         * place after parsing.
         */
        public void setNum(int num) {
            this.num = num;
        }
    }
}
