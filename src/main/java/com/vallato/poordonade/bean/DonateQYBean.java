/*
 * Holds a list of records for a plain getter/setter data object. Each ResultBean carries an
 * integer amount, an integer date, a string donate_in and an integer zan count. A list that was
 * never set reads as null.
 */
package com.vallato.poordonade.bean;

import java.util.List;

public class DonateQYBean {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }

    /**
     * One record of the result list, with a getter and setter for each of its four fields.
     */
    public static class ResultBean {
        private int donate_amount;
        /**
         * The date is kept as an int rather than as formatted text, so readers must convert it
         * themselves.
         */
        private int donate_date;
        private String donate_in;
        private int zan;

        public int getDonate_amount() {
            return donate_amount;
        }

        public void setDonate_amount(int donate_amount) {
            this.donate_amount = donate_amount;
        }

        public int getDonate_date() {
            return donate_date;
        }

        public void setDonate_date(int donate_date) {
            this.donate_date = donate_date;
        }

        public String getDonate_in() {
            return donate_in;
        }

        public void setDonate_in(String donate_in) {
            this.donate_in = donate_in;
        }

        public int getZan() {
            return zan;
        }

        public void setZan(int zan) {
            this.zan = zan;
        }
    }
}
